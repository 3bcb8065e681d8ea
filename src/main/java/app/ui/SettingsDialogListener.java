/*
 * Applies the settings dialog when its confirm view is clicked. onClick copies the chosen search
 * mode, view range, peak count, debug flag, step and threshold into WelbeTia, CaptureSession and
 * FeatureExtractor, writes them to the activity's preferences, and toggles the debug badge and
 * drawer lock. It then saves the sensor choice and, when the fake-location switch is on, validates
 * and stores the typed coordinates before dismissing the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.welbetia.ar.R;
import com.welbetia.ar.control.LandingActivity;
import com.welbetia.ar.control.WelbeTia;

import app.capture.CaptureSession;
import app.peaks.Preferences;
import app.feature.FeatureExtractor;
import app.util.AppUtils;

public class SettingsDialogListener implements View.OnClickListener
{
	public final Dialog dialog;
	public final RadioGroup cvConfigGroup;
	public final TextView proximityView;
	public final TextView alignmentsView;
	public final RadioGroup pixelsPerDegreeGroup;
	public final RadioGroup debugGroup;
	public final LandingActivity activity;
	public final SeekBar thresholdBar;
	public final Switch fakeLocationSwitch;
	public final Switch sensorSwitch;
	public final EditText latitudeField;
	public final EditText longitudeField;
	public final EditText altitudeField;

	/**
	 * Creates listener for the settings dialog.
	 *
	 * @param dialog settings dialog
	 */
	public SettingsDialogListener(LandingActivity activity, RadioGroup cvConfigGroup,
								  TextView proximityView, TextView alignmentsView,
								  RadioGroup debugGroup, RadioGroup pixelsPerDegreeGroup,
								  SeekBar thresholdBar, Dialog dialog, Switch sensorSwitch, Switch fakeLocationSwitch,
								  EditText latitudeField, EditText longitudeField, EditText altitudeField)
	{
		this.activity = activity;
		this.cvConfigGroup = cvConfigGroup;
		this.proximityView = proximityView;
		this.alignmentsView = alignmentsView;
		this.debugGroup = debugGroup;
		this.pixelsPerDegreeGroup = pixelsPerDegreeGroup;
		this.thresholdBar = thresholdBar;
		this.dialog = dialog;
		this.sensorSwitch = sensorSwitch;
		this.fakeLocationSwitch = fakeLocationSwitch;
		this.latitudeField = latitudeField;
		this.longitudeField = longitudeField;
		this.altitudeField = altitudeField;
	}

	@Override
	public void onClick(View v)
	{
		// applies and optionally save settings
		WelbeTia.searchModeCode = AppUtils.getModeCode(cvConfigGroup.getCheckedRadioButtonId());
		// Both text views must hold plain numbers; Float.parseFloat and Integer.parseInt throw on
		// anything else, and nothing here catches that.
		WelbeTia.viewRange = Float.parseFloat((String) proximityView.getText());
		WelbeTia.maxVisiblePeaks = Integer.parseInt((String) alignmentsView.getText());
		WelbeTia.debugMode = debugGroup.getCheckedRadioButtonId() == R.id.button_debug_on;
		// The 10-pixel button gives 10 and any other choice gives 5, and MAX_CANDIDATES takes the
		// same value.
		WelbeTia.rangeStep = (pixelsPerDegreeGroup.getCheckedRadioButtonId() == R.id.button_pixels_10) ? 10 : 5;
		CaptureSession.MAX_CANDIDATES = WelbeTia.rangeStep;
		// The seek bar's progress becomes FeatureExtractor.threshold directly and is saved as
		// defaultCVThreshold.
		int threshold = thresholdBar.getProgress();
		FeatureExtractor.threshold = threshold;

		SharedPreferences.Editor editor = activity.prefs.edit();
		// clear() drops everything kept in activity.prefs before the six keys are written; each
		// apply() writes in the background.
		editor.clear();
		editor.putInt("defaultCVconfig", WelbeTia.searchModeCode).apply();
		editor.putFloat("defaultCVpeaksProximity", WelbeTia.viewRange).apply();
		editor.putInt("defaultCValignments", WelbeTia.maxVisiblePeaks).apply();
		editor.putBoolean("defaultCVdebugVersion", WelbeTia.debugMode).apply();
		editor.putInt("defaultCVpixelsPerDegree", WelbeTia.rangeStep).apply();
		editor.putInt("defaultCVThreshold", threshold).apply();

		// options_switch is looked up in the dialog rather than passed in, and it also sets the
		// debug-options preference.
		Switch switchView = dialog.findViewById(R.id.options_switch);

		if (switchView.isChecked())
		{
			activity.debugBadge.setVisibility(View.VISIBLE);
			activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			Preferences.setDebugOptions(activity.getApplicationContext(), true);
		}
		else
		{
			activity.debugBadge.setVisibility(View.INVISIBLE);
			activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			Preferences.setDebugOptions(activity.getApplicationContext(), false);
		}

		// A disabled sensor switch leaves the saved gyroscope setting untouched.
		if ( sensorSwitch.isEnabled() )
			WelbeTia.saveGyroscopeSetting(sensorSwitch.isChecked());

		boolean useFakeLocation = fakeLocationSwitch.isChecked();
		// With the switch off no fields are read and this stays true, so USING_FAKE_LOCATION can
		// still be turned off below.
		boolean fakeLocationEdited = true;

		if (useFakeLocation)
		{
			String latitudeText = latitudeField != null ? latitudeField.getText().toString() : "";
			String longitudeText = longitudeField != null ? longitudeField.getText().toString() : "";
			// An empty or missing altitude defaults to 0.0, while latitude and longitude must both
			// be non-empty; a null field counts as empty.
			String altitudeText = "0.0";
			if (altitudeField != null && !altitudeField.getText().toString().isEmpty())
			{
				altitudeText = altitudeField.getText().toString();
			}

			if (!latitudeText.isEmpty() && !longitudeText.isEmpty())
			{
				try
				{
					// A non-numeric entry such as "abc" throws NumberFormatException, caught
					// below: a toast appears and USING_FAKE_LOCATION is left as it was.
					float latitude = Float.valueOf(latitudeText);
					float longitude = Float.valueOf(longitudeText);
					float altitude = Float.valueOf(altitudeText);
					Context applicationContext = activity.getApplicationContext();
					String location = "{ lat: "+altitude+", long: "+longitude+", alt: "+latitude+ "}";

					// The text is stored under FAKE_LOCATION in the "preference_file_key" file,
					// not in activity.prefs.
					SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE);
					SharedPreferences.Editor locationEditor = sharedPreferences.edit();
					locationEditor.putString("FAKE_LOCATION", location);
					locationEditor.apply();
				} catch (Exception e)
				{
					e.printStackTrace();
					Toast.makeText(activity.getApplicationContext(), "invalid values for location", Toast.LENGTH_SHORT).show();
					fakeLocationEdited = false;
				}
			}
			else
			{
				Toast.makeText(activity.getApplicationContext(), "latitude and longitude are mandatory", Toast.LENGTH_SHORT).show();
				fakeLocationEdited = false;
			}
		}
		if (fakeLocationEdited)
		{
			// only update location preference if different from last applied value
			if (useFakeLocation != Preferences.isFakeLocationUsed(activity.getApplicationContext()))
			{
				Context applicationContext = activity.getApplicationContext();

				SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE);
				SharedPreferences.Editor locationEditor = sharedPreferences.edit();
				locationEditor.putBoolean("USING_FAKE_LOCATION", useFakeLocation);
				locationEditor.apply();
			}
		}

		// The dialog closes even after a rejected fake location; the other settings above have
		// already been applied.
		dialog.dismiss();
	}
}
