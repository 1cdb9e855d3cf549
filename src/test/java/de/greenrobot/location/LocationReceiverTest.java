/*
 * Robolectric tests for LocationReceiver, fed with fixes through ShadowLocationManager. The
 * listener added in setUp records each fix as its accuracy plus whether the receiver judged it
 * good. It records each stop along with whether it came on the main thread. Tests cover stopping
 * at the first good fix, a listener that removes itself during a callback, stopping at the timeout
 * and failing to start with no enabled provider.
 */
package de.greenrobot.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** LocationReceiver on the device's LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class LocationReceiverTest {
    private LocationManager manager;
    private ShadowLocationManager locationManager;
    private LocationReceiver receiver;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager = shadowOf(manager);
        receiver = new LocationReceiver(context);
        receiver.addListener(new LocationReceiver.Listener() {
            public void onLocation(Location location, boolean isGoodLocation) {
                heard.add(location.getAccuracy() + (isGoodLocation ? " good" : " rough"));
            }

            public void onStop() {
                heard.add(Looper.myLooper() == Looper.getMainLooper() ? "stop" : "stop off the main thread");
            }
        });
    }

    /** A fix a second after the last and 100 m off it, so that the manager hands it on. */
    private void simulate(float accuracy, long ageMillis) {
        // Each fix is a second later and 0.001 degrees of latitude farther per earlier event,
        // about 111 m, so it differs from the last in time and place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(heard.size() / 1000.0);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setAccuracy(accuracy);
        // The fix time lies ageMillis in the past, so tests can set how old a fix looks.
        location.setTime(System.currentTimeMillis() - ageMillis);
        locationManager.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stopsAtFirstGoodFixAndKeepsTheBest() throws Exception {
        receiver.start();
        assertTrue(receiver.isRunning());
        for (float accuracy : new float[] {500, 100, 300}) {
            // Only the 100 m fix is two minutes old. None of the three counts as good, so the
            // receiver keeps running, yet the 100 m fix becomes the best.
            simulate(accuracy, accuracy == 100 ? 120000 : 0);
        }
        assertTrue(receiver.isRunning());
        assertEquals(100, receiver.getBestLocation().getAccuracy(), 0);
        // A 150 m fix 30 s old counts as good, so the receiver stops and a stop callback follows
        // on the main thread. The best location stays the older, more accurate 100 m fix.
        simulate(150, 30000);
        assertFalse(receiver.isRunning());
        assertEquals(List.of("500.0 rough", "100.0 rough", "300.0 rough", "150.0 good", "stop"), heard);
        assertEquals(100, receiver.getBestLocation().getAccuracy(), 0);
    }

    @Test
    public void listenerMayRemoveItselfWhenTold() throws Exception {
        receiver.addListener(new LocationReceiver.Listener() {
            public void onLocation(Location location, boolean isGoodLocation) {
                // Removing itself from inside onLocation must not disturb delivery to the
                // recording listener, as the heard list shows.
                receiver.removeListener(this);
            }

            public void onStop() {
            }
        });
        receiver.start();
        simulate(500, 0);
        simulate(150, 0);
        assertEquals(List.of("500.0 rough", "150.0 good", "stop"), heard);
    }

    @Test
    public void stopsAtTimeout() throws Exception {
        receiver.setTimeout(50);
        receiver.start();
        // Polls at most 100 times, sleeping 20 ms of real time and draining the main looper each
        // round, until the receiver stops. No fix arrives, so only the stop is expected.
        for (int i = 0; i < 100 && receiver.isRunning(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(receiver.isRunning());
        assertEquals(List.of("stop"), heard);
    }

    @Test
    public void noProviderThrows() {
        // Disables every enabled provider so that start has none to use and must throw, leaving
        // the receiver not running.
        for (String provider : manager.getProviders(true)) {
            locationManager.setProviderEnabled(provider, false);
        }
        try {
            receiver.start();
            fail();
        } catch (LocationReceiverException expected) {
        }
        assertFalse(receiver.isRunning());
    }
}
