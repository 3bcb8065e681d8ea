/*
 * Exercises SimulatorActivity, which replays a recorded image sequence described by a
 * <name>_ImageDetails.json file and writes a result JSON of the peaks matched in each frame. The
 * first test reads the metadata and ends the replay on an error message. The second runs the whole
 * flow: the landing drawer, the directory chooser, a panorama loaded from a local RenderServer,
 * and the written result. The third calls the record and save tasks directly.
 * SimulatorActivity.frameHandler and the session controller's panorama are static, so tearDown
 * clears both after each test.
 */
package com.welbetia.ar.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;
import com.welbetia.ar.AppTestRunner;
import com.welbetia.ar.R;
import com.welbetia.render.RenderServer;

import app.model.geo.PanoramaLoaderTest;
import app.capture.CaptureSession;
import app.capture.Orientation;
import app.capture.Peak;
import app.capture.RankedPeak;
import app.capture.SearchConfig;
import app.model.geo.PanoramaLoader;
import app.peaks.FieldOfView;
import app.peaks.OfflineStorage;
import app.peaks.Preferences;
import app.peaks.PreviewSize;
import app.peaks.StorageUtils;
import app.skyline.render.JsonSkylineParser;
import app.util.AppUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

/** Sequence replay: a recorded sequence chosen from the landing drawer in the directory chooser, replayed with matching, its buttons, and the result JSON with each frame's matched peaks. */
@RunWith(AppTestRunner.class)
public class SimulatorResultTest {

