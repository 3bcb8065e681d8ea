/*
 * Checks that the sequence recorder writes each saved frame as a numbered JPEG in the session
 * folder, and that a MetadataWriter posted afterwards writes the image details JSON and drops the
 * recorder's metadataFile. The test fills the recorder singleton's session fields and static
 * handlers by hand. Both handlers run on one HandlerThread, so work posted to either runs in
 * posting order on that thread.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import app.peaks.FieldOfView;
import app.peaks.PreviewSize;
import app.ui.SensorOrientation;

import com.welbetia.ar.AppTestRunner;
import com.welbetia.ar.control.MainActivity;
import com.welbetia.ar.control.WelbeTia;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class SequenceRecorderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void framesAndImageDetailsJsonAreWritten() throws Exception {
        // The JSON assertions below expect frameWidth 640 and hFov 60, the same values set here on
        // the shared static state.
        WelbeTia.appContext = RuntimeEnvironment.getApplication();
        WelbeTia.cameraView = new PreviewSize(640, 480);
        WelbeTia.fieldOfView = new FieldOfView(60f, 47f);
        MainActivity.mainHandler = new MainActivity.MessageHandler(null);
        SequenceRecorder recorder = SequenceRecorder.INSTANCE;
        File dir = tmp.newFolder("s1");
        File details = new File(dir, "s1_ImageDetails.json");
        recorder.sessionName = "s1";
        recorder.sessionDir = dir;
        recorder.metadataFile = details;
        // No metadata and an empty frames array to start from; frameCount starts at 1, so the two
        // saves are expected as s1_1.jpg and s1_2.jpg.
        recorder.metadata = null;
        recorder.frames = new JSONArray();
        recorder.frameCount = 1;
        HandlerThread thread = new HandlerThread("SequenceRecorder");
        thread.start();
        SequenceRecorder.sequenceThread = thread;
        // Sharing one looper means the metadata writer posted after the two saves cannot run
        // before work posted earlier on either handler.
        SequenceRecorder.imageHandler = new Handler(thread.getLooper());
        SequenceRecorder.metadataHandler = new Handler(thread.getLooper());

        SensorOrientation.OrientationSnapshot snapshot = WelbeTia.sensorProvider.new OrientationSnapshot();
        recorder.saveFrame(new byte[]{1, 2, 3}, snapshot);
        recorder.saveFrame(new byte[]{4, 5}, snapshot);
        SequenceRecorder.metadataHandler.post(new MetadataWriter(recorder));
        // join returns when the thread ends or after five seconds, whichever comes first; the
        // files are read only after that.
        thread.join(5000);

        // Each file's length equals the byte array passed for it, 3 and then 2 bytes.
        assertEquals(3, new File(dir, "s1_1.jpg").length());
        assertEquals(2, new File(dir, "s1_2.jpg").length());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(details.toPath()), StandardCharsets.UTF_8));
        assertEquals(640, json.getInt("frameWidth"));
        assertEquals(60.0, json.getDouble("hFov"), 0);
        JSONArray images = json.getJSONArray("images");
        assertEquals(2, images.length());
        assertEquals("s1_2.jpg", images.getJSONObject(1).getString("imageName"));
        assertTrue(json.has("device"));
        // Once the writer has run, the recorder no longer holds the details file.
        assertNull(recorder.metadataFile);
    }
}
