package app.auth;

import android.content.Context;
import android.util.Log;

import app.kgo.url.KgoUrl2;
import app.kgo.url.KgoUrlAlias;
import app.kgo.url.KgoUrlCreator;

import h.a.site.Site;

import app.kgo.error.ErrorHandler;

import i.a0;
import i.d0;
import i.e_2;
import i.x;
import i.z;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.application.KurogoApplication;

/**
 * This class will execute requests and will handle state check responses for all children
 */
public abstract class ServerRequest implements i.f_2, ResponseParser.AppLockState {

    /**
     * This list is shared by every request type and is not synchronized. Every callback removes
     * the URL first so that the same URL can be requested again.
     */
    public static volatile ArrayList<String> inProgressUrls = new ArrayList<>();
    public KgoUrlAlias request;
    public volatile ResponseParser parser;
    public volatile WeakReference<Context> contextRef;
    public volatile ResponseParser.AppLockState listener;

    public ServerRequest(String section, String request) {
        // For example, section "kurogo" and request "siteconfig" give baseUrl +
        // "/kurogo/siteconfig.json".
        this.request = KgoUrlCreator.INSTANCE.create2(Site.baseUrl + "/" + section + "/" + request + ".json");
    }
    @Override
    public void a(e_2 call, IOException e) {
        // The URL must be released on failure too, or later requests to it would be skipped for
        // good.
        inProgressUrls.remove(getUrl());

        Log.e("h.a.m.t", "error calling the server: " + ((z) call).i_3.a_4);
        if (!KurogoApplication.isAppInForeground()) {
            Log.w("h.a.m.t", "user left app, no way to return");
        } else {
            if (contextRef != null) {
                ErrorHandler.handle(contextRef.get());
            }
        }
    }

    public void execute() {
        //don't allow multiple requests to go out for the same URL
        if (!inProgressUrls.contains(getUrl())) {
            inProgressUrls.add(getUrl());
            String getUrl = getUrl();
            x x = HttpClient.getClient();
            a0.a a0a = HttpClient.newRequestBuilder(getUrl);
            // A null builder means nothing is sent. The URL then stays in inProgressUrls and
            // blocks later calls to the same URL.
            if (a0a != null) {
                ((z) x.a(a0a.a())).a(this);
            }
        } else {
            String message = "Skipping request to: " + getUrl() + " because request is already in progress";
        }
    }

    @Override
    public void a(e_2 call, d0 response) throws IOException {
        inProgressUrls.remove(getUrl());

        if(PageRequestInterceptor.isNullOrTimeout(response)) {
            return;
        }
        if (parser == null)
            parser = new ResponseParser();

        if (response.n() && response.k != null) {
            String body = response.k.o();
            boolean parseSuccess;
            if (listener != null) {
                // A listener, if set, receives the parsed payload instead of this request's own
                // handle.
                parseSuccess = parser.parseResponse(body, listener);
            } else {
                parseSuccess = parser.parseResponse(body, this);
            }

            String message = "Parse success? " + parseSuccess;
            // Site hashes are updated only after a successful parse, so a failed response leaves
            // the cached state unchanged.
            if (parseSuccess && Site.baseUrl != null && response.l != null) {
                Site.setStateHash(parser.stateHash);
                Site.setDeployHash(parser.deployHash);
                Site.setNavigationMenuApiHash(parser.navigationMenuHash);
                Site.setUserMenuApiHash(parser.userMenuHash);
                Site.setSiteConfigApiHash(parser.siteConfigHash);
                Site.setUnreadMessageCount(parser.unreadMessageCount);
            }
        } else {
            Log.e("h.a.m.t", "error parsing request " + ((z) call).i_3.a_4);
        }
        response.close();
    }

    public String getUrl() {
        return request.getUrl();
    }

    public void setParams(Map<String, List<String>> params) {
        ((KgoUrl2) request).addQueryParams(params);
    }

    public void addParams(String param, List<String> values) {
        for(String value:values) {
            ((KgoUrl2) request).addQueryParam(param, value);
        }
    }


}
