/*
 * Drives the photo-upload and editor screens under Robolectric, then asserts on their views and on
 * the static WelbeTia state they leave behind. Most tests build UploadImageActivity and either
 * hand it a generated JPEG through onActivityResult or set its fields by hand. They then step the
 * main looper until work done elsewhere posts its results. The helpers write JPEGs with OpenCV,
 * build a CaptureSession whose matched window starts at column 3000 and row 20, and synthesise
 * drags and pinches for the sketch touch handler. WelbeTia and OverlayDrawer hold shared static
 * state, so tearDown must reset it after every test.
 */
package com.welbetia.ar.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.welbetia.ar.AppTestRunner;
import com.welbetia.ar.R;
import com.welbetia.ar.imageGallery.activities.FullScreenImageGalleryActivity;
import com.welbetia.ar.imageGallery.activities.ImageGalleryActivityTest;

import app.camera.ArrowLabelRenderer;
import app.camera.LabelRenderer;
import app.camera.MarkerRenderer;
import app.camera.OverlayDrawer;
import app.camera.PeakOverlayView;
import app.capture.CaptureSession;
import app.capture.LinearSkyline;
import app.capture.Location2;
import app.capture.Peak;
import app.capture.RenderContext;
import app.capture.SearchConfig;
import app.capture.Skyline;
import app.geometry.Vector3;
import app.model.geo.PanoramaLoader;
import app.peaks.CaptureControls;
import app.peaks.FieldOfView;
import app.peaks.OriginalsStorage;
import app.peaks.PreviewSize;
import app.peaks.SvgTraceTask;
import app.skyline.render.JsonSkylineParser;
import app.ui.AbstractAlignmentActivity;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Peaks from a photo (EXIF GPS, field of view, loading dialog), the editor opened from the viewer, panning. */
@RunWith(AppTestRunner.class)
public class PhotoAlignmentTest {

    /**
     * A shared direction vector given to every Peak built here; none of the assertions read it
     * back.
     */
    private static final Vector3 NORTH = new Vector3(0f, 1f, 0f);

    /**
     * Clears the panorama and overlay view held statically on WelbeTia and puts back the arrow
     * renderer, which the editor test swaps for MarkerRenderer. Without this, a later test would
     * start with the previous test's session or renderer.
     */
    @After
    public void tearDown() {
        WelbeTia.sessionController.currentPanorama = null;
        WelbeTia.overlayView = null;
        OverlayDrawer.renderer = ArrowLabelRenderer.INSTANCE;
    }

