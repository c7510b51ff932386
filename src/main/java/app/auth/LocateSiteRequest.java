package app.auth;

import com.fasterxml.jackson.databind.JsonNode;

import okhttp3.Response;

import app.util.AlertFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import welbemex.kurogo.application.KurogoApplication;

/** Asks the server what site to display and shows the prompts it returns */
public class LocateSiteRequest extends ServerRequest {

    /**
     * Passed to the parser as its refreshing flag; ApiRequestTask passes its silent value here.
     */
    public boolean refreshing;
    public volatile HashMap<String, String> prompts = new HashMap<>();
    /**
     * Shared across requests but reset to false at the end of every handleResponse that gets past
     * the timeout check.
     * A switch to a site (UrlRouter.handleSiteSwitch) sets it, so the next response does not
     * prompt for a switch again.
     */
    public volatile static boolean promptShown;

    public LocateSiteRequest(boolean refreshing) {
        super("kurogo", "locatesite");
        this.refreshing = refreshing;
    }

    @Override
    public boolean handle(JsonNode result) {
        JsonNode prompt = result.get("prompt");
        if (prompt == null || prompt.isNull()) {
            return false;
        }

        Iterator<Map.Entry<String, JsonNode>> p = prompt.fields();
        while (p.hasNext()) {
            Map.Entry<String, JsonNode> entry = p.next();
            if (entry != null && entry.getKey() != null
                    && entry.getValue() != null && !entry.getValue().isNull()) {
                prompts.put(entry.getKey(), entry.getValue().asText());
            }
        }

        JsonNode summary = result.get("summary");
        if (summary != null) {
            summary.isNull();
        }

        return true;
    }

    public void handleResponse(Response response) throws IOException {
        parser = new ResponseParser();

        // A null or timed-out response returns early, so promptShown is not reset and the response
        // is not closed here.
        if (PageRequestInterceptor.isNullOrTimeout(response)) {
            return;
        }
        if (response.isSuccessful() && response.body() != null) {
            String data = response.body().string();
            boolean success = parser.parseResponse(data, this, refreshing);
            boolean handled = parser.responseHandled;
            // With no current activity or an unhandled response this returns early, again without
            // resetting promptShown or closing the response.
            if (KurogoApplication.instance.getCurrentActivity() == null || !handled) {
                return;
            }

            if (!promptShown && !prompts.isEmpty()) {
                AlertFactory.showRemoteAlert(prompts);
            }
        }

        promptShown = false;
        response.close();
    }
}
