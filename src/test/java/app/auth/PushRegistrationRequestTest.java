package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.AppDriver;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import welbemex.kurogo.application.KurogoApplication;

/** Registration waits for a token and the next hello; unregister removes the device on the server. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationRequestTest {

    @Test
    public void registersAtTheHelloAfterTheTokenAndUnregisters() throws Exception {
        try (AppDriver app = AppDriver.launch()) {
            // no token yet: the hello's registration is not sent
            assertTrue(app.server.devices().isEmpty());

            // a new token is only kept; switching the app runs the next hello, which registers it
            app.run(new String[] {"token", "token-2"});
            // The token command only stores the new token, so the server still lists no device
            // until a hello runs.
            assertTrue(app.server.devices().isEmpty());
            app.run(new String[] {"link", "http://127.0.0.1:" + app.server.port() + "/campus?_kgourl_siteswitch=campus&_kgourl_type=app"});
            // Registration runs in the background: pump up to 20 times 250 ms (5 s) until the
            // server lists a device.
            for (int i = 0; i < 20 && app.server.devices().isEmpty(); i++) app.pump(250);
            assertEquals(List.of("token-2"), List.copyOf(app.server.devices().values()));

            // Unregister is sent directly rather than by a hello. The loop below polls the same
            // way until the device is gone.
            new PushRegistrationRequest(KurogoApplication.instance, "unregister").execute();
            for (int i = 0; i < 20 && !app.server.devices().isEmpty(); i++) app.pump(250);
            assertTrue(app.server.devices().isEmpty());
        }
    }
}
