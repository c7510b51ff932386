/*
 * Drives WebView chrome for module screens and holds the activity through a weak reference. It
 * handles fullscreen video through custom views, pop-up windows shown as child KgouiWebViews,
 * geolocation prompts backed by dialogs and runtime permission, and image uploads. Upload state
 * lives in static fields shared by all instances. onShowFileChooser stores the callback and may
 * ask for camera permission. openFileChooser starts a chooser with request code 512 and sets the
 * camera output URI. handleCaptureResult delivers the chosen URI and clears that state.
 * configureWebView is a static settings helper that also resets the capture fields.
 */
package app.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;

import app.R;
import app.navigation.UrlRouter;
import app.settings.KurogoSettings;
import app.util.AlertFactory;
import app.util.IntentUtils;
import app.util.PermissionRequest;
import app.util.PermissionUtils;
import app.util.WebUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.webview.KgouiWebView;

public class ModuleChromeClient extends WebChromeClient
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final String TAG = ModuleChromeClient.class.getSimpleName();

    /**
     * Stored on every onShowCustomView and notified in onHideCustomView, so WebView learns that
     * the fullscreen view is gone.
     */
    public WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Set only when the fullscreen view's focused child is a VideoView. stopVideo stops that view
     * and clears the field.
     */
    public WeakReference<VideoView> videoView;

    /**
     * Single-URI upload callback. It is static, so a value stored by any instance is the one
     * handleCaptureResult answers.
     */
    public static ValueCallback<Uri> uploadCallback;
    /**
     * Array callback stored by onShowFileChooser. A second chooser overwrites the first before it
     * is answered.
     */
    public static ValueCallback<Uri[]> uploadCallbacks;

    /**
     * Last URI delivered. If the user cancels a later chooser, this URI is handed back.
     */
    public static Uri lastCaptureUri;
    /**
     * Written by openFileChooser before the capture intents are built. handleCaptureResult reads
     * it when the result carries no data URI.
     */
    public static Uri cameraOutputUri; // output of the camera capture

    /**
     * Both outcomes open the chooser. On denial, openFileChooser rechecks the permission and
     * leaves out the camera entries.
     */
    public final PermissionRequest.PermissionCallback cameraPermissionCallback =
            new PermissionRequest.PermissionCallback() {
                @Override
                public void onDenied() {

                    Log.w(TAG, "user refused camera permissions");
                    ModuleActivity activity = activityRef.get();

                    if (activity == null) {
                        Log.e(TAG, "no activity, refused camera permissions");
                        return;
                    }

                    // After a denial, a false answer here means Android will not show the request
                    // again, so a toast tells the user the camera is disabled.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                        Log.w(TAG, "show alert after permission refused");
                        Toast.makeText(activity, R.string.camera_disabled_body, Toast.LENGTH_SHORT).show();
                    }

                    openFileChooser(activity);
                }

                @Override
                public void onGranted() {
                    Log.w(TAG, "permission granted, camera callback");
                    ModuleActivity activity = activityRef.get();
                    if (activity == null) {
                        return;
                    }

                    openFileChooser(activity);
                }
            };

    public final WeakReference<ModuleActivity> activityRef;
    public ModuleChromeClient(ModuleActivity activity) {
        super();

        activityRef = new WeakReference<ModuleActivity>(activity);
    }

    /**
     * Safe when no video was ever set or its view has been collected. It always clears the field
     * afterwards.
     */
    public final void stopVideo() {
        if (videoView != null && videoView.get() != null) {
            videoView.get().stopPlayback();
        }
        videoView = null;
    }

    @Override
    public View getVideoLoadingProgressView() {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return null;
        }

        return new ProgressBar(activity);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // restore state
        stopVideo();
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

        String message = consoleMessage.message() + " -- From line "
                + consoleMessage.lineNumber() + " of "
                + consoleMessage.sourceId();

        ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();

        if (level == ConsoleMessage.MessageLevel.ERROR) {
            Log.e(TAG, message);

        } else if (level == ConsoleMessage.MessageLevel.WARNING) {
            Log.w(TAG, message);
        }

        // Returning true marks every message as handled. Only ERROR and WARNING levels reach the
        // log; all other levels are dropped.
        return true;
    }

    @Override
    public boolean onCreateWindow(final WebView parentView, boolean isDialog, boolean isUserGesture,
                                  Message resultMsg) {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            // With no activity, the default implementation runs, and no child window is created.
            return super.onCreateWindow(parentView, isDialog, isUserGesture, resultMsg);
        }

        // The child gets the parent's layout params and settings and is stacked inside the parent
        // view.
        KgouiWebView childView = new KgouiWebView(activity);
        childView.setLayoutParams(parentView.getLayoutParams());
        configureWebView(activity, childView);

        parentView.addView(childView);

        // WebViewTransport handshake. Setting the child and sending the message makes WebView load
        // the pop-up's content into the child.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(childView);
        resultMsg.sendToTarget();

        // The child loads every URL inside itself and always returns true. The base class's answer
        // is ignored.
        childView.setWebViewClient(new ModuleWebViewClient(activity) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);
                view.loadUrl(url);
                return true;
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                return shouldOverrideUrlLoading(view, url);
            }
        });

        // When the page calls window.close(), the child is removed from the parent.
        childView.setWebChromeClient(new ModuleChromeClient(activity) {
            @Override
            public void onCloseWindow(WebView window) {
                parentView.removeView(window);
            }
        });

        return true;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopVideo();

        // onError returns true if error-handling occurred, otherwise onCompletion is called
        return false;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(
            String origin,
            final GeolocationPermissions.Callback callback) {

        final ModuleActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        // Used only after the runtime permission request. It does not answer once the activity is
        // finishing.
        final PermissionRequest.PermissionCallback permissionCallback =
                new PermissionRequest.PermissionCallback() {
                    @Override
                    public void onDenied() {
                        if (!activity.isFinishing()) {
                            // The third argument, false, means the decision is not remembered, so
                            // the origin is asked again next time.
                            callback.invoke(origin, false, false);
                        }
                    }

                    @Override
                    public void onGranted() {
                        if (!activity.isFinishing()) {
                            callback.invoke(origin, true, false);
                        }
                    }
                };

        // The checks run in order. If location services are off, a dialog shows and access is
        // denied. If permission is missing, a dialog offers a request or a denial. Only when both
        // pass is access granted at once.
        if (!PermissionUtils.isLocationEnabled(activity)) {
            AlertFactory.showLocationServicesDialog(
                    activity,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if (!activity.isFinishing()) {
                                callback.invoke(origin, false, false);
                            }
                        }
                    });

            return;
        }

        // The accept button triggers the runtime request, which answers through
        // permissionCallback. The decline button denies access directly.
        if (!PermissionUtils.isPermissionGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {

            AlertFactory.showLocationPermissionDialog(
                    activity,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            PermissionUtils.requestPermission(
                                    activity,
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    permissionCallback);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if (!activity.isFinishing()) {
                                callback.invoke(origin, false, false);
                            }
                        }
                    });

            return;
        }

        callback.invoke(origin, true, false);
    }

    @Override
    public void onHideCustomView() {
        // restore state
        stopVideo();

        // Null until the first onShowCustomView call.
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
        // the action bar that onShowCustomView hid comes back
        ModuleActivity activity = activityRef.get();
        if (activity != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().show();
        }
    }

    @Override
    public void onProgressChanged(WebView view, int i) {
        // A progress of 100 means the page has loaded, so the title is read then.
        if(i == 100) {
            String title = WebUtils.getPageTitle(view);

            ModuleActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing() && activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(title);
            }
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // Stored before any check, so onHideCustomView can notify WebView even if the activity has
        // gone.
        customViewCallback = callback;

        // Only FrameLayout views hide the action bar and get video handling. Any other view is
        // shown with the action bar left visible.
        if (view instanceof FrameLayout) {

            if (activityRef == null || activityRef.get() == null) {
                Log.w(TAG, "chrome client activity reference is null");
                return;
            }

            activityRef.get().getSupportActionBar().hide();

            // show video in fullscreen without action bar
            FrameLayout vf = (FrameLayout) view;
            // For a VideoView child, this client receives completion and error events, playback
            // starts at once, and a weak reference is kept for stopVideo.
            if (vf.getFocusedChild() instanceof VideoView) {
                VideoView video = (VideoView) vf.getFocusedChild();

                // MediaPlayer callbacks
                video.setOnCompletionListener(this);
                video.setOnErrorListener(this);

                video.start();

                videoView = new WeakReference<>(video);

            } else {
                View focusedChild = vf.getFocusedChild();
                // If nothing has focus, the first child is used. The key listener returns false,
                // so every key event continues to default handling.
                if (focusedChild == null && vf.getChildCount() > 0) {
                    focusedChild = vf.getChildAt(0);
                }

                if (focusedChild != null) {
                    focusedChild.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            return false;
                        }
                    });
                }
            }
        } else {

            Log.w(TAG, "no-op else here, action bar not hidden");
        }
    }

    // support API21+
    @TargetApi(21)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {

        // Stored before the activity check, so handleCaptureResult can reach it when the chooser
        // result arrives.
        uploadCallbacks = filePathCallback;
        final ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w(TAG, "open chooser reference is null");
            return false;
        }

        // The camera permission flow applies only on API 23 and later on devices with a camera.
        // Otherwise the chooser opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PackageManager pm = activity.getPackageManager();
            boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
            if (hasCamera) {
                SharedPreferences prefs = KurogoSettings.getGlobalPrefs();
                boolean hasPermission = PermissionUtils.isPermissionGranted(activity, Manifest.permission.CAMERA);

                if (!hasPermission) {
                    // Case one: global prefs hold a key named after the camera permission and no
                    // rationale is due, so the disabled dialog shows and false is returned. Case
                    // two: a rationale is due, so a fresh request is made. Case three: there is no
                    // key, so the intro dialog comes first and the request follows on click.
                    if (prefs.contains(Manifest.permission.CAMERA)) {

                        final boolean shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(
                                activity, Manifest.permission.CAMERA);

                        if (!shouldRequest) {
                            AlertFactory.showCameraDisabledDialog(activity);
                            return false;
                        }

                    } else {

                        AlertFactory.showAlertDialog(activity,
                                activity.getString(R.string.camera_title),
                                activity.getString(R.string.camera_intro),
                                -1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        PermissionUtils.requestPermission(
                                                activity, Manifest.permission.CAMERA, cameraPermissionCallback);
                                    }
                                });

                        // True tells WebView the callback stays pending until the permission flow
                        // opens the chooser.
                        return true;
                    }

                    PermissionUtils.requestPermission(
                            activity, Manifest.permission.CAMERA, cameraPermissionCallback);
                    return true;
                }
            }
        }

        openFileChooser(activity);
        return true;
    }

    /**
     * Static, so it can be called from the activity result without an instance. A gallery pick
     * delivers data.getData(). A camera capture has no data and delivers cameraOutputUri.
     */
    public static void handleCaptureResult(int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            Uri uri;

            // data is null for a camera capture
            if (data != null && data.getData() != null) {
                // file chooser
                uri = data.getData();

            } else {
                // camera capture
                uri = cameraOutputUri;
            }

            if (uploadCallbacks != null) {
                // Both callbacks receive the same URI when both are set, and that URI becomes the
                // one returned on a later cancel.
                uploadCallbacks.onReceiveValue(new Uri[]{uri});
                lastCaptureUri = uri;
            }

            if (uploadCallback != null) {
                uploadCallback.onReceiveValue(uri);
                lastCaptureUri = uri;
            }

        } else {
            Log.w(TAG, "user canceled capture");

            // hand back the previous capture, if any
            if (uploadCallbacks != null) {
                // On cancel, the array callback gets the previous capture, or null when there was
                // none, which WebView treats as no file chosen.
                if (lastCaptureUri != null) {
                    uploadCallbacks.onReceiveValue(new Uri[]{lastCaptureUri});
                } else {
                    uploadCallbacks.onReceiveValue(null);
                }
            }

            if (uploadCallback != null) {
                // lastCaptureUri may be null here, and that null is passed on unchanged.
                uploadCallback.onReceiveValue(lastCaptureUri);
            }
        }

        // clear pending upload state
        cameraOutputUri = null;
        // Cleared after every result, success or cancel, so a stale callback is never answered
        // twice.
        uploadCallbacks = null;
        uploadCallback = null;
    }

    public void openFileChooser(ModuleActivity activity) {
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        PackageManager pm = activity.getPackageManager();

        final Intent file = new Intent();
        // Restricts picking to images through a content request.
        file.setType("image/*");
        file.setAction(Intent.ACTION_GET_CONTENT);

        // Camera entries are added only when the device has a camera and permission is already
        // granted.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                PermissionUtils.isPermissionGranted(activity, Manifest.permission.CAMERA)) {

            final Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            final List<Intent> captureIntents = new ArrayList<>();

            if (capture.resolveActivity(pm) != null) {
                // One output URI is created and shared by every capture intent. Each capture app
                // gets an explicit component intent that writes to it, with read and write grant
                // flags.
                cameraOutputUri = IntentUtils.createCameraImageUri(activity);

                // create intent for each capture app
                for (ResolveInfo info : pm.queryIntentActivities(capture, 0)) {

                    final String packageName = info.activityInfo.packageName;
                    final Intent intent = new Intent(capture);

                    final ComponentName component = new ComponentName(
                            info.activityInfo.packageName,
                            info.activityInfo.name);

                    intent.setComponent(component);
                    intent.setPackage(packageName);

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);

                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    captureIntents.add(intent);
                }
            }

            final Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_INTENT, file);

            // The title and camera entries are added only when at least one capture app resolved.
            // Otherwise the chooser holds the image picker alone.
            if (!captureIntents.isEmpty()) {
                chooser.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.file_chooser_upload_image));
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        captureIntents.toArray(new Parcelable[captureIntents.size()]));
            }

            // Both branches use request code 512 for the result that handleCaptureResult
            // processes.
            UrlRouter.startIntent(activity, chooser, 512);

        } else {
            UrlRouter.startIntent(activity, file, 512);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void configureWebView(Context context, WebView browser) {
        WebSettings webSettings = browser.getSettings();

        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setGeolocationEnabled(true);
        // The geolocation database lives under the app's files directory, in a folder named after
        // the app.
        webSettings.setGeolocationDatabasePath(context.getFilesDir().getPath()
                + "/" + KurogoSettings.getAppName() + "/databases/");

        // This call is overridden below: the later call to the same setter sets it to true, and
        // that value is the one in effect.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setMediaPlaybackRequiresUserGesture(true);
        webSettings.setNeedInitialFocus(true);
        webSettings.setSaveFormData(false);
        // Multiple-window support is what makes WebView call onCreateWindow for pop-ups.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setSupportZoom(true);

        // scale to width
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // Content and file URL access are turned off for pages in this WebView.
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webSettings.setDatabaseEnabled(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content mode exists only from API 21. Compatibility mode allows some insecure
            // subresources on secure pages.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webSettings.setUserAgentString(KurogoSettings.getUserAgent());

        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);

        // clear state
        lastCaptureUri = null;
        // Configuring any WebView drops the previous capture, so a later cancel returns null.
        cameraOutputUri = null;
    }
}
