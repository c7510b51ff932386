/*
 * Sends a request to the kurogo outbound_link endpoint; its overrides only defer to ServerRequest,
 * and handle reports every result as handled without reading it.
 */
package app.auth;

import com.fasterxml.jackson.databind.JsonNode;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;

public class OutboundLinkRequest extends ServerRequest {

    public OutboundLinkRequest() {
        super("kurogo", "outbound_link");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
      super.onResponse(call, response);
    }

    @Override
    public void execute() {
      super.execute();
    }

    @Override
    public boolean handle(JsonNode result) {
        // nothing for the app to do with the response
        return true;
    }
}
