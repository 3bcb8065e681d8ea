/*
 * Drives LocationTracker by calling onLocation directly and records what reaches its listener. A
 * fix that moves less than the accuracy threshold is dropped. A fix far enough away is passed on
 * once, and further fixes wait until onSettingsSatisfied re-arms the tracker. A cached fix older
 * than the current one neither replaces it nor is forwarded.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.common.api.Status;
import com.welbetia.ar.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.location.LocationService;

/** The location tracker: which fixes it passes on to the AR screen. */
@RunWith(AppTestRunner.class)
public class LocationTrackerTest {

    /**
     * Every location the tracker hands to onLocationPropagated, in arrival order.
     */
    private final List<Location> propagated = new ArrayList<>();
    private boolean denied;

    /**
     * Stamps the fix with the current wall time and elapsed realtime, so it counts as fresh unless
     * a caller moves the timestamp back.
     */
    private static Location fix(double latitude, float accuracy) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(7.0);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void passesOneMovedFixPerSettingsCheck() {
        LocationTracker tracker = new LocationTracker(fix(46.0, 10f));
        // Construction alone registers the tracker as the service's static callback, which is why
        // calling onLocation by hand plays the part of the service.
        assertSame(tracker, LocationService.callback);
        tracker.setListener(new LocationTracker.LocationTrackerListener() {
            @Override public void onLocationPropagated(Location location, boolean notify) { propagated.add(location); }
            @Override public void onStatusError(Status status) { }
            @Override public void onLocationPermissionDenied() { denied = true; }
        });

        // about 1 m away: within the 30 m minimum accuracy, so not passed on
        tracker.onLocation(fix(46.00001, 10f));
        assertEquals(0, propagated.size());
        // about 1 km away: passed on, then later fixes wait for the next settings check
        tracker.onLocation(fix(46.01, 10f));
        // Another 0.01 degrees north, but no settings check has happened since the last pass, so
        // it is held back and the snapshot stays at 46.01.
        tracker.onLocation(fix(46.02, 10f));
        assertEquals(1, propagated.size());
        assertEquals(46.01f, tracker.snapshot().latitude, 1e-4f);
        // A settings check re-arms the tracker, so the same 46.02 fix now goes through as the
        // second propagation.
        tracker.onSettingsSatisfied();
        tracker.onLocation(fix(46.02, 10f));
        assertEquals(2, propagated.size());

        tracker.onPermissionDenied();
        assertTrue(denied);
    }

    @Test
    public void aFixOlderThanTheCurrentOneIsNotTakenForANewerOne() {
        // Moves the paused clock forward so that an elapsed time three minutes in the past is
        // still positive.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        LocationTracker tracker = new LocationTracker(fix(46.0, 10f));
        tracker.setListener(new LocationTracker.LocationTrackerListener() {
            @Override public void onLocationPropagated(Location location, boolean notify) { propagated.add(location); }
            @Override public void onStatusError(Status status) { }
            @Override public void onLocationPermissionDenied() { }
        });
        // a cached fix from three minutes ago, about 1 m away and no more accurate
        Location stale = fix(46.00001, 10f);
        stale.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - Duration.ofMinutes(3).toNanos());
        tracker.onLocation(stale);
        assertEquals(0, propagated.size());
        // The snapshot keeps the original 46.0; the older nearby fix was ignored rather than taken
        // as the newest.
        assertEquals(46.0f, tracker.snapshot().latitude, 1e-6f);
    }
}
