package app.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which menus API the drawer uses follows the server's version (hello), and is remembered. */
@RunWith(RobolectricTestRunner.class)
public class NavigationVersionTest {
    @Test
    public void serversFrom2_12_9UseNavigationJsonAndOlderOnesMenusJson() {
        KurogoSettings.appVersion = null;
        KurogoSettings.useLegacyNavigation = null;
        assertTrue(KurogoSettings.usesLegacyNavigation()); // nothing known yet

        KurogoSettings.setAppVersion("2.13.0");
        assertFalse(KurogoSettings.usesLegacyNavigation());
        KurogoSettings.useLegacyNavigation = null; // a new start reads the stored flag
        assertFalse(KurogoSettings.usesLegacyNavigation());

        KurogoSettings.setAppVersion("2.12.0");
        assertTrue(KurogoSettings.usesLegacyNavigation());
        // 2.12.9 is the first version on navigation.json, so 2.12.0 just below it stays legacy.
        KurogoSettings.setAppVersion("2.12.9");
        assertFalse(KurogoSettings.usesLegacyNavigation());
        // Static settings are cleared so a later test again starts with nothing known.
        KurogoSettings.appVersion = null;
        KurogoSettings.useLegacyNavigation = null;
    }
}
