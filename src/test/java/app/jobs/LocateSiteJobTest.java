/*
 * Launches the app with a set device location and checks the prompt offering a switch of site,
 * once accepting it and once staying. The location is set before launch, and the process is reset
 * before and after each test.
 */
package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.AppDriver;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the site is located by the device's location (locatesite.json), with a prompt to switch or stay. */
@RunWith(RobolectricTestRunner.class)
public class LocateSiteJobTest {
    @Before
    @After
    public void newProcess() throws Exception {
        AppDriver.newProcess();
    }

    @Test
    public void aDeviceNearDowntownIsOfferedDowntownAndSwitchesToIt() throws Exception {
        AppDriver.location(40.4406, -79.9959);
        try (AppDriver app = AppDriver.launch()) {
            assertTrue(Screen.dialog(), Screen.dialog().contains("Switch to Downtown?"));
            app.run(new String[] {"dialog", "ok"});
            // Gives the switch three seconds of run time before the page address is read.
            app.pump(3000);
            assertEquals("http://127.0.0.1:" + app.server.port() + "/downtown", Screen.page(app));
        }
    }

    @Test
    public void stayingKeepsTheSiteForLaterLookups() throws Exception {
        AppDriver.location(40.4406, -79.9959);
        try (AppDriver app = AppDriver.launch()) {
            app.run(new String[] {"dialog", "cancel"});
            // After the user chose to stay, resetting the server must not bring the prompt back,
            // and the app must end on the campus home page.
            app.run(new String[] {"link", "kgonative://resetserver"});
            app.pump(3000);
            assertEquals("", Screen.dialog());
            assertTrue(Screen.page(app), Screen.page(app).startsWith("http://127.0.0.1:" + app.server.port() + "/campus/home"));
        }
    }
}
