/*
 * Shows a seek bar's progress in half steps on a label, so progress 7 reads as 3.5; only progress
 * changes update it, whether or not the user made them.
 */
package app.ui;

import android.widget.SeekBar;
import android.widget.TextView;

import com.welbetia.ar.control.LandingActivity;

public class SeekBarLabelListener implements SeekBar.OnSeekBarChangeListener {

    public final TextView label;

    public SeekBarLabelListener(LandingActivity activity, TextView label) {
        this.label = label;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        label.setText(String.valueOf(progress * 0.5f));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
