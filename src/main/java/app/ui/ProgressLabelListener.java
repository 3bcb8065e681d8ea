/*
 * Seek bar listener that mirrors the bar's current value into a text label; touch start and stop
 * are ignored.
 */
package app.ui;

import android.widget.SeekBar;
import android.widget.TextView;

import com.welbetia.ar.control.LandingActivity;

public class ProgressLabelListener implements SeekBar.OnSeekBarChangeListener {

  public final TextView label;

  public ProgressLabelListener(LandingActivity activity, TextView rangeProgressLabel) {
    this.label = rangeProgressLabel;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Updates for both user drags and programmatic changes, since fromUser is not checked.
    this.label.setText(String.valueOf(progress));
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }
}