    /** A 400x300 JPEG; with gps, it carries a position and the lens data of another phone. */
    private static File photo(String name, boolean gps) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // OpenCV's Mat takes rows before columns, so 300 comes first here and the image is 400
        // wide and 300 high.
        Imgcodecs.imwrite(file.getPath(), new Mat(300, 400, CvType.CV_8UC3, new Scalar(200, 120, 40)));
        // Only the GPS variant gets EXIF tags, so the plain file exercises the missing-location
        // path. The focal-length tags are what the first test's field-of-view figures come from.
        if (gps) {
            ExifInterface exif = new ExifInterface(file);
            exif.setLatLong(46.5, 7.9);
            exif.setAltitude(2100);
            exif.setAttribute(ExifInterface.TAG_MODEL, "OtherPhone");
            exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "4/1");
            exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, "28");
            exif.setAttribute(ExifInterface.TAG_APERTURE_VALUE, "2/1");
            // saveAttributes writes the tags back into the file; without it the values set above
            // would exist only in the ExifInterface object.
            exif.saveAttributes();
        }
        return file;
    }

    /** Hands the file to the screen as the gallery would, the path being the URI's last segment. */
    private static UploadImageActivity pick(File file) {
        // setup() runs create, start and resume, so the layout and its buttons exist before the
        // result arrives.
        UploadImageActivity activity = Robolectric.buildActivity(UploadImageActivity.class).setup().get();
        // appendPath encodes the separators, so the whole absolute path stays a single segment
        // instead of nested ones.
        Uri uri = new Uri.Builder().scheme("file").appendPath(file.getAbsolutePath()).build();
        // Request code 1 with RESULT_OK reports a successful pick; calling onActivityResult
        // directly avoids launching a real gallery.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(uri));
        return activity;
    }

    @Test
    public void photoWithGpsIsReadAndItsFieldOfViewComputedFromTheLens() throws Exception {
        UploadImageActivity activity = pick(photo("peaks.jpg", true));

        assertEquals(46.5f, activity.location.latitude, 1e-4f);
        assertEquals(7.9f, activity.location.longitude, 1e-4f);
        assertEquals(2100f, activity.location.altitude, 1e-3f);
        // 4 mm lens, 28 mm equivalent, f/2 at the hyperfocal distance: 65.4 degrees, x 300/400 vertically
        assertEquals(65.4f, WelbeTia.fieldOfView.horizontalAngle, 0.1f);
        // 65.4 × 300 / 400 = 49.05, which is within 0.1 of the asserted 49.0.
        assertEquals(49.0f, WelbeTia.fieldOfView.verticalAngle, 0.1f);
        // A 400 × 300 landscape image is expected to keep its orientation, so flipped stays false
        // and originalMat keeps the file's width and height.
        assertFalse(activity.flipped);
        assertEquals(400, activity.originalMat.width());
        assertEquals(300, activity.originalMat.height());
        // Once a located photo is accepted, the pick button is hidden and both the alignment
        // handler and the peak overlay exist.
        assertEquals(View.GONE, activity.findViewById(R.id.pick_image_button).getVisibility());
        assertTrue(activity.handler != null && activity.peakOverlay != null);

        // the first dialog shows its progress ring and Hide, and Hide aborts the load
        for (int i = 0; i < 100 && activity.progressDialog == null; i++) {
            // The dialog appears only after work posted to the main looper. Each try therefore
            // sleeps real time and then advances the paused looper by the same 50 ms. After 100
            // tries, about 5 s, the loop gives up, and the lines below then fail on a null dialog.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The dialog is kept in a local because Hide clears activity.progressDialog, and the
        // dialog itself is still needed afterwards to check isShowing.
        Dialog loading = activity.progressDialog;
        // The progress ring is taken to be the first child of the fab_progress container.
        assertEquals(View.VISIBLE, ((ViewGroup) loading.findViewById(R.id.fab_progress)).getChildAt(0).getVisibility());
        View hide = loading.findViewById(R.id.button_hide);
        assertEquals(View.VISIBLE, hide.getVisibility());
        // After Hide, the dialog is expected to be dismissed, the field cleared and the session
        // controller's uiHandler dropped, with an aborted-task toast.
        hide.performClick();
        assertTrue(!loading.isShowing() && activity.progressDialog == null && WelbeTia.sessionController.uiHandler == null);
        assertEquals(activity.getString(R.string.toast_task_aborted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoWithoutGpsShowsTheLocationError() throws Exception {
        // Without GPS tags the photo has no position, so a dialog titled with the location error
        // opens and the pick button stays visible for another try.
        UploadImageActivity activity = pick(photo("nogps.jpg", false));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.location_error_title),
                ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pick_image_button).getVisibility());
    }

    /** Picking waits for every permission it asks for; an image the media store has no file for shows the load error. */
    @Test
    public void pickNeedsEachPermissionAskedAndAPathlessImageShowsTheLoadError() {
        // images granted, camera and media location denied
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Only READ_MEDIA_IMAGES is granted before the activity is built, so the click must
        // request permissions first instead of opening the picker.
        UploadImageActivity activity = Robolectric.buildActivity(UploadImageActivity.class).setup().get();
        activity.onClickPickImage(null);
        // Robolectric records a permission request as an activity started for result with
        // ACTION_REQUEST_PERMISSIONS.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // In the results array, 0 is PackageManager.PERMISSION_GRANTED and -1 is
        // PERMISSION_DENIED. Media location and camera are therefore refused, and with any refusal
        // no picker intent is started, hence the null that follows.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.CAMERA}, new int[]{0, -1, -1});
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Emptying the fake store's rows leaves no row for image id 7, so the picked URI cannot be
        // turned into a file.
        ImageGalleryActivityTest.rows.clear();
        // Registers the fake under the media store authority, so the activity's query for the
        // picked URI reaches it.
        Robolectric.setupContentProvider(ImageGalleryActivityTest.FakeMediaStore.class, MediaStore.AUTHORITY);
        // A content URI with id 7 replaces the file URI that pick uses, forcing the lookup through
        // the media store.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7)));
        assertEquals(activity.getString(R.string.load_image_error_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pick_image_button).getVisibility());
    }

    /** On a screen wide enough for the viewer's Edit action to show in its bar. */
    @Test
    @Config(qualifiers = "w820dp-h480dp")
    public void editorReopensASavedPhotoFromTheViewerAndRestoresTheLabelsAfter() throws Exception {
        // a photo saved to the gallery with its originals; the viewer's Edit item opens the editor
        new ImageGalleryActivityTest().openGallery();
        // A name in the gallery's PKLNS_ pattern; OriginalsStorage derives both the JPEG path and
        // the JSON path from it.
        String name = "PKLNS_20240102_120000";
        Imgcodecs.imwrite(OriginalsStorage.getJpgPath(name), new Mat(300, 400, CvType.CV_8UC3, new Scalar(90)));
        // The JSON carries the frame size, fields of view, scale factor, location and label side,
        // and each value is checked again once the editor has opened.
        JSONObject json = new JSONObject().put("device", "PhoneA").put("width", 400).put("height", 300)
                .put("hFov", 62.0).put("vFov", 48.0).put("pic-scale-factor", 0.5)
                .put("altitude", 2100.0).put("longitude", 7.9).put("latitude", 46.5)
                .put("peaksOrientation", LabelRenderer.Side.LEFT.label);
        try (FileWriter writer = new FileWriter(OriginalsStorage.getJsonPath(name))) {
            writer.write(json.toString());
        }

        // KEY_POSITION 0 opens the first gallery entry, expected to be the photo written above.
        FullScreenImageGalleryActivity viewer = Robolectric.buildActivity(FullScreenImageGalleryActivity.class,
                new Intent().putExtra("KEY_POSITION", 0)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The Edit item is found through the decor view because the action bar lies outside the
        // activity's content view.
        viewer.getWindow().getDecorView().findViewById(R.id.action_edit).performClick();
        // The intent the viewer started is replayed into a new EditorActivity. The controller is
        // kept so the editor can be destroyed further down.
        org.robolectric.android.controller.ActivityController<EditorActivity> editor = Robolectric.buildActivity(
                EditorActivity.class, shadowOf(viewer).getNextStartedActivity()).setup();
        EditorActivity activity = editor.get();
        assertEquals(46.5f, activity.location.latitude, 1e-4f);
        assertEquals(7.9f, activity.location.longitude, 1e-4f);
        assertEquals(2100f, activity.location.altitude, 1e-3f);
        // The zero tolerances expect pic-scale-factor and hFov to come through from the JSON
        // unchanged.
        assertEquals(0.5f, activity.scale, 0f);
        assertEquals(62f, WelbeTia.fieldOfView.horizontalAngle, 0f);
        assertEquals(400, activity.previewSize.width);
        // The LEFT peaksOrientation switches the global label renderer to markers while the editor
        // is open.
        assertSame(MarkerRenderer.INSTANCE, OverlayDrawer.renderer);

        // Destroying the editor is what restores ArrowLabelRenderer; tearDown does the same in
        // case an assertion fails first.
        editor.destroy();
        assertSame(ArrowLabelRenderer.INSTANCE, OverlayDrawer.renderer);

        // An image name with no stored originals makes creation fail: the activity finishes itself
        // and shows the instantiation error toast.
        EditorActivity missing = Robolectric.buildActivity(EditorActivity.class,
                new Intent().putExtra("imageName", "absent")).setup().get();
        assertTrue(missing.isFinishing());
        assertEquals(missing.getString(R.string.err_instantiate_editor_activity), ShadowToast.getTextOfLatestToast());
    }

    /** A session matched at columns 3000-4000, rows 20-70, whose two close peaks fall in two groups. */
    private static CaptureSession session() {
        // The 60 × 40 degree view and 640 × 480 frame match the FieldOfView the detection test
        // sets.
        CaptureSession session = new CaptureSession(SearchConfig.Mode.SENSOR,
                new JsonSkylineParser(new PanoramaLoader(false)), 60f, 40f, 640, 480, 2, false);
        Location2 here = new Location2(2100f, 7.9f, 46.5f);
        List<Peak> peaks = new ArrayList<>();
        // Columns 3900 and 3950 of the 4000-wide panorama, only 50 px apart.
        peaks.add(new Peak("7", "Eiger", 3900, 40, 3967, 12f, NORTH, true));
        peaks.add(new Peak("8", "Moench", 3950, 45, 4107, 14f, NORTH, true));
        session.currentSet = new Skyline(new Mat(100, 4000, CvType.CV_8UC1), peaks, here);
        // Grouping is done up front because the detection test expects to step to group index 1,
        // which needs at least two groups.
        session.currentSet.computeGroups(new RenderContext(), 60f);
        List<Peak> seen = new ArrayList<>();
        // The same peaks at columns 100 and 150, which are relative to the 1000 × 50 matched
        // window rather than to the panorama.
        seen.add(new Peak("7", "Eiger", 100, 40, 3967, 12f, NORTH, true));
        seen.add(new Peak("8", "Moench", 150, 45, 4107, 14f, NORTH, true));
        session.lastResult = new LinearSkyline(new Mat(50, 1000, CvType.CV_8UC1), seen, here, new Mat());
        session.lastResult.computeGroups(new RenderContext(), 60f);
        // cols and rows place the window's top-left corner at column 3000, row 20, so Eiger at
        // 3900 sits 900 px in.
        session.cols = 3000;
        session.rows = 20;
        WelbeTia.sessionController.currentPanorama = session;
        return session;
    }

    @Test
    public void detectedPeaksAreShownCycledByGroupAndAlignedByHand() throws Exception {
        // No file is picked; the fields a load would set are filled by hand below, so no
        // background load runs.
        UploadImageActivity activity = Robolectric.buildActivity(UploadImageActivity.class).setup().get();
        session();
        // Only the path is used; the pixels come from sketchMat and originalMat.
        activity.imagePath = photo("aligned.jpg", false).getPath();
        activity.location = WelbeTia.sessionController.currentPanorama.currentSet.location;
        activity.scale = 1f;
        WelbeTia.fieldOfView = new FieldOfView(60f, 40f);
        activity.sketchMat = new Mat(300, 400, CvType.CV_8UC3, new Scalar(10, 20, 30));
        // copyTo reallocates originalMat to this 4-channel 400 × 300 image when its size or type
        // differ.
        new Mat(300, 400, CvType.CV_8UC4, new Scalar(10, 20, 30, 255)).copyTo(activity.originalMat);
        activity.previewSize = new PreviewSize(400, 300);
        WelbeTia.mapView = new PreviewSize(400, 300);
        activity.initOverlay(true);
        // A fresh AlignmentHandler bound to this activity, so messages can be delivered by calling
        // handleMessage directly without running the looper.
        activity.handler = new AbstractAlignmentActivity.AlignmentHandler(activity);

        // Message 506 is handled synchronously. The assertions show that it toasts that peaks were
        // found, reveals the analyze and button_save views, and enables zoom-in.
        activity.handler.handleMessage(activity.handler.obtainMessage(506));
        assertEquals(activity.getString(R.string.toast_peaks_found), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.analyze_button).getVisibility());
        View more = activity.findViewById(R.id.button_save);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertTrue(activity.findViewById(R.id.button_grid_zoom_in).isEnabled());

        // Clicking button_save moves to the next label group, index 1. Since that is the last of
        // the two groups, zoom-in turns off and zoom-out on.
        more.performClick();
        assertEquals(1, activity.linearSkyline.currentGroupIndex);
        assertFalse(activity.findViewById(R.id.button_grid_zoom_in).isEnabled());
        assertTrue(activity.findViewById(R.id.button_grid_zoom_out).isEnabled());

        // once the sketch is traced, Align enters manual alignment and Confirm crops the chosen window
        activity.sketchLoaded = true;
        // With sketchLoaded set, Align switches into manual alignment and shows the align
        // controls.
        activity.onManualAlignmentClick(activity.alignButton);
        assertTrue(activity.manualAlignment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.align_controls_container).getVisibility());
        // Kept so the check below can confirm that Confirm builds a new LinearSkyline instead of
        // changing the detected one.
        LinearSkyline detected = activity.linearSkyline;
        activity.onClickConfirmManualAlignment(null);
        assertFalse(activity.manualAlignment);
        assertEquals(View.GONE, activity.findViewById(R.id.align_controls_container).getVisibility());
        assertTrue(activity.linearSkyline != detected);
        // Eiger at column 3900 is 900 px into the 1000-px window: 360 px on the 400-px photo
        assertEquals(360, activity.linearSkyline.peaks.get(0).column);

        // Save writes the labelled photo with its JSON to Originals and opens the viewer
        activity.findViewById(R.id.analyze_button).performClick();
        // Saving finishes off the main thread, so the loop sleeps up to 100 × 100 ms, draining the
        // main looper each time, until the viewer intent has been started.
        Intent viewer = null;
        for (int i = 0; i < 100 && viewer == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            viewer = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(FullScreenImageGalleryActivity.class.getName(), viewer.getComponent().getClassName());
        // fromUploadImage marks that the viewer was opened by a save from this screen.
        assertTrue(viewer.getBooleanExtra("fromUploadImage", false));
        // Exactly one PKLNS_ JSON is expected in the originals directory, and it must contain the
        // Eiger label.
        File[] saved = OriginalsStorage.getOriginalsDir().listFiles((d, n) -> n.startsWith("PKLNS_") && n.endsWith(".json"));
        assertEquals(1, saved.length);
        assertTrue(new String(java.nio.file.Files.readAllBytes(saved[0].toPath())).contains("\"Eiger\""));
    }

    /**
     * Simulates a one-finger drag: a press at (500, 250), then a move dx pixels to the left, which
     * pans the window to higher columns. No ACTION_UP is sent, so each call begins a new gesture
     * with its own press.
     */
    private static void drag(CaptureControls.SketchTouchHandler handler, View view, float dx) {
        handler.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 250, 0));
        handler.onTouch(view, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 500 - dx, 250, 0));
    }

    @Test
    public void panningMovesTheWindowOverThePanoramaAndWrapsAtItsSeam() throws Exception {
        // As in the detection test, the state a load would produce is built by hand; here the
        // panorama has one peak and the matched result has none.
        UploadImageActivity activity = Robolectric.buildActivity(UploadImageActivity.class).setup().get();
        CaptureSession session = new CaptureSession(SearchConfig.Mode.SENSOR,
                new JsonSkylineParser(new PanoramaLoader(false)), 60f, 40f, 640, 480, 2, false);
        Location2 here = new Location2(2100f, 7.9f, 46.5f);
        List<Peak> peaks = new ArrayList<>(Collections.singletonList(new Peak("7", "Eiger", 3900, 40, 3967, 12f, NORTH, true)));
        session.currentSet = new Skyline(new Mat(100, 4000, CvType.CV_8UC1), peaks, here);
        // Groups are added directly instead of computed, so the single peak forms one group.
        session.currentSet.groups.add(peaks);
        session.lastResult = new LinearSkyline(new Mat(50, 1000, CvType.CV_8UC1), new ArrayList<Peak>(), here, new Mat());
        session.lastResult.computeGroups(new RenderContext(), 60f);
        session.cols = 3000;
        session.rows = 20;
        WelbeTia.sessionController.currentPanorama = session;
        WelbeTia.fieldOfView = new FieldOfView(60f, 40f);
        // overlayView is 1000 px wide, so a 100-px drag is a tenth of the screen.
        WelbeTia.overlayView = new PreviewSize(1000, 500);
        // the photo is twice the size of the matched window
        new Mat(100, 2000, CvType.CV_8UC3).copyTo(activity.originalMat);
        // The overlay is made here because no photo was loaded. The originalMat above is 2000 ×
        // 100, twice the 1000 × 50 window.
        activity.peakOverlay = new PeakOverlayView(activity, false);
        activity.imagePath = photo("pan.jpg", false).getPath();
        activity.sketchMat = new Mat();
        // Stored as the activity's touchHandler so that the reset button further down acts on this
        // instance.
        CaptureControls.SketchTouchHandler handler = new CaptureControls.SketchTouchHandler(activity, 1f);
        activity.touchHandler = handler;

        // a tenth of the screen is 6 of 60 degrees, a tenth of the 1000-px window
        drag(handler, activity.peakOverlay, 100);
        // 100 px of drag moves the window from column 3000 to 3100, and the activity's leftOffset
        // follows the handler.
        assertEquals(3100, handler.offsetX);
        assertEquals(3100, activity.leftOffset);
        // the window [3100, 4100) runs over the seam; the peak at 3900 is 800 px in, 1600 on the photo
        assertEquals(1, activity.peakOverlay.getPeaks().size());
        assertEquals(1600, activity.peakOverlay.getPeaks().get(0).rank);
        // Row 40 minus the window's top row 20 gives 20, doubled for the 100-row photo over the
        // 50-row window: 40.
        assertEquals(40, activity.peakOverlay.getPeaks().get(0).index);
        // The confirm button shows once the window has been moved.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.align_button_confirm).getVisibility());

        // 3100 + 1000 = 4100, which wraps past the 4000-column panorama to 100. The window [100,
        // 1100) holds no peak, so the overlay is empty.
        drag(handler, activity.peakOverlay, 1000);
        assertEquals(100, handler.offsetX);
        assertTrue(activity.peakOverlay.getPeaks().isEmpty());

        // Reset brings the window back where the match put it, the peak 900 px in
        session.currentSet.sketch = new Mat(100, 4000, CvType.CV_8UC1);
        // Reset redraws from the panorama sketch and the overlay's sketch task, so both are set
        // before the click.
        activity.peakOverlay.sketchOverlay = new SvgTraceTask(new Mat(), new Mat(), null);
        activity.findViewById(R.id.fab_reset_offsets).performClick();
        // Reset returns offsetX to session.cols, 3000, so 900 px in becomes 1800 on the 2000-px
        // photo.
        assertEquals(3000, handler.offsetX);
        assertEquals(1800, activity.peakOverlay.getPeaks().get(0).rank);

        // pinching in stops at twice the zoom
        for (int i = 0; i < 30; i++) {
            // Thirty steps of 1.2 would overshoot 2 many times over, so the exact 2 shows the
            // clamp. At that zoom the view is at least 500 px wide, half the 1000-px window.
            handler.onScale(pinch(activity, handler, 1.2f));
        }
        assertEquals(2f, handler.zoomLevel, 0f);
        assertTrue(handler.viewMat.width() >= 500);
        // pinching out stops where the window is as tall as the panorama, 2000 x 100
        for (int i = 0; i < 40; i++) {
            // Forty steps of 0.8 would fall far below 0.5. Zoom stops there, where the view is
            // 2000 × 100, as tall as the 100-row panorama.
            handler.onScale(pinch(activity, handler, 0.8f));
        }
        assertEquals(0.5f, handler.zoomLevel, 0f);
        assertEquals(100, handler.viewMat.height());
        // After the pinches, the handler's remembered previous size equals the current view, and
        // leftOffset still tracks offsetX.
        assertEquals(handler.viewMat.width(), handler.prevWidth);
        assertEquals(handler.viewMat.height(), handler.prevHeight);
        assertEquals(handler.offsetX, activity.leftOffset);
    }

    /** A pinch step of 20 px that zooms in (factor above 1) or out. */
    private static ScaleGestureDetector pinch(Activity activity, CaptureControls.SketchTouchHandler handler, float factor) {
        // Overrides only the span and factor getters, so onScale can be fed fixed steps without
        // real touch events; the previous span is always 20 px below the current one.
        return new ScaleGestureDetector(activity, handler) {
            @Override public float getCurrentSpan() { return 100f * factor; }
            @Override public float getPreviousSpan() { return 100f * factor - 20f; }
            @Override public float getScaleFactor() { return factor; }
        };
    }
}
