package app.auth;

import com.fasterxml.jackson.databind.JsonNode;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.navigation.parsing.NavigationParser;
import h.a.site.LocationManager2;

import java.io.IOException;

/**
 * Fetches the navigation module from the server.
 */
public class NavigationRequest extends ServerRequest implements Callback, ResponseParser.ResultHandler {

    /**
     * Shared by all instances, so only one navigation request is active at a time across the app.
     */
    public static volatile boolean inFlight = false;

    public NavigationRequest() {
        super("kurogo", "navigation");
        // Location params are added at construction, so they reflect the location known at that
        // moment.
        setParams(LocationManager2.getInstance().getParams());
    }

    @Override
    public void onFailure(Call call, IOException e) {
      super.onFailure(call, e);
        // Cleared on failure as well as on response, otherwise navigation could never be fetched
        // again.
        inFlight = false;
    }

    @Override
    public void execute() {
        // Check and set are separate steps, so two threads calling at once can both start a
        // request.
        if (!inFlight) {
            super.execute();
            inFlight = true;
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        super.onResponse(call, response);
        inFlight = false;
    }

    @Override
    public boolean handle(JsonNode result) {
        return NavigationParser.parse(result);
    }
}
