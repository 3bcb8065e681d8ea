/*
 * Tests InitActivity's start-up by driving its dialogs, permission callbacks, settings results and
 * simulated GPS fixes on the paused main looper. setUp clears the process-wide location service
 * and gets the LocationManager and the shared preferences. The helpers answer a permission dialog,
 * simulate a fix, and wait for the start-up thread to hand over to MainActivity. That last step
 * reads the LocationTracker passed in the intent. Each test either chooses the path through stored
 * preferences before building the activity or answers the dialogs as they appear.
 */
package com.welbetia.ar.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.welbetia.ar.AppTestRunner;
import com.welbetia.ar.R;

import app.location.LocationService;
import app.ui.LocationTracker;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The AR start-up from the permissions to the AR view with a location, with the location settings resolved on the way. */
@RunWith(AppTestRunner.class)
public class InitActivityTest {

    private LocationManager manager;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // the location service is process-wide: start each test without one
        LocationService.locationService = null;
        LocationService.apiClient = null;
        manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // This is the same preference file CalibrationFragmentTest writes to. Each test here sets
        // the flags it needs before building the activity.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("preference_file_key", Context.MODE_PRIVATE);
    }

    private static AlertDialog dialog() {
        // The cast throws ClassCastException if the latest dialog is not an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** "Allow" on the shown dialog, then the user grants what the activity asked for. */
    private static void allow(InitActivity init) {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The permissions are read back from the request the activity actually made, so the helper
        // works for either round of dialogs.
        String[] asked = shadowOf(init).getLastRequestedPermission().requestedPermissions;
        shadowOf(init.getApplication()).grantPermissions(asked);
        // Robolectric does not call the result callback itself, so it is called directly. The
        // grant is also recorded in the shadow first, so later permission checks agree with it.
        // Only one GRANTED entry is passed, whatever the number of permissions asked.
        init.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // Starts recorded so far are dropped, so a later getNextStartedActivity() sees only what
        // follows.
        shadowOf(init).clearNextStartedActivities();
    }

    /** The AR view opens 500 ms after the location was found, from the start-up thread. */
    private static LocationTracker arViewLocation(InitActivity init) throws InterruptedException {
        // Moving the clock 500 ms runs the delayed hand-over. join(5000) waits for the start-up
        // thread but does not throw on timeout, so the asserts below are what catch a thread that
        // never finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        init.initThread.join(5000);
        Intent intent = shadowOf(init).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(init.isFinishing());
        // The location travels as a serializable extra under this key, so the test reads the same
        // object MainActivity would receive.
        return (LocationTracker) intent.getSerializableExtra("welbetia.com.ar.LOCATION");
    }

    private void simulateFix(float accuracy) {
        // Only accuracy varies between calls. The fix carries the current wall-clock and
        // elapsed-realtime time, and idling afterwards delivers it to the listeners on the main
        // looper.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.5);
        fix.setLongitude(7.5);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permissionsCalibrationAndAGpsFixOpenTheArView() throws InterruptedException {
        prefs.edit().putBoolean("usingGyroscope", true).commit();
        // GPS is off, so after calibration the settings check has to send the user to the location
        // settings.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        // The first permission round does not yet show calibration; the second one does.
        allow(init);
        assertEquals(View.GONE, init.calibrationLayout.getVisibility());
        allow(init);
        assertEquals(View.VISIBLE, init.calibrationLayout.getVisibility());

        // bsButton moves on from calibration to the GPS search.
        init.findViewById(R.id.bsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, init.gpsSearchLayout.getVisibility());
        // the location is off, so the settings check opens the location settings
        Intent settings = shadowOf(init).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The provider is enabled before the result is delivered, so the activity's recheck finds
        // location on.
        shadowOf(init).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        // an 80 m fix is not taken at once; after 12 s it is offered for confirmation
        simulateFix(80f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // After 12 s no activity has been started, which shows the 80 m fix alone did not open the
        // AR view.
        assertNull(shadowOf(init).getNextStartedActivity());
        LookingForGPSFragment gps = (LookingForGPSFragment) init.getSupportFragmentManager().findFragmentById(R.id.gps_fragment);
        assertEquals(View.VISIBLE, gps.confirmButton.getVisibility());
        // A 12 m fix is then taken without confirmation and opens the AR view with 46.5, 7.5.
        simulateFix(12f);
        LocationTracker tracker = arViewLocation(init);
        assertEquals(46.5f, tracker.snapshot().latitude, 1e-4f);
        assertEquals(7.5f, tracker.snapshot().longitude, 1e-4f);
    }

    @Test
    public void aFakeLocationSkipsTheGpsSearch() throws InterruptedException {
        // Both permissions are granted up front so no dialog interrupts the start-up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // as the peak-detection settings dialog stores it
        prefs.edit().putBoolean("usingGyroscope", false).putBoolean("USING_FAKE_LOCATION", true)
                .putString("FAKE_LOCATION", "{ lat: 2000.0, long: 7.5, alt: 46.5}").commit();
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        // With the gyroscope flag false the activity opens on the loading layout rather than
        // calibration.
        assertEquals(View.VISIBLE, init.loadingLayout.getVisibility());
        init.findViewById(R.id.calibrate_button).performClick();
        init.findViewById(R.id.bsButton).performClick();
        // With the stored fake location, the GPS search layout never shows; the stored position
        // goes straight to the AR view.
        assertEquals(View.GONE, init.gpsSearchLayout.getVisibility());
        LocationTracker tracker = arViewLocation(init);
        assertEquals(46.5f, tracker.snapshot().latitude, 1e-4f);
        assertEquals(2000f, tracker.snapshot().altitude, 1e-3f);
    }

    @Test
    public void aPermissionDeniedForGoodLeadsToTheAppSettingsAndBackToTheLanding() {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A CAMERA denial is reported directly through the callback. The second dialog's positive
        // button then opens this app's details page in the system settings.
        init.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(init).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", init.getPackageName(), null), settings.getData());

        // A second InitActivity is built, and the back key on its dialog cancels the start-up. It
        // leads to the landing screen and finishes the activity.
        InitActivity again = Robolectric.buildActivity(InitActivity.class).setup().get();
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(LandingActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
