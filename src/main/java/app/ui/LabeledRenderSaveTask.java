/*
 * Writes each image layer of the session's current panorama to JPEG files on a background thread.
 * Files are named labeledRender1.jpg, labeledRender2.jpg and so on in the labeled renders
 * directory, so a later run overwrites earlier files that have the same index.
 */
package app.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.control.SimulatorActivity;

import app.peaks.OfflineStorage;

import java.io.File;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Saves current labeled render from results on recognition.
 */

public class LabeledRenderSaveTask extends AsyncTask<Void, Void, Void>
{
	/**
	 * The activity argument is not kept.
	 */
	public LabeledRenderSaveTask(SimulatorActivity activity)
	{

	}

	@Override
	public Void doInBackground(Void[] params)
	{
		// check for permission (from API 33 the app's own folder needs none)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				|| ContextCompat.checkSelfPermission(WelbeTia.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED)
		{
			// Below API 33 this runs only when WRITE_EXTERNAL_STORAGE is not denied; otherwise the
			// task writes nothing and returns null.
			List<Mat> results = WelbeTia.sessionController.getCurrentPanorama().currentSet.layers;
			String saveName = OfflineStorage.getLabeledRendersDir().getAbsolutePath() + File.separator + "labeledRender";
			// Index i is written as i+1, so three layers give labeledRender1 to labeledRender3.
			for(int i = 0; i < results.size() ; ++i)
			{
				Mat m = results.get(i);
				Imgcodecs.imwrite(saveName + (i+1) + ".jpg", m);
			}
		}

		return null;
	}

	@Override
	public void onPostExecute(Void aVoid)
	{
		super.onPostExecute(aVoid);
	}
}
