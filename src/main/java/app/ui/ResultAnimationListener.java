/*
 * Chains animations on the shutter button: at start it records the current acquisition state into
 * the activity, and at end it starts the slide-out animation.
 */
package app.ui;

import android.view.animation.Animation;

import com.welbetia.ar.control.MainActivity;
import com.welbetia.ar.control.WelbeTia;

public class ResultAnimationListener implements Animation.AnimationListener {
  public final MainActivity activity;

  public ResultAnimationListener(MainActivity mainActivity) {
    this.activity = mainActivity;
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    this.activity.shutterButton.startAnimation(activity.slideOutAnimation);
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }

  @Override
  public void onAnimationStart(Animation animation) {
    // This snapshot is what RecordingAnimationListener later compares against.
    this.activity.acquisitionState = WelbeTia.acquisitionStateHolder.state;
  }
}
