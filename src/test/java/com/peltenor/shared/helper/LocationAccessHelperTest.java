/*
 * Robolectric test of the LocationAccessHelper singleton against the shadow location manager. With
 * every provider off, an async request answers null once. A blocking request returns null when it
 * times out, or else the first location delivered, and a later zero-timeout call returns the last
 * location. An async listener gets one update and none after unregistering.
 */
package com.peltenor.shared.helper;

import android.content.Context;
import android.location.*;
import android.os.Looper;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLocationManager;
import static android.location.LocationManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationAccessHelperTest {
    Context c = RuntimeEnvironment.getApplication();
    ShadowLocationManager lm = shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE));
    /**
     * A singleton, so whatever it remembers, such as the last location, is shared by every test in
     * the JVM.
     */
    LocationAccessHelper h = LocationAccessHelper.getInstance();

    Location fix(double lat) {
        Location l = new Location(GPS_PROVIDER);
        l.setLatitude(lat);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test public void locations() throws Exception {
        for (String p : new String[]{GPS_PROVIDER, NETWORK_PROVIDER, PASSIVE_PROVIDER}) lm.setProviderEnabled(p, false);
        List<Location> got = new ArrayList<>();
        LocationListener l = got::add;
        h.getLocationAsync(c, l);
        assertEquals(Collections.singletonList(null), got);
        lm.setProviderEnabled(GPS_PROVIDER, true);

        ExecutorService ex = Executors.newSingleThreadExecutor();
        // The blocking call runs on the executor so the test thread stays free to feed locations
        // and advance the main looper. With no location, the 100 ms wait yields null.
        assertNull(ex.submit(() -> h.getLocationBlocking(c, 100)).get());
        Location first = fix(1);
        Future<Location> blocking = ex.submit(() -> h.getLocationBlocking(c, 5000));
        // The location is simulated again on every pass because the test can't tell when the
        // blocking call has started listening.
        while (!blocking.isDone()) {
            lm.simulateLocation(first);
            shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
            Thread.sleep(10);
        }
        assertEquals(first, blocking.get());
        // With timeout 0, the last location received is returned straight away.
        assertEquals(first, h.getLocationBlocking(c, 0));

        got.clear();
        h.getLocationAsync(c, l);
        Location second = fix(2);
        lm.simulateLocation(second);
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        assertEquals(Collections.singletonList(second), got);
        h.unregisterForLocationUpdates(l);
        lm.simulateLocation(fix(3));
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        // After unregisterForLocationUpdates, the third location no longer reaches the listener,
        // and the last location stays the second.
        assertEquals(1, got.size());
        assertEquals(second, h.getLocationBlocking(c, 0));
    }
}
