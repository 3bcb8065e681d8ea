/*
 * Shows or hides three fake-location input fields as a switch toggles. When checked, each non-null
 * field is made visible and editable and, if Preferences holds a fake location, is prefilled with
 * its latitude, longitude or altitude; when unchecked, each non-null field is hidden and disabled.
 * Any of the three fields may be null and is then skipped.
 */
package app.ui;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.welbetia.ar.control.LandingActivity;

import app.peaks.Preferences;

public class FakeLocationToggleListener implements CompoundButton.OnCheckedChangeListener
{
	public final LandingActivity activity;
	public final EditText latitudeField;
	public final EditText longitudeField;
	public final EditText altitudeField;

	public FakeLocationToggleListener(LandingActivity activity, EditText latitudeField, EditText longitudeField, EditText altitudeField)
	{
		this.activity = activity;
		this.latitudeField = latitudeField;
		this.longitudeField = longitudeField;
		this.altitudeField = altitudeField;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if(isChecked)
		{
			if(latitudeField != null)
			{
				latitudeField.setVisibility(View.VISIBLE);
				latitudeField.setEnabled(true);
			}

			if(longitudeField != null)
			{
				longitudeField.setVisibility(View.VISIBLE);
				longitudeField.setEnabled(true);
			}

			if(altitudeField != null)
			{
				altitudeField.setVisibility(View.VISIBLE);
				altitudeField.setEnabled(true);
			}

			// With no saved location the fields keep whatever text they already hold; each setText
			// reads the saved location again.
			if(Preferences.getFakeLocation(activity.getApplicationContext()) != null)
			{
				if(latitudeField != null)
					latitudeField.setText(String.valueOf(Preferences.getFakeLocation(activity.getApplicationContext()).latitude));
				if(longitudeField != null)
					longitudeField.setText(String.valueOf(Preferences.getFakeLocation(activity.getApplicationContext()).longitude));
				if(altitudeField != null)
					altitudeField.setText(String.valueOf(Preferences.getFakeLocation(activity.getApplicationContext()).altitude));
			}

		}
		else
		{
			if( latitudeField != null)
			{
				// GONE also removes the field from the layout, and the typed text stays in place
				// for the next time the switch is turned on.
				latitudeField.setVisibility(View.GONE);
				latitudeField.setEnabled(false);
			}
			if( longitudeField != null)
			{
				longitudeField.setVisibility(View.GONE);
				longitudeField.setEnabled(false);
			}

			if( altitudeField != null)
			{
				altitudeField.setVisibility(View.GONE);
				altitudeField.setEnabled(false);
			}
		}
	}
}