    /**
     * Gives the end-to-end test a fresh directory for terrain tiles, removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        WelbeTia.sessionController.currentPanorama = null;
        SimulatorActivity.frameHandler = null;
    }

    @Test
    public void sequenceIsReadInTimeOrderAndNoPeaksEndsTheReplay() throws Exception {
        // The sequence sits directly in the files directory; the intent extras point the activity
        // at the directory, the sequence name and the metadata file.
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Entries are out of time order, 2066 before 2033, and the third has a timestamp but no
        // image name.
        JSONArray images = new JSONArray()
                .put(new JSONObject().put("imageName", "ridge_2.jpg").put("timestamp", 2066L))
                .put(new JSONObject().put("imageName", "ridge_1.jpg").put("timestamp", 2033L))
                .put(new JSONObject().put("timestamp", 2099L));
        JSONObject details = new JSONObject().put("frameWidth", 640).put("frameHeight", 480).put("hFov", 60.0)
                .put("vFov", 45.0).put("altitude", 2100.0).put("latitude", 46.5).put("longitude", 7.9)
                .put("device", "PhoneA").put("os", "Android 13").put("images", images);
        File metadata = new File(dir, "ridge_ImageDetails.json");
        Files.write(metadata.toPath(), details.toString().getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent().putExtra("SelectedDirectory", dir.getPath()).putExtra("SequenceName", "ridge")
                .putExtra("MetadataPath", metadata.getPath());

        SimulatorActivity activity = Robolectric.buildActivity(SimulatorActivity.class, intent).setup().get();
        // frameCount includes the nameless entry. frameMetadata[0] is ridge_1.jpg, the earliest
        // timestamp, so the list is sorted by time.
        assertEquals(3, activity.frameCount);
        assertEquals("ridge_1.jpg", activity.frameMetadata[0].getString("imageName"));
        // the frames are read one ahead; the one without an image name is skipped, not waited for
        Thread playback = new Thread(() -> {
            // loadFrame runs off the main thread, as during playback. The join waits at most 10 s,
            // so a loadFrame stuck waiting on the nameless frame would leave the thread alive and
            // fail the next assertion.
            for (int i = 0; i < 3; i++) activity.loadFrame(i);
        });
        playback.start();
        playback.join(10000);
        assertFalse(playback.isAlive());
        // Loading publishes the metadata's frame size and field of view to WelbeTia and records
        // the device name.
        assertEquals(640, WelbeTia.cameraView.width);
        assertEquals(45f, WelbeTia.fieldOfView.verticalAngle, 0f);
        assertEquals("PhoneA", activity.recordingDevice);

        // the panorama has no peak candidates (code 104): the replay ends and the queue moves on
        SimulatorActivity.frameHandler.handleMessage(SimulatorActivity.frameHandler.obtainMessage(104));
        // The message is handled synchronously, so the error toast and the finishing state are
        // already visible.
        assertEquals(activity.getString(R.string.error_simulation), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** The text button of the simulator's side bar that shows this label. */
    private static View button(SimulatorActivity activity, int label) {
        // Searches the whole root layout by visible text. get(0) throws if no view carries the
        // label, and the first match wins if several do.
        ArrayList<View> found = new ArrayList<>();
        activity.rootLayout.findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @Test
    public void chosenSequenceIsReplayedWithMatchingAndItsResultWritten() throws Exception {
        File tiles = folder.newFolder();
        // the four synthetic tiles around 46.5 N 7.5 E, with two peaks side by side on the ridge north: two groups of labels
        PanoramaLoaderTest.writeTerrain(tiles, (lon, lat) -> lon == 7 && lat == 46
                ? ("{\"id\":\"A\",\"name\":\"Ridge\",\"latitude\":46.6,\"longitude\":7.5,\"height\":1000}\n"
                + "{\"id\":\"B\",\"name\":\"Shoulder\",\"latitude\":46.6,\"longitude\":7.51,\"height\":1000}").getBytes(StandardCharsets.UTF_8)
                : new byte[0]);
        // Port 0 lets the system pick a free port, which is read back from the server's address
        // for the property below.
        HttpServer server = RenderServer.start(tiles, 0);
        // Points the panorama loading at the local server. The finally block clears the property
        // and stops the server even when an assertion fails.
        System.setProperty("welbetia.render.server", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // a recorded sequence: two landscape frames looking north, 33 ms apart
            File dir = new File(StorageUtils.getWelbeTiaExternalDir(), "Sequences/ridge");
            // The sequence lives under Sequences in the app's external directory, whose parent
            // folder the chooser is expected to open on.
            dir.mkdirs();
            JSONArray images = new JSONArray();
            // Two identical 640 × 480 frames, timestamps 1033 and 1066, each with rotation 90 and
            // a 4 × 4 rotation matrix written as a 16-value string.
            for (int i = 1; i <= 2; i++) {
                Imgcodecs.imwrite(new File(dir, "ridge_" + i + ".jpg").getPath(), new Mat(480, 640, CvType.CV_8UC3, new Scalar(200, 150, 100)));
                images.put(new JSONObject().put("imageName", "ridge_" + i + ".jpg").put("timestamp", 1000L + 33 * i)
                        .put("rotation", 90).put("rotMatrix", "[0.0, -1.0, 0.0, 0.0, 0.0, 0.0, -1.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0]"));
            }
            JSONObject details = new JSONObject().put("frameWidth", 640).put("frameHeight", 480).put("hFov", 60.0)
                    .put("vFov", 45.0).put("altitude", 2000.0).put("latitude", 46.5).put("longitude", 7.5)
                    .put("device", "PhoneA").put("os", "Android 13").put("images", images);
            // The metadata name follows <sequence>_ImageDetails.json, as in the first test.
            Files.write(new File(dir, "ridge_ImageDetails.json").toPath(), details.toString().getBytes(StandardCharsets.UTF_8));

            // with debug options on, the badge opens the drawer, whose "Replay sequences" row opens the chooser at Sequences
            RuntimeEnvironment.getApplication().getSharedPreferences("preference_file_key", 0).edit().putBoolean("debugOptions", true).commit();
            // The preference is committed before LandingActivity is built, so the debug badge is
            // visible from the start.
            LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
            assertEquals(View.VISIBLE, landing.debugBadge.getVisibility());
            landing.debugBadge.performClick();
            NavigationView nav = landing.findViewById(R.id.nav_view);
            // The menu action is triggered directly instead of tapping the drawer row.
            nav.getMenu().performIdentifierAction(R.id.nav_replay, 0);
            // the drawer's slide does not run here: its listener is told the drawer has closed
            WelbeTia.drawerListener.onDrawerClosed(nav);
            // The chooser intent is kept so its result can be paired with it below.
            Intent choose = shadowOf(landing).getNextStartedActivityForResult().intent;
            DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, choose).setup().get();
            // The chooser opens on the folder that holds the sequence folder.
            assertEquals(dir.getParent(), ((TextView) chooser.findViewById(R.id.txtvSelectedFolder)).getText().toString());
            // the sequence's folder is chosen and selected: the chooser hands it back to the landing screen, which starts the replay
            shadowOf((ListView) chooser.findViewById(R.id.directoryList)).performItemClick(0);
            // Confirm sets the chooser's result, which is forwarded by hand because the two
            // activities were built separately and nothing else delivers it.
            chooser.findViewById(R.id.btnConfirm).performClick();
            shadowOf(landing).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
            ShadowActivity.IntentForResult replay = shadowOf(landing).getNextStartedActivityForResult();
            assertEquals(SimulatorActivity.class.getName(), replay.intent.getComponent().getClassName());
            SimulatorActivity activity = Robolectric.buildActivity(SimulatorActivity.class, replay.intent).setup().get();

            // the panorama loads from the render server; playback waits behind the peaks' setup
            ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
            // Runs one main-looper task at a time and sleeps only when the looper is idle, giving
            // background loading time to post more work. It allows up to 600 rounds and stops once
            // morePeaksButton is enabled.
            for (int i = 0; i < 600 && !activity.morePeaksButton.isEnabled(); i++) {
                if (looper.isIdle()) {
                    Thread.sleep(50);
                } else {
                    looper.runOneTask();
                }
            }
            // Two groups show that both tile peaks were loaded and separated before any frame is
            // labelled.
            assertEquals(2, WelbeTia.sessionController.getCurrentPanorama().currentSet.groups.size());
            // alignment_btn shows the alignment view and marks its button active.
            activity.findViewById(R.id.alignment_btn).performClick();
            assertTrue(activity.alignmentView.getVisibility() == View.VISIBLE && activity.alignmentButton.isActivated());
            View skyline = button(activity, R.string.button_skyline);
            skyline.performClick();
            assertTrue(activity.skylineView.getVisibility() == View.VISIBLE && skyline.isActivated());
            assertEquals(activity.getString(R.string.show_sky_segmentation), ShadowToast.getTextOfLatestToast());
            // In the labels dialog, metricsOn followed by save stores the metric option in
            // Preferences.
            button(activity, R.string.button_labels).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.metricsOn).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.save_btn).performClick();
            assertTrue(Preferences.isMetricsEEUUOption(activity));
            // the first frame shows the first group, then "more peaks" brings the second
            assertEquals(View.VISIBLE, activity.peakCountButton.getVisibility());
            // peakCountButton moves to the second label group, which is why the second frame
            // records Shoulder.
            activity.peakCountButton.performClick();

