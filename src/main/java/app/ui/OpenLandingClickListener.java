/*
 * On click, releases the main activity's resources, opens the landing activity and finishes the
 * main activity.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.welbetia.ar.control.LandingActivity;
import com.welbetia.ar.control.MainActivity;

public class OpenLandingClickListener implements View.OnClickListener {

  public final MainActivity activity;

  public OpenLandingClickListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    MainActivity.releaseFromActivity(this.activity);
    Intent menuIntent = new Intent(activity.getApplicationContext(), LandingActivity.class);
    // CLEAR_TOP removes any activities above an existing landing activity instead of stacking a
    // new one on top.
    menuIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivity(menuIntent);
    activity.finish();
  }
}
