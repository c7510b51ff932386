/*
 * Base for JSON API requests. The constructor builds the endpoint URL, and execute enqueues one
 * asynchronous HTTP call per distinct URL. The callbacks release that URL, hand the body to a
 * ResponseParser and, after a successful parse, copy the server's state hashes and unread count
 * into Site. Subclasses supply handle, which is given to the parser unless a separate listener is
 * set. Query parameters must be added before execute, since the in-flight key is the full URL
 * string.
 */
package app.auth;

import android.content.Context;
import android.util.Log;

import app.kgo.url.MutableKgoUrl;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;

import h.a.site.Site;

import app.error.ErrorHandler;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import welbemex.kurogo.application.KurogoApplication;

/**
 * This class will execute requests and will handle state check responses for all children
 */
public abstract class ServerRequest implements Callback, ResponseParser.ResultHandler {

    private static final String TAG = ServerRequest.class.getSimpleName();

    /**
     * This set is shared by every request type and threads; add both checks and marks a URL in one
     * step. Every callback removes the URL first so that the same URL can be requested again.
     */
    public static final Set<String> inProgressUrls = ConcurrentHashMap.newKeySet();
    /**
     * setParams and addParams cast this to MutableKgoUrl, so they need the creator to return that
     * type.
     */
    public KgoUrlAlias kgoUrl;
    /**
     * Created on the first response if none was set, then reused; its hash fields are read after
     * parsing.
     */
    public volatile ResponseParser parser;
    public volatile WeakReference<Context> contextRef;
    /**
     * When set, it receives the parsed reply instead of this request's own handle.
     */
    public volatile ResponseParser.ResultHandler listener;

    public ServerRequest(String section, String request) {
        // For example, section news with request list gives baseUrl + "/news/list.json".
        this.kgoUrl = KgoUrlCreator.INSTANCE.create(Site.baseUrl + "/" + section + "/" + request + ".json");
    }
    @Override
    public void onFailure(Call call, IOException e) {
        // Removed first, as in onResponse, so that a failed URL can be requested again.
        inProgressUrls.remove(getUrl());

        Log.e(TAG, "error calling the server: " + call.request().url());
        // The error handler is called only while the app is in the foreground and a context
        // reference was attached.
        if (!KurogoApplication.isInForeground()) {
            Log.w(TAG, "user left app, no way to return");
        } else {
            if (contextRef != null) {
                ErrorHandler.handle(contextRef.get());
            }
        }
    }

    public void execute() {
        //don't allow multiple requests to go out for the same URL
        if (inProgressUrls.add(getUrl())) {
            String url = getUrl();
            OkHttpClient client = HttpClient.getClient();
            Request.Builder builder = HttpClient.newRequestBuilder(url);
            if (builder != null) {
                client.newCall(builder.build()).enqueue(this);
            }
        } else {
            String message = "Skipping request to: " + getUrl() + " because request is already in progress";
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        inProgressUrls.remove(getUrl());

        if(PageRequestInterceptor.isNullOrTimeout(response)) {
            return;
        }
        if (parser == null)
            parser = new ResponseParser();

        if (response.isSuccessful() && response.body() != null) {
            String body = response.body().string();
            boolean parseSuccess;
            if (listener != null) {
                parseSuccess = parser.parseResponse(body, listener);
            } else {
                parseSuccess = parser.parseResponse(body, this);
            }

            // Hashes are written only when the parse succeeded and the reply came over the network
            // rather than purely from the cache. Empty hashes are skipped so they don't overwrite
            // stored ones, while the unread count is always copied.
            if (parseSuccess && Site.baseUrl != null && response.networkResponse() != null) {
                if (!parser.stateHash.isEmpty()) Site.setStateHash(parser.stateHash);
                if (!parser.deployHash.isEmpty()) Site.setDeployHash(parser.deployHash);
                if (!parser.navigationMenuHash.isEmpty()) Site.setNavigationMenuApiHash(parser.navigationMenuHash);
                if (!parser.userMenuHash.isEmpty()) Site.setUserMenuApiHash(parser.userMenuHash);
                if (!parser.siteConfigHash.isEmpty()) Site.setSiteConfigApiHash(parser.siteConfigHash);
                Site.setUnreadMessageCount(parser.unreadMessageCount);
            }
        } else {
            Log.e(TAG, "error parsing request " + call.request().url());
        }
        response.close();
    }

    public String getUrl() {
        return kgoUrl.getUrl();
    }

    public void setParams(Map<String, List<String>> params) {
        ((MutableKgoUrl) kgoUrl).addQueryParams(params);
    }

    public void addParams(String param, List<String> values) {
        // Each value becomes a separate occurrence of the same parameter; an empty list adds
        // nothing.
        for(String value:values) {
            ((MutableKgoUrl) kgoUrl).addQueryParam(param, value);
        }
    }


}
