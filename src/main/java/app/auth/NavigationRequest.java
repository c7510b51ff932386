package app.auth;

import com.fasterxml.jackson.databind.JsonNode;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.navigation.parsing.NavigationParser;
import h.a.site.LocationTracker;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fetches the navigation module from the server.
 */
public class NavigationRequest extends ServerRequest implements Callback, ResponseParser.ResultHandler {

    /**
     * Shared by all instances, so only one navigation request is active at a time across the app.
     */
    public static final AtomicBoolean inFlight = new AtomicBoolean();

    public NavigationRequest() {
        super("kurogo", "navigation");
        // Location params are added at construction, so they reflect the location known at that
        // moment.
        setParams(LocationTracker.getInstance().getParams());
    }

    @Override
    public void onFailure(Call call, IOException e) {
      super.onFailure(call, e);
        // Cleared on failure as well as on response, otherwise navigation could never be fetched
        // again.
        inFlight.set(false);
    }

    @Override
    public void execute() {
        // Checked and set in one step, before the request goes out, so two threads cannot both
        // start one and its callback always finds the flag set.
        if (inFlight.compareAndSet(false, true)) {
            super.execute();
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        super.onResponse(call, response);
        inFlight.set(false);
    }

    @Override
    public boolean handle(JsonNode result) {
        return NavigationParser.parse(result);
    }
}
