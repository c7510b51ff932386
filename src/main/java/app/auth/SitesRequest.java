/*
 * Fetches the site list and stores the sites node, wrapped as {"sites": ...}, as a string under
 * SiteIdsList in the app preferences, where KurogoSettings.getSiteIdsJson reads it back.
 */
package app.auth;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import app.settings.KurogoSettings;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;

public class SitesRequest extends ServerRequest {

    public SitesRequest() {
        super("kurogo", "sites");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException{
        super.onResponse(call, response);
    }

    @Override
    public boolean handle(JsonNode jsonResponse) {
        if (jsonResponse != null) {
            JsonNode jsonSites = jsonResponse.get("sites");
            if (jsonSites != null && !jsonSites.isNull()) {
                JsonFactory jf = new JsonFactory();
                ObjectMapper mapper = new ObjectMapper(jf);
                jf.setCodec(mapper);
                ObjectNode rootObject = mapper.createObjectNode();
                rootObject.put("sites", jsonSites);

                // App preferences don't exist without an app ID. In that case the list is not
                // saved, yet handle still returns true.
                if (KurogoSettings.getAppPrefs() != null) {
                    KurogoSettings.saveAppString("SiteIdsList", rootObject.toString());
                }
                return true;
            }
        }
        return false;
    }
}