            // Playback continues on its own; the loop waits up to 400 × 50 ms for the activity to
            // finish, idling the looper each round.
            for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
                Thread.sleep(50);
                looper.idle();
            }
            // A completed replay returns RESULT_OK and leaves the mode-one view enabled and the
            // mode-zero view disabled.
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertTrue(activity.modeOneView.isEnabled() && !activity.modeZeroView.isEnabled());
            // The result file is named from the sequence and the mode string that
            // AppUtils.toOrientationMode gives for the current search mode.
            JSONObject out = new JSONObject(new String(Files.readAllBytes(
                    new File(dir, "ridge_" + AppUtils.toOrientationMode(WelbeTia.searchModeCode) + ".json").toPath()), StandardCharsets.UTF_8));
            // allPeaks lists both tile peaks, while each frame lists only the peaks matched in it.
            assertEquals(2, out.getJSONArray("allPeaks").length());
            JSONArray frames = out.getJSONArray("frames");
            JSONObject ridge = frames.getJSONObject(0).getJSONArray("peaks").getJSONObject(0);
            assertEquals("Ridge", ridge.getString("name"));
            // due north, in the middle of the frame, about 5 degrees up
            assertEquals(320, ridge.getInt("x"));
            assertEquals(189, ridge.getInt("y"), 5);
            assertEquals("Shoulder", frames.getJSONObject(1).getJSONArray("peaks").getJSONObject(0).getString("name"));
            // The replay also saves labelled renders, the first named labeledRender1.jpg.
            assertTrue(new File(OfflineStorage.getLabeledRendersDir(), "labeledRender1.jpg").exists());
        } finally {
            System.clearProperty("welbetia.render.server");
            server.stop(0);
        }
    }

    @Test
    public void recordsAreWrittenNextToTheSequence() throws Exception {
        // get() without setup returns the activity before onCreate, so every field the tasks read
        // is set by hand instead of from an intent.
        SimulatorActivity activity = Robolectric.buildActivity(SimulatorActivity.class).get();
        activity.sequenceDirectory = activity.getFilesDir().getPath();
        activity.sequenceName = "ridge";
        activity.recordingDevice = "PhoneA";
        activity.latitude = 46.5f;
        activity.frames = new JSONArray();
        WelbeTia.cameraView = new PreviewSize(640, 480);
        WelbeTia.fieldOfView = new FieldOfView(60f, 45f);
        WelbeTia.sessionController.currentPanorama = new CaptureSession(SearchConfig.Mode.GLOBAL,
                new JsonSkylineParser(new PanoramaLoader(false)), 60f, 45f, 640, 480, 2, false);
        // A static FrameHandler bound to this activity, with an empty callback, is in place before
        // the tasks run.
        SimulatorActivity.frameHandler = new SimulatorActivity.FrameHandler(activity, () -> { });

        // One ranked peak at frame position (320, 200), shared by all three record tasks.
        List<RankedPeak> seen = Collections.singletonList(new RankedPeak(new Peak("7", "Eiger", 100, 40, 3967, 12f, null, true), 320, 200));
        // The tasks run synchronously. ALL_PEAKS fills allPeaks, PEAKS fills peaks, and PROCESS
        // appends a frame record, as the output checks show.
        new SimulatorActivity.FrameRecordTask(activity, null, seen, null, SimulatorActivity.FrameRecordTask.Mode.ALL_PEAKS).run();
        new SimulatorActivity.FrameRecordTask(activity, null, seen, null, SimulatorActivity.FrameRecordTask.Mode.PEAKS).run();
        // frameNumber 42 is expected to come from the digits in ridge_0042.jpg.
        JSONObject frame = new JSONObject().put("imageName", "ridge_0042.jpg").put("rotation", 90).put("timestamp", 1000L);
        // The orientation's first value, 0.1, comes out as the frame record's azimuth.
        new SimulatorActivity.FrameRecordTask(activity, frame, seen, new Orientation(new float[]{0.1f, 0.2f, 0.3f}),
                SimulatorActivity.FrameRecordTask.Mode.PROCESS).run();
        // SaveSequenceTask writes <sequenceName>_<mode>.json into sequenceDirectory; the GLOBAL
        // session gives ridge_GLOBAL.json.
        new SimulatorActivity.SaveSequenceTask(activity).run();

        JSONObject out = new JSONObject(new String(Files.readAllBytes(
                new File(activity.getFilesDir(), "ridge_GLOBAL.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("PhoneA", out.getString("recordingDevice"));
        assertEquals(640, out.getInt("frameWidth"));
        // 46.5 is exact as a float, so it reads back as a double within 1e-4.
        assertEquals(46.5, out.getDouble("latitude"), 1e-4);
        assertEquals("7", out.getJSONArray("allPeaks").getJSONObject(0).getString("id"));
        assertEquals("Eiger", out.getJSONArray("peaks").getJSONObject(0).getString("name"));
        JSONObject record = out.getJSONArray("frames").getJSONObject(0);
        assertEquals(42, record.getInt("frameNumber"));
        assertEquals(0.1, record.getDouble("azimuth"), 1e-6);
        JSONObject peak = record.getJSONArray("peaks").getJSONObject(0);
        assertEquals("Eiger", peak.getString("name"));
        assertEquals(320, peak.getInt("x"));
        assertEquals(200, peak.getInt("y"));
    }
}
