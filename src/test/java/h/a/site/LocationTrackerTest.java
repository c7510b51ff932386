/*
 * Feeds GPS fixes through the shadow LocationManager and checks the LocationTracker singleton. A
 * listener registered while no location is known gets the next fix only. A later request gets the
 * known location once the looper is idled. The params show lat in plain decimal form and keep the
 * other entries put there.
 */
package h.a.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import app.AppDriver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The location the site requests are sent with (job 2). */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        AppDriver.newProcess();
    }

    /**
     * Reports a GPS fix stamped with the current time and idles the main looper, so listeners have
     * run before this returns.
     */
    private Location at(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        return location;
    }

    @Test
    public void aListenerIsToldTheNextLocationOnceAndTheParamsFollowIt() {
        // Without a location there are no params.
        assertTrue(LocationTracker.buildLocationParams(null).isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationTracker manager = LocationTracker.getInstance();
        manager.getParams().put("keepSite", Collections.singletonList("campus"));
        List<Location> told = new ArrayList<>();

        // nothing known yet: the listener waits for the device's next report, and only that one
        manager.requestLocation(app, told::add);
        // Two fixes follow one request, but the list must hold only the first, so the listener is
        // told once.
        Location first = at(0.00001, -79.9959);
        at(40.4406, -79.9959);
        assertEquals(Collections.singletonList(first), told);
        // plain decimal degrees, never the exponent form of a small number
        String lat = manager.getParams().get("lat").get(0);
        // Double.toString(0.00001) gives "1.0E-5"; the param must instead be a plain decimal that
        // parses to the same value.
        assertTrue(lat, !lat.contains("E") && Double.parseDouble(lat) == 0.00001);
        assertEquals(Collections.singletonList("campus"), manager.getParams().get("keepSite"));

        // a location already known is told at once
        manager.requestLocation(app, told::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, told.size());
        // The second listener gets the latest known fix, 40.4406, not the first.
        assertEquals(40.4406, told.get(1).getLatitude(), 0);
        assertTrue(manager.hasLocation());
    }
}
