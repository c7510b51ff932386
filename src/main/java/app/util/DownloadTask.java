/*
 * Downloads files through the system DownloadManager and opens each one when it completes. A
 * DownloadTask fetches pageAddress in the background, sends calendar responses to
 * handleCalendarUrl and others to downloadResponse, then toasts on the UI thread; downloadUrl does
 * the same fetch on the caller's thread for PDFs and calendars. Both routes build a request with
 * buildDownloadRequest and hand it to enqueueDownload. enqueueDownload records the returned ID in
 * downloadIds and registers downloadCompleteReceiver on the application context when no ID is
 * pending. The receiver takes each completed ID out of the list, unregisters itself after the
 * last, and opens a successful file with a view intent, first moving file-scheme files behind the
 * FileProvider.
 */
package app.util;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.R;
import app.auth.HttpAuthenticator;
import app.auth.HttpClient;
import app.auth.PageRequestInterceptor;
import app.navigation.PageNavigator;
import app.settings.KurogoSettings;

import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class DownloadTask extends AsyncTask {

    public static final String TAG = DownloadTask.class.getSimpleName();
    public final String pageAddress;
    /**
     * Held weakly so a running task does not keep a closed screen in memory; each step checks it
     * for null before use.
     */
    public final WeakReference<ModuleActivity> activityRef;

    /**
     * Holds the IDs returned by DownloadManager.enqueue. The completion receiver only opens files
     * whose IDs are in this list. Tasks add to it off the UI thread while the receiver removes on
     * it, so the list is synchronized.
     */
    public static final List<Long> downloadIds = Collections.synchronizedList(new ArrayList<Long>());

    /**
     * A single static instance, because unregisterReceiver must get the same object that was
     * passed to registerReceiver.
     */
    public static final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                // -1 is returned when the extra is missing, and the <= 0 check below turns it
                // away.
                final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // The receiver stays registered while any download of this app is pending, so a
                // completion broadcast, ours or another's, does not lose the others' completions.
                // enqueueDownload registers it again when a download starts with none pending.
                if (!downloadIds.contains(downloadId) || downloadId <= 0) {
                    // Not our download
                    Log.e(TAG, "File download broadcast, ID_KEY mismatch");
                    AlertFactory.showToast(context.getString(R.string.generic_error_description), Toast.LENGTH_SHORT);
                    // Registered means one of ours is still pending, so the receiver stays.
                    return;
                }
                // downloadId is a long, which does not narrow to int, so this resolves to
                // remove(Object) and drops the ID by value, not by index. The check for the last
                // pending one holds the list, as enqueueDownload's check does.
                synchronized (downloadIds) {
                    downloadIds.remove(downloadId);
                    if (downloadIds.isEmpty()) context.unregisterReceiver(this);
                }

                final DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                final Cursor cursor = dm.query(query);

                // Nothing opens unless the first row's column 0 equals the ID and its status is
                // successful. Failed or missing downloads only close the cursor.
                if (cursor.moveToFirst() && downloadId == cursor.getInt(0)
                        && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {

                    // URI of the finished file from DownloadManager. A file-scheme URI is
                    // rewritten below before it goes to another app.
                    Uri uri = ((DownloadManager) context.getApplicationContext()
                            .getSystemService(Context.DOWNLOAD_SERVICE)).getUriForDownloadedFile(downloadId);

                    Context ctx = context.getApplicationContext();

                    String mimeType = null;
                    final String uriPath = uri.getPath();
                    // The extension comes from the path, e.g. /docs/report.pdf gives pdf and so
                    // application/pdf. An unknown or missing extension leaves mimeType null, and
                    // the viewer is chosen by the URI alone.
                    final String ext = MimeTypeMap.getFileExtensionFromUrl(uriPath);
                    if (ext != null) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    }

                    if ("file".equals(uri.getScheme())) {
                        // move the file into the shared files dir and serve it through the FileProvider
                        File downloadedFile = new File(uri.getPath());
                        // getUriForFile below throws unless the provider's configured paths cover
                        // this shared directory.
                        File sharedDir = new File(ctx.getFilesDir(), "shared");
                        if (!sharedDir.exists()) {
                            sharedDir.mkdirs();
                        }
                        File sharedFile = new File(sharedDir, downloadedFile.getName());
                        if (!downloadedFile.renameTo(sharedFile)) {
                            // A file on another filesystem, such as external storage, is copied.
                            try (Source source = Okio.source(downloadedFile); BufferedSink sink = Okio.buffer(Okio.sink(sharedFile))) {
                                sink.writeAll(source);
                            } catch (IOException e) {
                                Log.e(TAG, "unable to copy " + downloadedFile.getAbsolutePath());
                            }
                        }

                        String newFileMsg = "new file ok " + sharedFile.getAbsolutePath();
                        // The authority is the package name plus .FileAuthority and has to match
                        // the provider declared for the app.
                        uri = FileProvider.getUriForFile(ctx, KurogoSettings.getPackageName() + ".FileAuthority", sharedFile);
                    }

                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setDataAndType(uri, mimeType);
                    // The read grant lets the viewer open the content URI. NEW_TASK is required
                    // because the start comes from the application context rather than an
                    // activity.
                    viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        ctx.startActivity(viewIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "unable_to_open_file");
                        AlertFactory.showToast(ctx.getString(R.string.generic_error_description), Toast.LENGTH_SHORT);
                    }
                }
                cursor.close();
            }
            else {
                Log.e(TAG, "File download broadcast, unexpected action: " + action);
            }
        }
    };

    public DownloadTask(final String pageAddress, final ModuleActivity activity) {
        this.pageAddress = pageAddress;
        this.activityRef = new WeakReference<ModuleActivity>(activity);
    }

    /**
     * Turns a fetched response into a DownloadManager download of the same URL and returns the
     * file name used as its title. The body is never read; the request carries the original
     * headers, the cookies and user agent, and any stored basic credentials.
     */
    public static String downloadResponse(final Context context, Response response, final String mimetype) {

        Request originalRequest = response.request();

        final String url = originalRequest.url().toString();

        Map<String, List<String>> headerList = originalRequest.headers().toMultimap();

        String downloadingMsg = "Downloading " + url;

        Uri uri = Uri.parse(url);

        final DownloadManager.Request request = buildDownloadRequest(url);

        // Only each header's first value is copied, e.g. of two Accept values just the first is
        // kept.
        if (!headerList.isEmpty()) {
            for (String key : headerList.keySet()) {
                if (!TextUtils.isEmpty(key) ) {
                    final List<String> headerValues = headerList.get(key);
                    if (headerValues != null) {
                        request.addRequestHeader(key, headerValues.get(0));
                        String addingHeaderMsg = "adding header to request " + key;
                    }
                }
            }
            headerList.clear();
        }
        String disposition = response.header("Content-Disposition");

        if (!TextUtils.isEmpty(disposition)) {
            disposition = response.header("Content-Disposition");
            String filename = null;
            if (disposition != null) {
                filename = disposition;
            }
            // A filename*= form falls back to the last URL path segment. Otherwise attachment;
            // filename="report 1.pdf" splits at filename= into the quoted name, and the quotes are
            // stripped to give report 1.pdf.
            if (filename != null && filename.contains("filename")) {
                if (filename.contains("*=")) {
                    filename = uri.getLastPathSegment();
                } else {
                    String[] parts = filename.split("filename=");
                    if (parts.length > 1) {
                        filename = parts[1].replace("filename", "").replace("\"", "").trim();
                    } else {
                        // Reached when filename= does not occur as one string, e.g. filename =
                        // a.pdf, where the text after the last = is trimmed to a.pdf.
                        int pos = filename.lastIndexOf("=");
                        if (pos >= 0) {
                            filename = filename.substring(pos + 1).replace("\"", "").trim();
                        } else {
                            pos = filename.lastIndexOf(" ");
                            if (pos >= 0) {
                                filename = filename.substring(pos + 1).replace("\"", "").trim();
                            }
                        }
                    }
                }
                String msg = "disposition filename " + filename;
            } else {
                // no filename in the header, fall back to the url
                filename = null;
            }
            // From here disposition holds the file name or null; it becomes the title and the
            // return value.
            disposition = filename;
        }
            // Also reached when the header was absent. The name falls back to the URL's last path
            // segment, e.g. a URL ending in /docs/a gives a.
            if (TextUtils.isEmpty(disposition)) {
                disposition = uri.getLastPathSegment();
            }
            // apply an extension if we can
            if (!TextUtils.isEmpty(mimetype) && mimetype.equals("application/pdf") && disposition != null && !disposition.endsWith(".pdf")) {
                disposition = disposition + ".pdf";
            }


        // When credentials are stored for this URL, a basic Authorization header is set on a copy
        // of the original request headers. Every value of every header in that copy is then added
        // to the download request.
        com.burgstaller.okhttp.digest.Credentials authCredential = HttpAuthenticator.findCredential(url, "");
        if (authCredential != null) {

            Headers.Builder authedHeaders = response.request().headers().newBuilder();
            authedHeaders.set("Authorization", Credentials.basic(authCredential.getUserName(), authCredential.getPassword()));
            Headers headers = authedHeaders.build();
            Map<String, List<String>> multiMap = headers.toMultimap();

            for (String key : multiMap.keySet()) {

                List<String> values = multiMap.get(key);
                if (values != null) {
                    for (String value : values) {
                        request.addRequestHeader(key, value);
                    }
                }
            }

            multiMap.clear();
        }

            enqueueDownload(context, disposition, request);

            response.close();

        return disposition;
    }

    /**
     * Downloads a calendar address through DownloadManager, replacing a leading webcal scheme with
     * https and naming the file after the URL's last path segment. Only buildDownloadRequest's
     * user agent and cookies are sent, not the headers or credentials downloadResponse adds.
     */
    public static void handleCalendarUrl(final Context context, String url) {
    Uri uri = Uri.parse(url);
        if (uri == null) {
        return;
    }
        String normalized = null;

        if ("webcal".equals(uri.getScheme())) {
            normalized = url.replaceFirst("^webcal", "https");
        } else {
            normalized = url;
        }

        final String filename = uri.getLastPathSegment();

        final DownloadManager.Request request = buildDownloadRequest(normalized);

        enqueueDownload(context, filename, request);
    }

    /**
     * Fetches pageAddress off the UI thread and returns the name given to the download. It returns
     * null when the activity is gone, the fetch fails, the parts cannot be read or the address is
     * a calendar.
     */
    @Override
    public Object doInBackground(Object[] objects) {

        final ModuleActivity activity = activityRef.get();

        if (activity != null) {

            Response response = HttpClient.fetchUrl(activity, pageAddress);

            if (PageRequestInterceptor.isNullOrTimeout(response)) {
                Log.e(TAG, "bad response: " + pageAddress);
            } else if (response != null) {

                // Index 0 is used as the response's address and index 2 as its content type, here
                // and in downloadUrl.
                String[] responseParts = PageNavigator.readResponseParts(response);

                if (responseParts != null) {
                    // A calendar needs a content type to be present, and then either text/calendar
                    // or an address ending in .ics.
                    if ((responseParts[2] != null) && ((responseParts[2].equals("text/calendar") || (responseParts[0].endsWith(".ics"))))) {

                        String calString = "ICS file Downloading " + responseParts[0];

                        handleCalendarUrl(activity, responseParts[0]);

                        // Closed here because handleCalendarUrl downloads the address anew instead
                        // of reading this body. The null return keeps onPostExecute from toasting.
                        response.close();

                        return null;
                    }
                    return downloadResponse(activity, response, responseParts[2]);
                }
            }
        }

        return null;
    }

    @Override
    public void onPostExecute(Object filename) {

        super.onPostExecute(filename);

        final ModuleActivity activity = activityRef.get();

        // The toast appears only for a non-empty file name, an uncancelled task and a live,
        // not-finishing activity; otherwise the loader a calendar address showed is still hidden.
        if (!isCancelled() && activity != null && !activity.isFinishing() && !TextUtils.isEmpty((String)filename)) {

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, activity.getResources().getString(R.string.toast_starting_download), Toast.LENGTH_SHORT).show();
                    activity.updateBottomLoader(false);
                }
            };

            activity.runOnUiThread(r);
        } else if (activity != null && MimeUtils.isCalendarUrl(pageAddress)) {
            activity.updateBottomLoader(false);
        }
    }

    /**
     * Runs on the UI thread before doInBackground. A task cancelled here gets onCancelled instead
     * of onPostExecute, so no loader is shown or hidden for it.
     */
    @Override
    public void onPreExecute() {

        super.onPreExecute();

        if (TextUtils.isEmpty(pageAddress)) {
            Log.e(TAG, "Download task without mPageAddress parameter");
            this.cancel(true);
        } else {
            final ModuleActivity activity = activityRef.get();
            // The loader is shown only for a calendar address while the app is in the foreground;
            // both of onPostExecute's branches hide it again.
            if (KurogoApplication.isInForeground() && activity != null && MimeUtils.isCalendarUrl(pageAddress)) {
                activity.updateBottomLoader(true);
            }
        }
    }

    /**
     * Same fetch as the task, but on the calling thread and for two types only. application/pdf
     * goes through downloadResponse and a calendar through handleCalendarUrl, returning the name
     * used; any other type or a failed fetch returns null and downloads nothing.
     */
    public static String downloadUrl(final Context context, final String url) {

        Response response = HttpClient.fetchUrl(context, url);

        if (PageRequestInterceptor.isNullOrTimeout(response)) {

            String errMsg = "bad response: " + url;
            Log.e(TAG, errMsg);

        } else if (response != null) {

            String[] responseParts = PageNavigator.readResponseParts(response);

            if (responseParts != null && responseParts[2] != null) {

                if (responseParts[2].equals("application/pdf")) {

                    String filename = downloadResponse(context, response, responseParts[2]);
                    String msg = "filename from downLoadUrl " + filename;
                    return filename;

                } else if (responseParts[2].equals("text/calendar") || responseParts[0].endsWith(".ics")) {

                    handleCalendarUrl(context, url);
                    final Uri uri = Uri.parse(url);
                    return uri.getLastPathSegment();
                }
            }
        }
        return null;
    }

    /**
     * The notification is shown while the download runs, and the download is listed in the system
     * downloads UI. The WebView cookies for the URL are sent along, so the download carries the
     * same session as the pages.
     */
    public static DownloadManager.Request buildDownloadRequest(final String url) {

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setVisibleInDownloadsUi(true);

        request.addRequestHeader("User-Agent", KurogoSettings.getUserAgent());
        String cookieString = CookieManager.getInstance().getCookie(url);
        request.addRequestHeader("Cookie", cookieString);

        return request;
    }

    /**
     * Sets the title and description from filename and a MIME type from its extension, e.g. a.pdf
     * gives application/pdf, while a name without a known extension leaves the type null. It then
     * enqueues the download and toasts.
     */
    public static void enqueueDownload(final Context context, final String filename,
                                        DownloadManager.Request request) {

        request.setTitle(filename);

        String ext = MimeTypeMap.getFileExtensionFromUrl(filename);
        String type = null;
        if (ext != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        request.setMimeType(type);

        request.setDescription(context.getString(R.string.toast_starting_download) + " " + filename);

        String downloadMsg = "downloading " + filename;

        final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Registered before enqueue so that a fast completion is not missed, once while downloads
        // are pending, on the application context, which outlives the screen that started them.
        synchronized (downloadIds) {
            if (downloadIds.isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 (a must from target 34) a receiver says whether other apps may reach it;
                    // the completion broadcast comes from the download provider, another app.
                    context.getApplicationContext().registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
                } else {
                    context.getApplicationContext().registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                }
            }
            // The ID is added under the same lock as the empty check, so a completion in between
            // cannot unregister the receiver this download depends on.
            downloadIds.add(dm.enqueue(request));
        }

        AlertFactory.showToast(context.getString(R.string.toast_starting_download), Toast.LENGTH_SHORT);
    }
}
