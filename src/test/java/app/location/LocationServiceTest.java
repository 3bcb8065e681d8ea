/*
 * Runs LocationService against Robolectric's shadow location manager, whose GPS provider is
 * switched on or off to make the settings check pass or fail. Results are read through the
 * recorder callback and the service's updatesRequested and settingsCheckPending flags. Each step
 * idles the main looper so queued callbacks have run before anything is asserted.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.welbetia.ar.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The location service: fused updates start after the settings check and reach the callback; shutdown lets a later start check again. */
@RunWith(AppTestRunner.class)
public class LocationServiceTest {

    /**
     * Filled by the recorder callback: every fix passed on and the count of each settings outcome.
     */
    private final List<Location> fixes = new ArrayList<>();
    private int satisfied;
    private int settingsErrors;

    /**
     * Records what the service reports; permission denial is ignored because setUp grants both
     * location permissions.
     */
    private final LocationService.LocationCallback recorder = new LocationService.LocationCallback() {
        @Override public void onLocation(Location location) { fixes.add(location); }
        @Override public void onSettingsError(Status status) { settingsErrors++; }
        @Override public void onSettingsSatisfied() { satisfied++; }
        @Override public void onPermissionDenied() { }
    };

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        // GPS is on by default, so a settings check passes unless a test turns the provider off.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The service and its API client are static, so both are cleared before each test.
        LocationService.locationService = null;
        LocationService.apiClient = null;
    }

    /**
     * A GPS fix at the given latitude, longitude 7 and 5 m accuracy, stamped with the current
     * time.
     */
    private static Location fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(7.0);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void simulate(Location location) {
        // Idling the main looper delivers the simulated fix before the caller asserts.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStartAfterAnUnresolvedSettingsCheckAndShutdownRequestsUpdates() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off the settings check fails: one settings error and no updates requested.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocationService service = LocationService.getInstance();
        LocationService.callback = recorder;
        // buildRequest is called before each start.
        service.buildRequest();
        service.startLocationUpdates(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, settingsErrors);
        assertFalse(service.updatesRequested);

        // the user leaves instead of fixing the settings
        service.shutdown();
        // Shutdown clears the pending check and the callback, so the next start runs a check of
        // its own.
        assertFalse(service.settingsCheckPending);
        assertNull(LocationService.callback);

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationService.callback = recorder;
        service.buildRequest();
        // With GPS back on the new check passes, updates are requested and a simulated fix reaches
        // the callback.
        service.startLocationUpdates(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.updatesRequested);
        assertTrue(satisfied > 0);
        simulate(fix(46.0));
        assertEquals(1, fixes.size());
    }

    @Test
    public void repeatedStartsLeaveNoSatelliteCallbackBehindAShutdown() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS off and no callback set, so both starts end in a failed check.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocationService service = LocationService.getInstance();
        // started twice while the settings are not yet satisfied, then the screen leaves
        service.startLocationUpdates(5000);
        service.startLocationUpdates(5000);
        shadowOf(Looper.getMainLooper()).idle();
        service.shutdown();
        // no satellites in view any more: nothing of the service listens, so no check is left
        // pending that would make the next start skip its own
        shadowOf(manager).simulateGnssStatus(new GnssStatus.Builder().build());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.settingsCheckPending);
    }

    @Test
    public void realFixesAreHeldBackWhileAFakeLocationIsUsed() {
        Context context = RuntimeEnvironment.getApplication();
        // Stores a fake location in the preference file and switches it on.
        context.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).edit()
                .putString("FAKE_LOCATION", "{ lat: 500.0, long: 7.0, alt: 46.0}")
                .putBoolean("USING_FAKE_LOCATION", true).commit();
        LocationService service = LocationService.getInstance();
        LocationService.callback = recorder;
        service.onLocationChanged(fix(46.0));
        // A real fix is not passed on while the fake location is in use.
        assertTrue(fixes.isEmpty());

        context.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).edit()
                .putBoolean("USING_FAKE_LOCATION", false).commit();
        // With the flag off the same kind of fix reaches the callback.
        service.onLocationChanged(fix(46.0));
        assertEquals(1, fixes.size());
    }
}
