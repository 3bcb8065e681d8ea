/*
 * Finishes a recording session on the thread that runs it. It attaches the collected frame entries
 * to the session metadata and writes that JSON to the metadata file, replacing earlier content. It
 * then asks the media scanner to index the file, reports status 202 to the main activity and
 * clears the recorder's session state. Last, it stops the recorder's handler thread and drops both
 * handlers, so a new session must build them again.
 */
package app.camera;

import android.content.Intent;
import android.net.Uri;

import app.peaks.StorageUtils;

import com.welbetia.ar.control.WelbeTia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MetadataWriter implements Runnable {
  public final SequenceRecorder recorder;

  public MetadataWriter(SequenceRecorder recorder) {
    this.recorder = recorder;
  }

  @Override
  public void run() {
    FileOutputStream os;
    try {
      // The frame entries gathered by FrameRecordTask are stored under the "images" key just
      // before the file is written.
      this.recorder.metadata.put("images", this.recorder.frames);
    } catch (JSONException jsonException) {
      jsonException.getMessage();
    }
    File file = recorder.metadataFile;
    JSONObject metadata = recorder.metadata;
    try {
      StorageUtils.createFileIfMissing(file);
      // The second argument false truncates an existing file instead of appending to it.
      os = new FileOutputStream(file, false);
      os.write(metadata.toString().getBytes());
      os.close();
    } catch (IOException e) {
      e.getMessage();
    }
    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    intent.setData(Uri.fromFile(this.recorder.metadataFile));
    WelbeTia.appContext.sendBroadcast(intent);
    SequenceRecorder.sendStatus(202);
    // These fields are reset so that the next session starts from empty metadata, frames and
    // paths.
    recorder.metadata = null;
    recorder.frames = null;
    recorder.metadataFile = null;
    recorder.sessionName = null;
    recorder.sessionDir = null;
    // Quitting the looper drops any messages still queued on the sequence thread.
    SequenceRecorder.sequenceThread.quit();
    SequenceRecorder.metadataHandler = null;
    SequenceRecorder.imageHandler = null;
  }
}
