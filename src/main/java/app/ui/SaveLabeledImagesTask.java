/*
 * Background task that saves the current panorama's labeled render layers as numbered JPEG files
 * in the labeled-renders folder. When the first argument is true, it also writes the panorama
 * metadata as JSON. After the images are written, it adds GPS coordinates to the EXIF data of the
 * first image. Back on the UI thread, it shows the preview as ready and marks the images as saved,
 * whether or not anything was written.
 */
package app.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;

import app.peaks.OfflineStorage;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.control.MainActivity;
import com.welbetia.ar.control.WelbeTia;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class SaveLabeledImagesTask extends AsyncTask<Boolean, Void, Void> {

  public final MainActivity activity;

  public SaveLabeledImagesTask(MainActivity mainActivity) {
    this.activity = mainActivity;
  }

  @Override
  public Void doInBackground(Boolean[] saveRequest) {
    // A missing argument counts as false, so execute() with no arguments saves only in debug mode.
    boolean saveLabeledImages = saveRequest.length > 0 && saveRequest[0];
    // From API 33 the app's own folder needs no permission.
    boolean userNotAllowedToWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(WelbeTia.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED;
    // Nothing is written when the permission is denied, or when neither debug mode nor the argument
    // asks for it.
    if (!userNotAllowedToWrite && (WelbeTia.debugMode || saveLabeledImages)) {
      List<Mat> labeledImages = WelbeTia.sessionController.getCurrentPanorama().currentSet.layers;
      JSONObject json = WelbeTia.sessionController.getCurrentPanorama().currentSet.metadata;
      // The JSON file is written only on explicit request, not for debug mode alone. remove drops
      // "skyline" from the panorama's own metadata object, not from a copy.
      if (saveLabeledImages && json != null) {
        json.remove("skyline");
        File jsonFile = new File(OfflineStorage.getLabeledRendersDir().getAbsolutePath() + File.separator + "labeledRender.json");
        try {
          FileWriter fileWriter = new FileWriter(jsonFile);
          fileWriter.write(json.toString());
          fileWriter.flush();
          fileWriter.close();
        } catch (IOException e) {
          e.printStackTrace();
        }

        FirebaseCrashlytics.getInstance().recordException(new Exception("no peaks in current locationnn"));

      }
      String totalPathLabeled = OfflineStorage.getLabeledRendersDir().getAbsolutePath()
              + File.separator
              + "labeledRender";
      // Layer index 0 is saved as labeledRender1.jpg, index 1 as labeledRender2.jpg, and so on,
      // replacing earlier files of the same name.
      for (int num = 0; num < labeledImages.size(); ++num) {
        Mat mat = labeledImages.get(num);
        Imgcodecs.imwrite(new StringBuilder(totalPathLabeled).append(num + 1).append(".jpg").toString(), mat);
      }

      try {

        // Only the first image receives GPS tags, taken from the current panorama set's location.
        ExifInterface exifInterface = new ExifInterface(OfflineStorage.getLabeledRendersDir().getAbsolutePath() + File.separator +
                "labeledRender" + 1 + ".jpg");
        MainActivity.writeGpsExif(this.activity,
                exifInterface,
                WelbeTia.sessionController.getCurrentPanorama().currentSet.location.latitude,
                WelbeTia.sessionController.getCurrentPanorama().currentSet.location.longitude);
        exifInterface.saveAttributes();

      } catch (Exception ignored) {
      }
    }
    return null;
  }

  @Override
  public void onPostExecute(Void aVoid) {
    super.onPostExecute(aVoid);
    MainActivity.showPreviewReadyFor(activity);
    MainActivity.locationPolicy.imagesSaved = true;
  }
}
