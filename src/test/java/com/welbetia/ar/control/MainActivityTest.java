package com.welbetia.ar.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welbetia.ar.AppTestRunner;
import com.welbetia.ar.R;

import app.model.geo.GeoCoordinate;
import app.peaks.FieldOfView;
import app.peaks.OfflineStorage;
import app.ui.LocationTracker;
import app.ui.SessionController;
import app.util.AppUtils;

import com.sun.net.httpserver.HttpServer;
import com.welbetia.render.PlainRendererTest;
import com.welbetia.render.RenderServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/** The AR view: peak labels from the server's bundle (job 11), the labelled render (17), label settings (15), download error and permission denied (19). */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // the panorama session is process-wide: start each test without one
        WelbeTia.settingsProvider.reset();
        WelbeTia.settingsProvider.committedPanorama = null;
        // InitActivity asks for these before it opens the AR view
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // the shadow camera keeps these parameters for camera 0; a device reports its view angles
        Camera camera = Camera.open(0);
        camera.getParameters().set("horizontal-view-angle", "60");
        camera.getParameters().set("vertical-view-angle", "45");
        camera.release();
        Location location = new Location("gps");
        location.setLatitude(46.5);
        location.setLongitude(7.5);
        location.setAltitude(2000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("welbetia.com.ar.LOCATION", new LocationTracker(location));
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void peakLabelsFromTheRenderServersBundle() throws Exception {
        File tiles = folder.newFolder();
        // the four synthetic tiles around 46.5 N 7.5 E, as the render server reads them
        for (int lat = 46; lat <= 47; lat++) {
            for (int lon = 7; lon <= 8; lon++) {
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(tiles, new GeoCoordinate(lon, lat).toString())))) {
                    zip.putNextEntry(new ZipEntry("dem1"));
                    zip.write(PlainRendererTest.dem(lon, lat));
                    zip.putNextEntry(new ZipEntry("peak"));
                    zip.write(PlainRendererTest.peaks(lon, lat));
                }
            }
        }
        HttpServer server = RenderServer.start(tiles, 0);
        System.setProperty("welbetia.render.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // debug mode also writes the labelled renders (job 17)
            WelbeTia.debugMode = true;
            // CameraPreview.surfaceChanged's part: the shadow surface holder has no surface
            WelbeTia.sensorData = FieldOfView.fromCamera(activity.cameraPreview.cameraParameters);
            WelbeTia.settingsProvider.loadPanorama(AppUtils.toOrientationMode(WelbeTia.maxRetries), false, false);
            for (int i = 0; i < 100 && activity.previewFrame.getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertEquals(SessionController.UpdateState.UPDATED, WelbeTia.settingsProvider.state);
            assertEquals(View.VISIBLE, activity.peakOverlay.getVisibility());
            assertFalse(WelbeTia.settingsProvider.getCurrentPanorama().currentSet.peaks.isEmpty());
            assertTrue(activity.skylineButton.isEnabled());

            // job 17: the labelled render, written in the background, opens in an image viewer
            File render = new File(OfflineStorage.getLabeledRendersDir(), "labeledRender1.jpg");
            for (int i = 0; i < 100 && !render.exists(); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(render.exists());
            activity.findViewById(R.id.export_btn).performClick();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("com.welbetia.ar.provider", view.getData().getAuthority());
        } finally {
            System.clearProperty("welbetia.render.server");
            WelbeTia.debugMode = false;
            server.stop(0);
        }
    }

    @Test
    public void labelSettingsAreSaved() {
        activity.findViewById(R.id.more_options_btn).performClick();
        AlertDialog dialog = activity.settingsDialog;
        dialog.findViewById(R.id.metricsOn).performClick();
        dialog.findViewById(R.id.labelBig).performClick();
        dialog.findViewById(R.id.save_btn).performClick();
        assertTrue(activity.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).getBoolean("metricsEEUUOption", false));
        assertEquals("PEAKS_LS_BIG", app.peaks.Preferences.getLabelSize(activity));
    }

    @Test
    public void downloadErrorOffersRetryAndExit() {
        MainActivity.mainHandler.sendEmptyMessage(102);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = activity.alertDialog;
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_timeout), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.positive_btn).performClick();
        assertEquals(LandingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPermissionDeniedForGoodLeadsToTheAppSettings() {
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());
    }
}
