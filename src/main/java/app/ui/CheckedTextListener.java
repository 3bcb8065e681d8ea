/*
 * Swaps the text of one label as a toggle changes: checked shows the upper-horizon string resource
 * and unchecked shows the peaks one, each read through the activity's getString so the activity's
 * current resources apply.
 */
package app.ui;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.welbetia.ar.R;
import com.welbetia.ar.control.LandingActivity;

/**
 * Listener that updates the label text when the toggle changes
 */

public class CheckedTextListener implements CompoundButton.OnCheckedChangeListener
{
	public final LandingActivity activity;
	public final TextView label;

	public CheckedTextListener(LandingActivity activity, TextView label)
	{
		this.activity = activity;
		this.label = label;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (isChecked)
		{
			label.setText(activity.getString(R.string.show_upper_horizon_label));
		}
		else
		{
			label.setText(activity.getString(R.string.show_peaks_label));
		}
	}

}
