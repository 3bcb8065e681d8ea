/*
 * Drives the shutter animation through the recording states. At the start of an animation it
 * switches the shutter's look and, when leaving a recording, enters SAVING. At the end of an
 * animation that began in READY, it starts a new session. That means a fresh frame array, a new
 * handler thread with its handlers, frame numbering from 1, a unique session name, a session
 * directory and the metadata file path. After this, SequenceRecorder.saveFrame can be called.
 */
package app.ui;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.animation.Animation;

import app.camera.SequenceRecorder;
import app.peaks.StorageUtils;
import app.peaks.TaskType;

import com.welbetia.ar.R;
import com.welbetia.ar.control.MainActivity;
import com.welbetia.ar.control.WelbeTia;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;

public class RecordingAnimationListener implements Animation.AnimationListener {
  public final MainActivity activity;

  public RecordingAnimationListener(MainActivity mainActivity) {
    this.activity = mainActivity;
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    // acquisitionState is the copy that ResultAnimationListener takes at animation start, so only
    // an animation that began in READY opens a session.
    if (!this.activity.acquisitionState.equals(AcquisitionStateHolder.AcquisitionState.READY)) {
      return;
    }
    WelbeTia.acquisitionStateHolder.setState(AcquisitionStateHolder.AcquisitionState.RECORDING);
    SequenceRecorder recorder = this.activity.sequenceRecorder;
    recorder.metadata = null;
    recorder.frames = new JSONArray();
    // A new thread is built for each session because MetadataWriter quits the previous one; both
    // handlers share its looper.
    SequenceRecorder.sequenceThread = new HandlerThread("SequenceRecorder");
    SequenceRecorder.sequenceThread.start();
    Looper looper = SequenceRecorder.sequenceThread.getLooper();
    SequenceRecorder.imageHandler = new Handler(looper);
    Looper metadataLooper = SequenceRecorder.sequenceThread.getLooper();
    SequenceRecorder.metadataHandler = new Handler(metadataLooper);
    // Frames are numbered from 1, so the first image is sessionName_1.jpg.
    recorder.frameCount = 1;
    recorder.listener.onRecordingStopped();

    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    String timeStamp = format.format(new Date());
    String nameExtension = UUID.randomUUID().toString();
    StringBuilder uuidPrefix = new StringBuilder(nameExtension);
    // A UUID string is 36 characters; deleting from index 8 keeps its first 8 characters, giving a
    // name such as the timestamp, "_" and those 8 characters.
    uuidPrefix.delete(8, uuidPrefix.length());
    recorder.sessionName = timeStamp + "_" + uuidPrefix.toString();

    // get the root dir
    File publicDir = StorageUtils.getWelbeTiaExternalDir();
    // get sequence dir
    File parentDir = new File(publicDir, "Sequences");
    StorageUtils.ensureDirectoryExists(parentDir);
    // The parent folder gets a no-media marker and each session gets its own subfolder; an
    // existing folder is reused.
    StorageUtils.createNoMediaFile(parentDir);

    // create dir
    File sequenceDir = new File(parentDir, recorder.sessionName);
    if (!sequenceDir.exists()) {
      sequenceDir.mkdir();
    }
    recorder.sessionDir = sequenceDir;

    // create metadata file
    recorder.metadataFile = new File(recorder.sessionDir,
            recorder.sessionName + "_ImageDetails.json");
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }

  @Override
  public void onAnimationStart(Animation animation) {
    if (!this.activity.recordingInterrupted) {
      AcquisitionStateHolder.AcquisitionState state = this.activity.acquisitionState;
      // READY shows the stop button. RECORDING shows the OK button and enters SAVING.
      if (!state.equals(AcquisitionStateHolder.AcquisitionState.READY)) {
        if (state == AcquisitionStateHolder.AcquisitionState.RECORDING) {
          MainActivity.setShutterBackground(this.activity, R.drawable.selector_camera_button_ok);
          WelbeTia.acquisitionStateHolder.setState(AcquisitionStateHolder.AcquisitionState.SAVING);
        }
      } else {
        MainActivity.setShutterBackground(this.activity, R.drawable.selector_camera_button_stop);
      }
    } else {
      // An interrupted recording goes straight to SAVING, clears the flag, shows the save message
      // and disables the shutter until saving finishes.
      MainActivity.setShutterBackground(this.activity, R.drawable.selector_camera_button_ok);
      this.activity.recordingInterrupted = false;
      WelbeTia.acquisitionStateHolder.setState(AcquisitionStateHolder.AcquisitionState.SAVING);
      this.activity.showMessageView(TaskType.SAVE_FRAMES, null);
      this.activity.shutterButton.setEnabled(false);
    }
  }


}
