package com.welbetia.ar.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.welbetia.ar.AppTestRunner;
import com.welbetia.ar.R;

import app.capture.CaptureSession;
import app.capture.Orientation;
import app.capture.Peak;
import app.capture.RankedPeak;
import app.capture.SearchConfig;
import app.model.geo.PanoramaLoader;
import app.peaks.FieldOfView;
import app.peaks.PreviewSize;
import app.skyline.render.JsonSkylineParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 31: the recorded sequence read for replay, and the result JSON with each frame's matched peaks. */
@RunWith(AppTestRunner.class)
public class SimulatorResultTest {

    @After
    public void tearDown() {
        WelbeTia.settingsProvider.currentPanorama = null;
        SimulatorActivity.frameHandler = null;
    }

    @Test
    public void sequenceIsReadInTimeOrderAndNoPeaksEndsTheReplay() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        JSONArray images = new JSONArray()
                .put(new JSONObject().put("imageName", "ridge_2.jpg").put("timestamp", 2066L))
                .put(new JSONObject().put("imageName", "ridge_1.jpg").put("timestamp", 2033L));
        JSONObject details = new JSONObject().put("frameWidth", 640).put("frameHeight", 480).put("hFov", 60.0)
                .put("vFov", 45.0).put("altitude", 2100.0).put("latitude", 46.5).put("longitude", 7.9)
                .put("device", "PhoneA").put("os", "Android 13").put("images", images);
        File metadata = new File(dir, "ridge_ImageDetails.json");
        Files.write(metadata.toPath(), details.toString().getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent().putExtra("SelectedDirectory", dir.getPath()).putExtra("SequenceName", "ridge")
                .putExtra("MetadataPath", metadata.getPath());

        SimulatorActivity activity = Robolectric.buildActivity(SimulatorActivity.class, intent).setup().get();
        assertEquals(2, activity.frameCount);
        assertEquals("ridge_1.jpg", activity.frameMetadata[0].getString("imageName"));
        assertEquals(640, WelbeTia.cameraView.width);
        assertEquals(45f, WelbeTia.sensorData.verticalAngle, 0f);
        assertEquals("PhoneA", activity.recordingDevice);

        // the panorama has no peak candidates (code 104): the replay ends and the queue moves on
        SimulatorActivity.frameHandler.handleMessage(SimulatorActivity.frameHandler.obtainMessage(104));
        assertEquals(activity.getString(R.string.error_simulation), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recordsAreWrittenNextToTheSequence() throws Exception {
        SimulatorActivity activity = Robolectric.buildActivity(SimulatorActivity.class).get();
        activity.sequenceDirectory = activity.getFilesDir().getPath();
        activity.sequenceName = "ridge";
        activity.recordingDevice = "PhoneA";
        activity.latitude = 46.5f;
        activity.frames = new JSONArray();
        WelbeTia.cameraView = new PreviewSize(640, 480);
        WelbeTia.sensorData = new FieldOfView(60f, 45f);
        WelbeTia.settingsProvider.currentPanorama = new CaptureSession(SearchConfig.Mode.GLOBAL,
                new JsonSkylineParser(new PanoramaLoader(false)), 60f, 45f, 640, 480, 2, false);
        SimulatorActivity.frameHandler = new SimulatorActivity.FrameHandler(activity, () -> { });

        List<RankedPeak> seen = Collections.singletonList(new RankedPeak(new Peak("7", "Eiger", 100, 40, 3967, 12f, null, true), 320, 200));
        new SimulatorActivity.FrameRecordTask(activity, null, seen, null, SimulatorActivity.FrameRecordTask.Mode.ALL_PEAKS).run();
        new SimulatorActivity.FrameRecordTask(activity, null, seen, null, SimulatorActivity.FrameRecordTask.Mode.PEAKS).run();
        JSONObject frame = new JSONObject().put("imageName", "ridge_0042.jpg").put("rotation", 90).put("timestamp", 1000L);
        new SimulatorActivity.FrameRecordTask(activity, frame, seen, new Orientation(new float[]{0.1f, 0.2f, 0.3f}),
                SimulatorActivity.FrameRecordTask.Mode.PROCESS).run();
        new SimulatorActivity.SaveSequenceTask(activity).run();

        JSONObject out = new JSONObject(new String(Files.readAllBytes(
                new File(activity.getFilesDir(), "ridge_GLOBAL.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("PhoneA", out.getString("recordingDevice"));
        assertEquals(640, out.getInt("frameWidth"));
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
