/*
 * Checks the two drawer menu parsers, MenuParser for the legacy format and NavigationParser for
 * the current one, which both fill Site's static menus from JSON. The rows a NavMenuAdapter builds
 * from a menu are counted and inspected: items become NavMenuItem, a titled section adds its
 * heading, a later untitled section adds an empty spacer, and an untitled first section or an
 * empty section adds no row. Stored menus are also read back after the in-memory ones are cleared,
 * keyed by the API hashes or the state hash. Because Site is static, each test resets it first and
 * restores the base URL afterward.
 */
package app.navigation.parsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.core.navigation.model.Menu;
import app.menu.NavMenuItem;
import app.navigation.NavMenuAdapter;
import app.settings.KurogoSettings;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import h.a.site.Site;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer's menus in the legacy (menus.json) and current (navigation.json) formats. */
@RunWith(RobolectricTestRunner.class)
public class MenuParsersTest {
    // an untitled first section, a titled one, an empty one, a later untitled one
    private static final String MENU = "{'sections': ["
            + "{'title': null, 'items': [{'title': 'Home', 'url': 'http://127.0.0.1:9/s/home', 'icon': 'http://127.0.0.1:9/s/h.png', 'accessibilityLabel': 'Go home'}]},"
            + "{'title': 'More', 'items': [{'title': 'About', 'subtitle': 'Us', 'url': 'http://127.0.0.1:9/s/about'}]},"
            + "{'title': 'Empty', 'items': []},"
            + "{'title': null, 'items': [{'title': 'News', 'url': 'http://127.0.0.1:9/s/news'}]}]}";

    /**
     * The base URL in use before the test, restored afterward so later tests see the same site.
     */
    private String shownSite;

    @Before
    public void site() throws Exception {
        shownSite = Site.baseUrl;
        // Clears listeners left by earlier tests before the test's base URL is set.
        Site.listeners.clear();
        Site.setBaseUrl("http://127.0.0.1:9/s");
        // Nulling the cached menus and links makes the parse or the storage read the only source
        // of what the test sees.
        Site.navigationMenu = null;
        Site.userMenu = null;
        Site.navigationGroupLinks = null;
        Site.siteHomeHasNavigation = null;
    }

    @After
    public void backToTheSiteShown() throws Exception {
        KurogoSettings.useLegacyNavigation = null;
        if (shownSite != null) Site.setBaseUrl(shownSite);
        KurogoSettings.lastRootServer = shownSite;
    }

    private static JsonNode json(String text) throws Exception {
        // Lets the JSON be written with single quotes; every quote is swapped, so values must not
        // contain apostrophes.
        return new ObjectMapper().readTree(text.replace('\'', '"'));
    }

    @Test
    public void legacyMenusAreShownBySectionAndReadBackFromStorage() throws Exception {
        KurogoSettings.setUseLegacyNavigation("true");
        Site.navigationMenuApiHash = "nav1";
        Site.userMenuApiHash = "user1";
        // The hashes set just before are the keys the parsed menus are stored under.
        assertTrue(MenuParser.parse(json("{'navigation': " + MENU + ", 'user': {'sections': []}}")));

        NavMenuAdapter rows = new NavMenuAdapter(Site.navigationMenu, true);
        // Four items plus the More heading and one spacer give 5 rows; neither the untitled first
        // section nor the empty one adds a row.
        assertEquals(5, rows.getCount());
        NavMenuItem home = (NavMenuItem) rows.getItem(0);
        // Joins title, accessibility label and icon URL so one assert checks all three.
        assertEquals("Home Go home http://127.0.0.1:9/s/h.png", home.title + " " + home.getContentDescription() + " " + home.icon.getUrl());
        assertEquals("More", rows.getItem(1));
        NavMenuItem about = (NavMenuItem) rows.getItem(2);
        assertEquals("Us http://127.0.0.1:9/s/about", about.subtitle + " " + about.tag.getUrl());
        // An item given no icon in the JSON has a null icon.
        assertNull(about.icon);
        assertEquals("", rows.getItem(3)); // a later untitled section: a spacer
        assertEquals("News", ((NavMenuItem) rows.getItem(4)).title);
        assertEquals(0, new NavMenuAdapter(Site.userMenu, true).getCount());

        // the stored menus come back under their hash, as after a restart
        Site.navigationMenu = null;
        Site.userMenu = null;
        Site.navigationMenuApiHash = null;
        // With the menu and its hash cleared, the getter reads the stored copy, all four sections
        // including the empty one, and sets the hash back to nav1.
        assertEquals(4, Site.getNavigationMenu().getSections().size());
        assertEquals("nav1", Site.navigationMenuApiHash);
        assertEquals(0, Site.getUserMenu().getSections().size());

        // one menu at a time; nothing to read
        Menu navigation = Site.navigationMenu;
        // A response with only a user menu replaces that one and leaves the navigation menu the
        // very same object.
        assertTrue(MenuParser.parse(json("{'user': " + MENU + "}")));
        assertSame(navigation, Site.navigationMenu);
        assertEquals(5, new NavMenuAdapter(Site.userMenu, true).getCount());
        // A null navigation menu and no user menu leave nothing to parse, so the result is false.
        assertFalse(MenuParser.parse(json("{'navigation': null}")));
        // A JSON array is not a menu object and gives null, while an empty object gives a menu
        // with no sections.
        assertNull(Menu.fromJson(json("[]")));
        assertEquals(0, Menu.fromJson(json("{}")).getSections().size());
    }

    @Test
    public void currentNavigationGivesMenusGroupLinksAndHomeBar() throws Exception {
        KurogoSettings.setUseLegacyNavigation("false");
        Site.stateHash = "state1";
        assertTrue(NavigationParser.parse(json("{'navigation': " + MENU + ", 'user': {'sections': [{'title': 'Alice',"
                + " 'items': [{'title': 'Sign out', 'url': 'http://127.0.0.1:9/s/logout'}]}]},"
                + " 'navigationGroupLinks': {'main': {'id': 'main', 'title': 'Home', 'url': 'http://127.0.0.1:9/s/home'}},"
                + " 'siteHomeHasNavigationBar': false}")));

        assertEquals(5, new NavMenuAdapter(Site.navigationMenu, true).getCount());
        NavMenuAdapter user = new NavMenuAdapter(Site.userMenu, true);
        assertEquals("Alice", user.getItem(0)); // a titled first section keeps its heading
        assertEquals("Sign out", ((NavMenuItem) user.getItem(1)).title);
        // The flag is kept as the string "false" rather than a boolean.
        assertEquals("false", Site.siteHomeHasNavigation);
        // the group links come back from storage under the state hash
        Site.navigationGroupLinks = null;
        // The links were stored under state1 and come back through the getter once the field is
        // null.
        assertEquals("http://127.0.0.1:9/s/home", Site.getNavigationGroupLinks().get("main").url.getUrl());

        // a response without menus keeps the menus shown
        Menu navigation = Site.navigationMenu;
        // An empty response still counts as parsed, even though it changes nothing.
        assertTrue(NavigationParser.parse(json("{}")));
        assertSame(navigation, Site.navigationMenu);
    }
}
