/*
 * Exercises MainActivity, the AR view, under Robolectric. The setup uses a shadow back camera
 * reporting 60 by 45 degree view angles, granted location and camera permissions, and a fix at
 * 46.5 N 7.5 E handed in through a parcelled intent. Peak data comes from a RenderServer running
 * on synthetic tiles in a temporary folder, reached through a system property. The shared session
 * in WelbeTia.sessionController loads from it, and because loading, frame matching and saving run
 * on background threads, tests poll with real sleeps while advancing the main looper. Process-wide
 * WelbeTia settings are put back after each test so one test's choices do not leak into the next.
 */
package com.welbetia.ar.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welbetia.ar.AppTestRunner;
import com.welbetia.ar.R;

import app.model.geo.PanoramaLoaderTest;
import app.camera.SequenceRecorder;
import app.capture.Peak;
import app.capture.Skyline;
import app.capture.SearchConfig;
import app.location.LocationService;
import app.peaks.FieldOfView;
import app.peaks.OfflineStorage;
import app.peaks.StorageUtils;
import app.ui.AcquisitionStateHolder;
import app.ui.LocationTracker;
import app.ui.SessionController;
import app.util.AppUtils;

import com.sun.net.httpserver.HttpServer;
import com.welbetia.render.RenderServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/**
 * The AR view: peak labels from the server's bundle, more peaks, the debug views and the labelled render, compass and
 * sensor-only modes, label settings, debug settings, a recorded sequence, download error and permission denied.
 */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

    /**
     * Holds the synthetic terrain tiles; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    /**
     * Set only by tests that load peaks; tearDown stops the server only when one was started.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // the panorama session is process-wide: start each test without one
        WelbeTia.sessionController.reset();
        // The committed panorama is cleared as well, so no earlier panorama is in place when the
        // activity starts.
        WelbeTia.sessionController.committedPanorama = null;
        // InitActivity asks for these before it opens the AR view
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // Camera 0 is registered as back-facing with a 90-degree sensor orientation, so the
        // preview has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // the shadow camera keeps these parameters for camera 0; a device reports its view angles
        Camera camera = Camera.open(0);
        // The angles are set before the activity opens camera 0, so its preview parameters carry
        // them.
        camera.getParameters().set("horizontal-view-angle", "60");
        camera.getParameters().set("vertical-view-angle", "45");
        camera.release();
        Location location = new Location("gps");
        location.setLatitude(46.5);
        location.setLongitude(7.5);
        location.setAltitude(2000);
        // as InitActivity hands it on: Android gives the AR view a copy of the tracker
        Parcel parcel = Parcel.obtain();
        // Writing the intent to a parcel and reading it back sends the LocationTracker extra
        // through its Parcelable code, instead of handing over the same object.
        new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("welbetia.com.ar.LOCATION", new LocationTracker(location)).writeToParcel(parcel, 0);
        // Rewinds to the start before reading; without it createFromParcel would read from the end
        // of the data.
        parcel.setDataPosition(0);
        activity = Robolectric.buildActivity(MainActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
        // CameraPreview.surfaceChanged's part: the shadow surface holder has no surface
        WelbeTia.fieldOfView = FieldOfView.fromCamera(activity.cameraPreview.cameraParameters);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // The property is cleared before the server stops, so a later test cannot reach a
            // closed port through it.
            System.clearProperty("welbetia.render.server");
            server.stop(0);
        }
        // the debug settings are process-wide
        WelbeTia.searchModeCode = 3;
        WelbeTia.maxVisiblePeaks = 2;
        WelbeTia.viewRange = 7.5F;
        WelbeTia.debugMode = false;
        WelbeTia.rangeStep = 5;
    }

    /** Runs the main looper until the session built by a (re)load is there, and gives its mode. */
    private SearchConfig.Mode reloadedMode() throws InterruptedException {
        // At most 100 rounds of 100 ms, about 10 s, and each round lets posted main-thread work
        // run.
        for (int i = 0; i < 100 && WelbeTia.sessionController.getCurrentPanorama() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return WelbeTia.sessionController.getCurrentPanorama().getConfig().getMode();
    }

    /** The render server on the four synthetic tiles around 46.5 N 7.5 E; the session loads from it until the labels show. */
    private void loadPeaksFromTheRenderServer() throws Exception {
        File tiles = folder.newFolder();
        // a second summit on the ridge, 4 degrees from A: within the 7.5 degree range, so the two go to different groups
        PanoramaLoaderTest.writeTerrain(tiles, (lon, lat) -> new String(PanoramaLoaderTest.peaks(lon, lat), StandardCharsets.UTF_8)
                .replace("{\"id\":\"A\"", "{\"id\":\"D\",\"name\":\"Shoulder\",\"latitude\":46.6,\"longitude\":7.51,\"height\":1000}\n{\"id\":\"A\"")
                .getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        server = RenderServer.start(tiles, 0);
        System.setProperty("welbetia.render.server", "http://127.0.0.1:" + server.getAddress().getPort());
        // Loads in the mode given by the current searchModeCode, with both flags false.
        WelbeTia.sessionController.loadPanorama(AppUtils.toOrientationMode(WelbeTia.searchModeCode), false, false);
        // Waits up to about 10 s for the peak overlay to show, which marks a finished load.
        for (int i = 0; i < 100 && activity.peakOverlay.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void peakLabelsFromTheRenderServersBundle() throws Exception {
        // debug mode also writes the labelled renders
        WelbeTia.debugMode = true;
        // two moves while there is no session yet: the AR view's tracker takes both, and the load uses the last
        for (double latitude : new double[]{46.5005, 46.501}) {
            // Fixes are fed straight to the location service, as GPS updates would be.
            Location fix = new Location("gps");
            fix.setLatitude(latitude);
            fix.setLongitude(7.5);
            LocationService.getInstance().onLocationChanged(fix);
        }
        loadPeaksFromTheRenderServer();
        // The session used the second fix, 46.501, to within 1e-5 degrees.
        assertEquals(46.501f, WelbeTia.sessionController.getCurrentPanorama().currentSet.location.latitude, 1e-5f);
        assertEquals(SessionController.UpdateState.UPDATED, WelbeTia.sessionController.state);
        assertEquals(View.VISIBLE, activity.peakOverlay.getVisibility());
        assertFalse(WelbeTia.sessionController.getCurrentPanorama().currentSet.peaks.isEmpty());
        assertTrue(activity.skylineButton.isEnabled());

        // the labelled render, written in the background, opens in an image viewer
        File render = new File(OfflineStorage.getLabeledRendersDir(), "labeledRender1.jpg");
        for (int i = 0; i < 100 && !render.exists(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(render.exists());
        // Export hands the render to a viewer through a content URI from the app's file provider
        // authority.
        activity.findViewById(R.id.export_btn).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.welbetia.ar.provider", view.getData().getAuthority());
        // a save with content, as for a place without peaks, also writes the bundle's JSON beside the renders
        File json = new File(OfflineStorage.getLabeledRendersDir(), "labeledRender.json");
        // Cleared first, so the wait below ends only on this save.
        MainActivity.locationPolicy.imagesSaved = false;
        // Passing true asks for the save with content.
        MainActivity.runSaveTask(activity, true);
        for (int i = 0; i < 100 && !MainActivity.locationPolicy.imagesSaved; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(new JSONObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)).has("peaks"));

        // "more peaks" highlights the next group, and only its option button is enabled
        Skyline skyline = WelbeTia.sessionController.getCurrentPanorama().currentSet;
        // Needs D and A in separate groups, which the terrain set-up arranges.
        assertTrue(skyline.groups.size() > 1);
        assertTrue(activity.optionButtonOne.isEnabled());
        // Moves to group index 1; its first peak becomes highlighted and the option buttons follow
        // the current group.
        activity.findViewById(R.id.button_more_peaks).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, skyline.currentGroupIndex);
        assertTrue(skyline.groups.get(1).get(0).highlighted);
        assertFalse(activity.optionButtonOne.isEnabled());
        assertTrue(activity.optionButtonTwo.isEnabled());

        // the skyline and alignment views show and refresh every 500 ms until pressed again
        activity.skylineButton.performClick();
        activity.alignmentButton.performClick();
        // camera frames are matched in the background; the skyline view then shows the matcher's output
        byte[] frame = new byte[WelbeTia.cameraView.width * WelbeTia.cameraView.height * 3 / 2];
        // The skyline view holds a 1-pixel-wide bitmap until matcher output arrives. Up to 50
        // frames are fed, each followed by 200 ms of real time for the background match and 500 ms
        // of looper time for the refresh.
        for (int i = 0; i < 50 && ((BitmapDrawable) activity.skylineView.getDrawable()).getBitmap().getWidth() == 1; i++) {
            shadowOf(activity.cameraPreview.camera).invokePreviewCallback(frame);
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // Once matched, the shown bitmap is as wide as the panorama's output image.
        assertEquals(WelbeTia.sessionController.getCurrentPanorama().getOutputImage().cols(),
                ((BitmapDrawable) activity.skylineView.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, activity.skylineView.getVisibility());
        assertEquals(View.VISIBLE, activity.alignmentView.getVisibility());
        // While the views are visible, the main handler keeps both refresh messages queued.
        assertTrue(MainActivity.mainHandler.hasMessages(300) && MainActivity.mainHandler.hasMessages(301));
        activity.skylineButton.performClick();
        activity.alignmentButton.performClick();
        assertEquals(View.GONE, activity.skylineView.getVisibility());
        assertEquals(View.GONE, activity.alignmentView.getVisibility());
        // Turning the views off also removes their pending refreshes.
        assertFalse(MainActivity.mainHandler.hasMessages(300) || MainActivity.mainHandler.hasMessages(301));
    }

    @Test
    public void aScreenAskingMoreThanTheWidestPreviewGetsTheWidest() throws Exception {
        // a 7 inch screen asks for 700 px; the camera's preview sizes end at 640
        WelbeTia.screenDiagonalInches = 7.0;
        // Runs on a daemon thread joined for at most 10 s, so a choice that never returns fails
        // the assertion below instead of hanging the run.
        Thread choice = new Thread(() -> activity.cameraPreview.configurePreviewSize(WelbeTia.overlayView));
        choice.setDaemon(true);
        choice.start();
        choice.join(10000);
        assertFalse(choice.isAlive());
        // The widest available size, 640, is taken.
        assertEquals(640, WelbeTia.cameraView.width);
    }

    @Test
    public void compassButtonsSwitchBetweenImageMatchingAndSensorOnly() throws Exception {
        // the visible compass button turns to sensor-only matching and reloads the session in that mode
        activity.findViewById(R.id.button_compass).performClick();
        assertEquals(View.VISIBLE, activity.magicCompassButton.getVisibility());
        assertEquals(View.INVISIBLE, activity.compassButton.getVisibility());
        // reloadedMode waits for the reload the button started, then reads its mode.
        assertEquals(SearchConfig.Mode.SENSOR, reloadedMode());
        // The mode radio button in the config dialog follows the compass button.
        assertTrue(((RadioButton) activity.configDialog.findViewById(R.id.radio_mode_sensor)).isChecked());
        // and the sensor button back to image matching
        activity.findViewById(R.id.button_magic_compass).performClick();
        assertEquals(View.VISIBLE, activity.compassButton.getVisibility());
        assertEquals(SearchConfig.Mode.GLOBAL_FOLLOWING, reloadedMode());
        // Returning to image matching restores code 3.
        assertEquals(3, WelbeTia.searchModeCode);
    }

    @Test
    public void debugSettingsAreAppliedOnOk() throws Exception {
        activity.findViewById(R.id.button_settings).performClick();
        android.app.Dialog dialog = activity.configDialog;
        assertTrue(dialog.isShowing());
        ((SeekBar) dialog.findViewById(R.id.range_slider)).setProgress(20);
        ((SeekBar) dialog.findViewById(R.id.max_peaks_slider)).setProgress(5);
        // Local mode, debug on and the 90s step locator are picked here, but take effect only when
        // OK is pressed.
        dialog.findViewById(R.id.radio_mode_local).performClick();
        dialog.findViewById(R.id.debug_mode_on).performClick();
        dialog.findViewById(R.id.step_locator_90s).performClick();
        dialog.findViewById(R.id.more_options_ok_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(10f, WelbeTia.viewRange, 0);
        assertEquals(5, WelbeTia.maxVisiblePeaks);
        assertEquals(10, WelbeTia.rangeStep);
        // With debug on, the capture control is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.capture_control).getVisibility());
        // The new mode reaches the session through a reload.
        assertEquals(SearchConfig.Mode.LOCAL, reloadedMode());
    }

    @Test
    public void aRecordedSequenceGivesJpegsAndItsImageDetailsJson() throws Exception {
        WelbeTia.debugMode = true;
        loadPeaksFromTheRenderServer();
        // Recording needs a loaded session; after the load the acquisition state is READY.
        assertEquals(AcquisitionStateHolder.AcquisitionState.READY, WelbeTia.acquisitionStateHolder.state);
        View record = activity.findViewById(R.id.capture_control);
        record.performClick();
        // One second of looper time lets the start switch the state to RECORDING.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AcquisitionStateHolder.AcquisitionState.RECORDING, WelbeTia.acquisitionStateHolder.state);
        // The session directory and name are read only after recording has begun.
        File dir = SequenceRecorder.INSTANCE.sessionDir;
        String name = SequenceRecorder.INSTANCE.sessionName;
        // three preview frames from the camera
        byte[] frame = new byte[WelbeTia.cameraView.width * WelbeTia.cameraView.height * 3 / 2];
        for (int i = 0; i < 3; i++) {
            // Three frames give images numbered 1 to 3.
            shadowOf(activity.cameraPreview.camera).invokePreviewCallback(frame);
        }
        // Waits up to about 5 s for the third JPEG, since frames are saved in the background.
        for (int i = 0; i < 50 && !new File(dir, name + "_3.jpg").exists(); i++) {
            Thread.sleep(100);
        }
        // the second press stops it; the metadata is written 2.5 s after the last frame
        record.performClick();
        // Waits up to about 10 s; 100 ms looper steps let the 2.5 s delay before the metadata run
        // out.
        for (int i = 0; i < 100 && WelbeTia.acquisitionStateHolder.state != AcquisitionStateHolder.AcquisitionState.READY; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The session folder is named after the session and sits in "Sequences" under the app's
        // external directory.
        assertEquals(new File(new File(StorageUtils.getWelbeTiaExternalDir(), "Sequences"), name), dir);
        JSONObject details = new JSONObject(new String(Files.readAllBytes(new File(dir, name + "_ImageDetails.json").toPath()), StandardCharsets.UTF_8));
        // One entry per recorded frame.
        assertEquals(3, details.getJSONArray("images").length());
        for (int i = 1; i <= 3; i++) {
            assertTrue(new File(dir, name + "_" + i + ".jpg").exists());
        }
        // The shutter button is enabled again once the state is back to READY.
        assertTrue(activity.shutterButton.isEnabled());
    }

    /** Opens the label settings, picks the given options and saves. */
    private void saveLabelSettings(int... options) {
        // Opens the label settings dialog; its save button applies and stores the picked options.
        activity.findViewById(R.id.more_options_btn).performClick();
        for (int option : options) {
            activity.settingsDialog.findViewById(option).performClick();
        }
        activity.settingsDialog.findViewById(R.id.save_btn).performClick();
    }

    @Test
    public void labelSettingsChangeThePeakLabelsAndSurviveARestart() throws Exception {
        loadPeaksFromTheRenderServer();
        // The first peak of the loaded set, used to read formatted labels.
        Peak peak = WelbeTia.sessionController.getCurrentPanorama().currentSet.peaks.get(0);
        // With metrics off and distance off, the label is expected to end with " m)".
        saveLabelSettings(R.id.metricsOff, R.id.distanceOff);
        assertTrue(WelbeTia.labelFormat.formatLabel(peak).endsWith(" m)"));
        // With distance on and big labels, the label ends with " km)".
        saveLabelSettings(R.id.distanceOn, R.id.labelBig);
        assertTrue(WelbeTia.labelFormat.formatLabel(peak).endsWith(" km)"));
        // a restart reads the saved choice again
        activity.getApplication().onCreate();
        assertTrue(WelbeTia.labelFormat.formatLabel(peak).endsWith(" km)"));
        // The saved label size is read back as this value.
        assertEquals("PEAKS_LS_BIG", app.peaks.Preferences.getLabelSize(activity));
    }

    @Test
    public void downloadErrorOffersRetryAndExit() {
        // Message 102 is the download error, which the handler turns into the timeout dialog.
        MainActivity.mainHandler.sendEmptyMessage(102);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = activity.alertDialog;
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_timeout), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // The positive button goes back to the landing screen and finishes the AR view.
        dialog.findViewById(R.id.positive_btn).performClick();
        assertEquals(LandingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void oneBackKeyPressOpensTheLandingScreenOnce() {
        // One key press: down, then up.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(LandingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second read finds no further start, so the press opened the landing screen only once.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aPermissionDeniedForGoodLeadsToTheAppSettings() {
        // Request code 1 with the storage permission denied.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's positive button leads to the app's details page in the system settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names this package.
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());
    }
}
