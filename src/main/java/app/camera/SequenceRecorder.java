/*
 * Records a frame sequence as JPEG files plus one JSON metadata document. For each frame,
 * saveFrame builds a numbered file name and posts two tasks. ImageSaveTask writes the JPEG bytes,
 * and FrameRecordTask appends that frame's orientation data to the shared frames array. Both tasks
 * report status 200 to the main activity through sendStatus. The single INSTANCE holds the
 * per-session state: name, directory, metadata file, counter and frame array. The static thread
 * and handlers hold the worker setup, which must be created before saveFrame is called and is torn
 * down by MetadataWriter.
 */
package app.camera;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.ui.SensorOrientation;

import com.welbetia.ar.control.MainActivity;
import com.welbetia.ar.control.WelbeTia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Records camera frames as JPEG files and collects their metadata for a sequence.
 */
public enum SequenceRecorder {
  INSTANCE;


  /**
   * Per-frame JSON entries in capture order, later stored under "images" in the metadata document.
   */
  public JSONArray frames;

  /**
   * Session-level header, built lazily by the first FrameRecordTask; null until then.
   */
  public JSONObject metadata;

  public File metadataFile;

  /**
   * Number used in the next image file name; the recording listener starts it at 1.
   */
  public int frameCount;

  public String sessionName;

  public File sessionDir;

  public RecordingListener listener;

  /**
   * The recording listener creates both handlers on this thread's single looper, so image and
   * metadata tasks run one at a time in posting order.
   */
  public static HandlerThread sequenceThread;

  public static Handler metadataHandler;

  public static Handler imageHandler;

  /*
   * Writes the JPEG data of one frame into the sequence directory.
   */
  public static class ImageSaveTask implements Runnable {
    public byte[] data;

    public File directory;

    public String fileName;

    public ImageSaveTask(byte[] data, File directory, String fileName) {
      this.data = data;
      this.directory = directory;
      this.fileName = fileName;
    }

    @Override
    public void run() {
      File exif = new File(this.directory, fileName);
      try {
        // If a file of that name already exists, nothing is written and no scan is requested, but
        // status 200 is still sent below.
        if (exif.createNewFile()) {
          FileOutputStream fileStream = new FileOutputStream(exif);
          try {
            fileStream.write(this.data);
          } finally {
            fileStream.close();
          }
          Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
          intent.setData(Uri.fromFile(exif));
          WelbeTia.appContext.sendBroadcast(intent);
        }
      } catch (IOException exc) {
        exc.getMessage();
      }
      this.data = null;
      this.directory = null;
      this.data = null;
      SequenceRecorder.sendStatus(200);
    }
  }

  /*
   * Adds the entry of one frame to the sequence metadata; the metadata header is created on
   * first use.
   */
  public static class FrameRecordTask implements Runnable {

    public SequenceRecorder recorder;
    public final SensorOrientation.OrientationSnapshot frameInfo;
    public final String imageName;


    public FrameRecordTask(SequenceRecorder recorder, SensorOrientation.OrientationSnapshot frameInfo, String imageName) {
      this.recorder = recorder;
      this.frameInfo = frameInfo;
      this.imageName = imageName;
    }

    @Override
    public void run() {
      try {
        // Only the first frame of a session fills the header, so device, field of view and
        // location all come from that frame's snapshot.
        if (this.recorder.metadata == null) {
          this.recorder.metadata = new JSONObject();

          StringBuilder makerModel = new StringBuilder(Build.MANUFACTURER.toUpperCase());
          makerModel.append(" ").append(Build.MODEL);
          this.recorder.metadata.put("device", makerModel.toString());
          // The builder is cleared and reused for the second header string.
          makerModel.setLength(0);
          makerModel.append("Android API ").append(Build.VERSION.SDK_INT);
          this.recorder.metadata.put("os", makerModel.toString());
          this.recorder.metadata.put("frameWidth", WelbeTia.cameraView.width);
          this.recorder.metadata.put("frameHeight", WelbeTia.cameraView.height);
          this.recorder.metadata.put("altitude", frameInfo.location[0]);
          this.recorder.metadata.put("latitude", frameInfo.location[1]);
          this.recorder.metadata.put("longitude", frameInfo.location[2]);
          this.recorder.metadata.put("gpsAccuracy", frameInfo.locationAccuracy);
          this.recorder.metadata.put("hFov", WelbeTia.fieldOfView.horizontalAngle);
          this.recorder.metadata.put("vFov", WelbeTia.fieldOfView.verticalAngle);
          this.recorder.metadata.put("cameraOrientation", frameInfo.count);
          this.recorder.metadata.put("useGyroscope", frameInfo.locationEnabled);
        }
        JSONObject frame = new JSONObject();
        // per-frame entry
        frame.put("imageName", this.imageName);
        frame.put("rotation", frameInfo.rotationAtCapture);
        frame.put("sensorAccuracy", frameInfo.sensorAccuracy);
        frame.put("orVector", frameInfo.angleText);
        frame.put("rotMatrix", frameInfo.rotationMatrixText);
        frame.put("timestamp", frameInfo.timestamp);
        // Adds this frame's entry to the shared array that MetadataWriter later attaches to the
        // document.
        this.recorder.frames.put(frame);
      } catch (JSONException jsonException) {
        jsonException.getMessage();
      }
      SequenceRecorder.sendStatus(200);
    }
  }

  /*
   * Queues the image and metadata tasks for one frame and advances the frame counter.
   */
  public synchronized void saveFrame(byte[] frameBytes, SensorOrientation.OrientationSnapshot frameInfo) {

    // With frameCount 1 the name is sessionName + "_1.jpg"; the count grows by one per call.
    String imageName = this.sessionName + "_" + Integer.toString(this.frameCount) + ".jpg";

    // post the task to the handler Loop
    SequenceRecorder.imageHandler.post(new ImageSaveTask(frameBytes, this.sessionDir, imageName));
    // The image task is posted first, so on the shared looper each frame's file is written before
    // its metadata entry is added.
    SequenceRecorder.metadataHandler.post(new FrameRecordTask(this, frameInfo, imageName));

    // set the state for next frame
    this.frameCount++;
  }

  /*
   * Sends a status code to the main activity's handler.
   */
  public static void sendStatus(int code) {
    // Each call sends one message whose what field carries the code, for example 200 per finished
    // task or 202 when the session is written.
    Message completeMessage = MainActivity.mainHandler.obtainMessage();
    completeMessage.what = code;
    completeMessage.sendToTarget();
  }

  public interface RecordingListener {

    void onRecordingStarted();

    void onFrameProgress(int progress);

    void onRecordingStopped();
  }

}
