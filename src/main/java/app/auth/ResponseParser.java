/*
 * Parses the JSON envelope returned by the API: an optional "error" object, a "response" object
 * given to a caller-supplied handler, and top-level hash and count values. Each value found is
 * kept in a volatile field and also passed to the matching Site setter, but only when no error is
 * recorded and the caller asks for hash updates. parseError turns an error object into an
 * ErrorHandler, and parse failures become one through ErrorHandler.createError. The error field
 * therefore holds the outcome that callers can inspect after parseResponse returns false.
 */
package app.auth;

import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.error.ErrorHandler;
import h.a.site.Site;

public class ResponseParser
{
    private static final String TAG = ResponseParser.class.getSimpleName();

    /**
     * Called with the "response" object; its return value is stored in responseHandled.
     */
    public interface ResultHandler
    {
        boolean handle(JsonNode response);
    }

    /**
     * Set by parseResponse from the envelope or from an exception and not cleared there, so once
     * non-null it makes later calls return false and skip hash updates.
     */
    public volatile ErrorHandler error;
    public volatile boolean responseHandled;
    public volatile String stateHash = "";
    public volatile String deployHash = "";
    public volatile String navigationMenuHash = "";
    public volatile String userMenuHash = "";
    public volatile String siteConfigHash = "";
    public volatile String unreadMessageCount = "";

    /**
     * Same as the three-argument form with hash updates turned on.
     */
    public boolean parseResponse(final String response, final ResultHandler responseHandler)
    {
        return parseResponse(response, responseHandler, true);
    }

    /**
     * Parses a JSON API response.
     * @param response a JSON string containing an API response.
     * @param responseHandler an implementation of the ResultHandler
     *        interface. If the "response" field is a JSON object,
     *        responseHandler.handle is called with it.
     * @param updateHashes if true and no error is set, all hashes present
     *        in response are applied to the Site object.
     * @return true if the response was parsed and no error is set.
     */
    public boolean parseResponse(final String response, final ResultHandler responseHandler, final boolean updateHashes)
    {
        boolean result = false;

        if(response != null)
        {
            try
            {
                // A fresh factory with an ObjectMapper codec is built per call; the codec is what
                // lets readValueAsTree turn the parser's content into a JsonNode.
                final JsonFactory jsonFactory = new JsonFactory();
                jsonFactory.setCodec(new ObjectMapper(jsonFactory));
                final JsonParser jsonParser = jsonFactory.createParser(response);

                // Only a top-level object is examined; for any other JSON value nothing is read,
                // and the result depends only on whether error was already set.
                if(jsonParser.nextValue() == JsonToken.START_OBJECT)
                {
                    final JsonNode rootNode = jsonParser.readValueAsTree();
                    final JsonNode errorNode = rootNode.get("error");

                    if(errorNode != null && !errorNode.isNull() && errorNode.isObject())
                    {
                        this.error = parseError(errorNode);
                    }

                    final JsonNode responseNode = rootNode.get("response");

                    // The handler runs even when an error object was also present, and before any
                    // hashes are considered.
                    if(responseNode != null && ((!responseNode.isNull() && responseNode.isObject())))
                    {
                        responseHandled = responseHandler.handle(responseNode);
                    }

                    // Hashes are applied only when no error exists after the check above,
                    // including one left from an earlier call.
                    if(error == null && updateHashes)
                    {
                        final JsonNode stateHashNode = rootNode.get("stateHash");

                        if(stateHashNode != null && !stateHashNode.isNull())
                        {
                            // asText gives the text form of any node type, so a number such as 42
                            // is stored as "42".
                            stateHash = stateHashNode.asText();
                            Site.setStateHash(stateHash);
                        }

                        final JsonNode deployHashNode = rootNode.get("deployHash");

                        if(deployHashNode != null && !deployHashNode.isNull())
                        {
                            deployHash = deployHashNode.asText();
                            Site.setDeployHash(deployHash);
                        }

                        final JsonNode navigationMenuHashNode = rootNode.get("navigationMenuAPIHash");

                        if(navigationMenuHashNode != null && !navigationMenuHashNode.isNull())
                        {
                            navigationMenuHash = navigationMenuHashNode.asText();
                            Site.setNavigationMenuApiHash(navigationMenuHash);
                        }

                        final JsonNode userMenuHashNode = rootNode.get("userMenuAPIHash");

                        if(userMenuHashNode != null && !userMenuHashNode.isNull())
                        {
                            userMenuHash = userMenuHashNode.asText();
                            Site.setUserMenuApiHash(userMenuHash);
                        }

                        final JsonNode siteConfigHashNode = rootNode.get("siteConfigAPIHash");

                        if(siteConfigHashNode != null && !siteConfigHashNode.isNull())
                        {
                            siteConfigHash = siteConfigHashNode.asText();
                            Site.setSiteConfigApiHash(siteConfigHash);
                        }

                        final JsonNode unreadMessageCountNode = rootNode.get("unreadMessageCount");

                        if(unreadMessageCountNode != null && !unreadMessageCountNode.isNull())
                        {
                            unreadMessageCount = unreadMessageCountNode.asText();
                            Site.setUnreadMessageCount(unreadMessageCount);
                        }
                    }
                }

                // A parse that met no exception and no error returns true even if "response" was
                // absent or not an object.
                if(error == null)
                {
                    result = true;
                }
            }
            catch(final Exception e)
            {
                result = false;
                error = ErrorHandler.createError(e);
                Log.e(TAG, "Error in parseResponseJSON: " + e);
            }
        }

        return result;
    }

    /**
     * Creates a new ErrorHandler instance from a parsed JSON API response.
     * @param errorNode a JSON object containing (possibly empty) "code",
     *        "title", "message" and "data" fields.
     * @return an ErrorHandler instance, or null if errorNode is null.
     */
    public final ErrorHandler parseError(final JsonNode errorNode)
    {
        ErrorHandler result = null;

        if(errorNode != null)
        {
            final JsonNode codeNode = errorNode.get("code");
            // asInt(0) falls back to 0 when the value cannot be read as a number, e.g.
            // "code":"abc" gives 0 while "code":"404" gives 404.
            int code = 0;

            if(codeNode != null && !codeNode.isNull())
            {
                code = codeNode.asInt(0);
            }

            final JsonNode titleNode = errorNode.get("title");
            // Missing or null title and message become empty strings rather than null.
            String title = "";

            if(titleNode != null && !titleNode.isNull())
            {
                title = titleNode.asText();
            }

            final JsonNode messageNode = errorNode.get("message");
            String message = "";

            if(messageNode != null && !messageNode.isNull())
            {
                message = messageNode.asText();
            }

            final JsonNode dataNode = errorNode.get("data");
            String data = null;

            if(dataNode != null && !dataNode.isNull())
            {
                data = dataNode.asText();
            }

            result = new ErrorHandler(code, title, message);

            if(data != null && !data.isEmpty())
            {
                // "data" is read but not passed on
            }
        }

        return result;
    }
}
