/*
 * Tests the calibration step of InitActivity through the fragment it hosts. setUp clears the
 * process-wide location service, grants both permissions and stores the gyroscope flag, so the
 * activity opens straight onto calibration. The first test then feeds yaw, pitch and roll angles
 * directly to the fragment's onAngles and reads the progress bar after each group. Both tests end
 * by checking that the shared WelbeTia.sensorProvider was handed back unfrozen and without a
 * listener.
 */
package com.welbetia.ar.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.SensorManager;
import android.view.View;

import com.welbetia.ar.AppTestRunner;
import com.welbetia.ar.R;

import app.location.LocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The AR start-up's sensor calibration: five movements, 10 each on the bar, then the start-up goes on to the GPS search. */
@RunWith(AppTestRunner.class)
public class CalibrationFragmentTest {

    private ActivityController<InitActivity> controller;
    private InitActivity init;
    private CalibrationFragment fragment;

    @Before
    public void setUp() {
        // LocationService keeps static state that outlives a test. Clearing it makes each
        // InitActivity start without a service left by an earlier one.
        LocationService.locationService = null;
        LocationService.apiClient = null;
        // With both permissions already granted, no permission dialog appears, so the activity
        // reaches calibration during setup().
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // commit() writes synchronously, so the flag is stored before the activity reads it. With
        // the flag true, the start-up opens on the calibration layout.
        RuntimeEnvironment.getApplication().getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).edit()
                .putBoolean("usingGyroscope", true).commit();
        controller = Robolectric.buildActivity(InitActivity.class).setup();
        init = controller.get();
        // The fragment is found by its layout id, so this works only once setup() has inflated the
        // activity's layout.
        fragment = (CalibrationFragment) init.getSupportFragmentManager().findFragmentById(R.id.fg_calibration);
    }

    @Test
    public void eachMovementAddsTenAndAllFiveEndTheCalibration() {
        assertEquals(View.VISIBLE, init.calibrationLayout.getVisibility());
        // The yaw runs from -π+0.05 (about -3.09) in steps of 0.2. The 0.05 offset keeps every
        // sample off a step boundary, so nine samples reach about -1.49 rad.
        for (int sector = 0; sector < 9; sector++) {
            fragment.onAngles((float) (-Math.PI + 0.05 + sector * 0.2), 0f, 0f);
        }
        assertEquals(0, fragment.progressBar.getProgress());
        // A tenth sample, at -π+1.85 (about -1.29), completes the yaw movement and the bar gains
        // its first 10.
        fragment.onAngles((float) (-Math.PI + 0.05 + 9 * 0.2), 0f, 0f);
        assertEquals(10, fragment.progressBar.getProgress());
        // Pitch at -0.6 and then +0.6, and roll at -1, each add one movement, so the bar reads 10
        // + 3 × 10 = 40.
        fragment.onAngles(0f, -0.6f, 0f);
        fragment.onAngles(0f, 0.6f, 0f);
        fragment.onAngles(0f, 0f, -1f);
        assertEquals(40, fragment.progressBar.getProgress());
        assertEquals(View.VISIBLE, init.calibrationLayout.getVisibility());
        // The fifth movement brings the bar to 50, which ends calibration. The activity then swaps
        // the calibration layout for the GPS search layout.
        fragment.onAngles(0f, 0f, 1f);
        assertEquals(50, fragment.progressBar.getProgress());
        assertEquals(View.GONE, init.calibrationLayout.getVisibility());
        assertEquals(View.VISIBLE, init.gpsSearchLayout.getVisibility());
        assertNull(WelbeTia.sensorProvider.angleListener);
        assertFalse(WelbeTia.sensorProvider.frozen);
    }

    @Test
    public void leavingBeforeTheEndStopsTheSensors() {
        SensorManager sensors = (SensorManager) init.getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(sensors).hasListener(WelbeTia.sensorProvider));
        // The activity is torn down before any movement is done. Its lifecycle must still detach
        // the fragment's listener and unregister the provider from the SensorManager.
        controller.pause().stop().destroy();
        assertNull(WelbeTia.sensorProvider.angleListener);
        assertFalse(shadowOf(sensors).hasListener(WelbeTia.sensorProvider));
        assertFalse(WelbeTia.sensorProvider.frozen);
    }
}
