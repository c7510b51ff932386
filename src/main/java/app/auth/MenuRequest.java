/*
 * Requests the kurogo menus endpoint for either the user or the navigation menu and hands the JSON
 * result to MenuParser; any other menu type sends no menu parameter.
 */
package app.auth;

import com.fasterxml.jackson.databind.JsonNode;

import okhttp3.Callback;

import app.navigation.parsing.MenuParser;

import java.util.Collections;

public class MenuRequest extends ServerRequest implements Callback, ResponseParser.ResultHandler {

    public MenuRequest(String menuType) {
        super("kurogo", "menus");

        if (menuType.equals("user")) {
            addParams("menu", Collections.singletonList("user"));
        } else if (menuType.equals("navigation")) {
            addParams("menu", Collections.singletonList("navigation"));
        }
    }

    @Override
    public boolean handle(JsonNode result) {
        return MenuParser.parse(result);
    }
}
