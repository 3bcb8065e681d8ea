/*
 * When run, it shows the saving-frames state on the given main activity and then starts the
 * slide-in animation on its shutter button.
 */
package app.ui;

import com.welbetia.ar.control.MainActivity;

public class AnimatedStartRunnable implements Runnable {
  public final MainActivity activity;

  public AnimatedStartRunnable(MainActivity mainActivity) {
    this.activity = mainActivity;
  }

  @Override
  public void run() {
    MainActivity.showSavingFrames(this.activity);
    this.activity.shutterButton.startAnimation(this.activity.slideInAnimation);
  }
}
