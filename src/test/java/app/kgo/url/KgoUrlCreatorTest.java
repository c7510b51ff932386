package app.kgo.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KgoUrlCreatorTest {

    @Before
    public void setUp() {
        KgoUrlCreator.INSTANCE.setGetAppUrl(() -> "https://app.example.edu/");
        KgoUrlCreator.INSTANCE.setGetBaseUrl(() -> "https://site.example.edu/campus");
    }

    private static KgoUrlAlias create(String url) {
        return KgoUrlCreator.INSTANCE.create(url);
    }

    @Test
    public void classifiesUrlsAsTheRouterReadsThem() {
        assertEquals("web", create("https://site.example.edu/campus/news?id=3").getType());
        assertEquals("external", create("https://other.example.com/page").getType());
        assertEquals("phone", create("tel:5551234").getType());
        assertEquals("email", create("mailto:someone@example.edu").getType());
        assertEquals("sms", create("sms:5551234").getType());
        // With the type parameter given twice, the first value, native_app, wins over the
        // classification the host alone would give.
        KgoUrlAlias typed = create("https://other.example.com/x?_kgourl_type=native_app&_kgourl_type=web");
        assertEquals("native_app", typed.getType());
        assertTrue(typed.isNativeApp());
    }

    @Test
    public void kgoSchemeResolvesAgainstTheBaseUrl() {
        KgoUrlAlias web = create("kgo://web/news/item?id=7&flag");
        assertEquals("web", web.getType());
        assertEquals("site.example.edu", web.getHost());
        // The kgo path news/item is appended to the base path /campus, and the host comes from the
        // base URL rather than from "web".
        assertEquals("/campus/news/item", web.getPath());
        assertEquals("7", web.getQueryValue("id"));
        assertTrue(web.hasParam("flag"));
        assertEquals("api", create("kgo://api/kurogo/hello").getType());
    }

    @Test
    public void aNameWithoutValueKeepsTheOtherValuesEncoded() {
        KgoUrlAlias search = create("https://site.example.edu/campus/search?all&q=a%26b%3Dc%20d");
        // "all" keeps no '=', q stays percent-encoded exactly as given, and the type is appended
        // at the end as _kgourl_type=web.
        assertEquals("https://site.example.edu/campus/search?all&q=a%26b%3Dc%20d&_kgourl_type=web", search.getUriString());
        // Parsing the target again decodes q once: %26, %3D and %20 become &, = and a space.
        assertEquals("a&b=c d", create(search.getTargetUrl()).getQueryValue("q"));
    }

    @Test
    public void currentOnTheAppHostBecomesTheBasePath() {
        KgoUrlAlias current = create("https://app.example.edu/_current");
        assertEquals("web", current.getType());
        // _current on the app host is replaced by the base URL's path, /campus.
        assertEquals("/campus", current.getPath());
    }

    @Test
    public void relativeUrlsResolveAgainstTheAppUrl() {
        assertEquals("app.example.edu", create("/about").getHost());
    }

    @Test
    public void loginAndPassthroughParameters() {
        KgoUrlAlias login = create("https://site.example.edu/campus/login?_kgologin_action=login&a=1");
        assertTrue(login.getRequiresLogin());
        assertEquals("login", login.getPrimaryParams().get("_kgologin_action").get(0));
        // Only the _kgologin_ parameter counts as primary; the plain parameter a stays out.
        assertFalse(login.getPrimaryParams().containsKey("a"));

        KgoUrlAlias external = create("https://other.example.com/p?_kgourl_type=external&a=1&_kgourl_lat=2");
        // The target drops _kgourl_type but keeps a and _kgourl_lat, while getQueryValue still
        // reads the dropped type.
        assertEquals("https://other.example.com/p?a=1&_kgourl_lat=2", external.getTargetUrl());
        assertEquals("external", external.getQueryValue("_kgourl_type"));
    }

    @Test
    public void addingParametersKeepsTheUrlUsable() {
        MutableKgoUrl url = (MutableKgoUrl) create("https://site.example.edu/campus/a?x=1");
        url.addQueryParam("y", "2");
        assertEquals("2", url.getQueryValue("y"));
        assertEquals("1", url.getQueryValue("x"));

        // Blank input still yields a MutableKgoUrl; adding a parameter leaves its URL as given and
        // adds nothing.
        MutableKgoUrl broken = (MutableKgoUrl) create("   ");
        broken.addQueryParam("y", "2");
        assertEquals("   ", broken.getUrl());
        assertFalse(broken.hasParam("y"));
    }
}
