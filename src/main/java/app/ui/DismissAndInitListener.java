/*
 * On click, dismisses the activity's alert dialog and, half a second later on the main handler,
 * restarts the panorama update from a fresh location snapshot.
 */
package app.ui;

import android.view.View;

import app.capture.Location2;

import com.welbetia.ar.control.MainActivity;
import com.welbetia.ar.control.WelbeTia;

public class DismissAndInitListener implements View.OnClickListener {

  public final MainActivity activity;

  public DismissAndInitListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    this.activity.alertDialog.dismiss();
    // The 500 ms delay runs the update after the dismissal rather than inside the click.
    MainActivity.mainHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Location2 snapshot = MainActivity.locationPolicy.snapshot();
        // The state is set to INITIALIZED before updatePanorama is called.
        WelbeTia.sessionController.state = SessionController.UpdateState.INITIALIZED;
        WelbeTia.sessionController.updatePanorama(true, snapshot, null, false);
      }
    }, 500L);
  }
}
