/*
 * Sets one label's text from the toggle state: checked gives the upper-horizon string and
 * unchecked gives the peaks string, each read through the activity's getString.
 */
package app.ui;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.welbetia.ar.R;
import com.welbetia.ar.control.LandingActivity;

public class ToggleLabelListener implements CompoundButton.OnCheckedChangeListener
{
	public final LandingActivity activity;
	public final TextView label;

	public ToggleLabelListener(LandingActivity activity, TextView label)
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
