/*
 * Opens the landing screen's settings dialog through onConfigButtonClick, sets its widgets and
 * presses Confirm. The first test checks that a fake location is stored only when both latitude
 * and longitude are filled, and that toggling the switch refills the fields from the stored value.
 * The second checks that Confirm copies the detection settings into the app's static fields and
 * into a separate preference file.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.welbetia.ar.AppTestRunner;
import com.welbetia.ar.R;
import com.welbetia.ar.control.LandingActivity;
import com.welbetia.ar.control.WelbeTia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.capture.CaptureSession;
import app.capture.Location2;
import app.feature.FeatureExtractor;
import app.peaks.Preferences;

/** The landing screen's peak-detection settings dialog and what Confirm stores. */
@RunWith(AppTestRunner.class)
public class SettingsDialogListenerTest {

    /**
     * JUnit builds a new test object per test, so each test gets a freshly set-up activity.
     */
    private final LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
    private final Context context = activity.getApplicationContext();

    private Dialog openDialog() {
        // Opens the dialog; ShadowDialog hands back the one shown most recently.
        activity.onConfigButtonClick(null);
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void storesTheFakeLocationOnlyWithLatitudeAndLongitude() {
        Dialog dialog = openDialog();
        ((Switch) dialog.findViewById(R.id.toggle_fake_location)).setChecked(true);
        type(dialog, R.id.fake_latitude, "46.5");
        dialog.findViewById(R.id.button_peak_confirm).performClick();
        // Latitude alone is not enough: nothing is stored, yet Confirm still closes the dialog.
        assertFalse(Preferences.isFakeLocationUsed(context));
        assertFalse(dialog.isShowing());

        dialog = openDialog();
        ((Switch) dialog.findViewById(R.id.toggle_fake_location)).setChecked(true);
        type(dialog, R.id.fake_latitude, "46.5");
        type(dialog, R.id.fake_longitude, "7.9");
        // With all three fields filled, the location is stored, altitude included.
        type(dialog, R.id.fake_altitude, "3000");
        dialog.findViewById(R.id.button_peak_confirm).performClick();
        assertTrue(Preferences.isFakeLocationUsed(context));
        Location2 stored = Preferences.getFakeLocation(context);
        assertEquals(46.5f, stored.latitude, 1e-4f);
        assertEquals(7.9f, stored.longitude, 1e-4f);
        assertEquals(3000f, stored.altitude, 1e-2f);

        // switching the fake location off and on again refills the fields from the stored value
        dialog = openDialog();
        Switch fake = dialog.findViewById(R.id.toggle_fake_location);
        // The latitude field is emptied first, so the "46.5" seen after toggling can only come
        // from the stored location.
        type(dialog, R.id.fake_latitude, "");
        fake.setChecked(false);
        fake.setChecked(true);
        assertEquals("46.5", ((EditText) dialog.findViewById(R.id.fake_latitude)).getText().toString());
    }

    @Test
    public void confirmAppliesAndStoresTheDetectionSettings() {
        // Stored beforehand so the dialog's debug switch starts on; the debugOptions check at the
        // end relies on it.
        Preferences.setDebugOptions(context, true);
        Dialog dialog = openDialog();
        ((RadioButton) dialog.findViewById(R.id.radio_mode_local)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.button_debug_on)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.button_pixels_10)).setChecked(true);
        ((SeekBar) dialog.findViewById(R.id.settings_binarization_threshold)).setProgress(100);
        dialog.findViewById(R.id.button_peak_confirm).performClick();

        // The local mode radio button maps to search mode code 2.
        assertEquals(2, WelbeTia.searchModeCode);
        assertTrue(WelbeTia.debugMode);
        assertEquals(10, WelbeTia.rangeStep);
        // The 10 pixels choice sets both the range step and MAX_CANDIDATES.
        assertEquals(10, CaptureSession.MAX_CANDIDATES);
        assertEquals(100, FeatureExtractor.threshold);
        // The detection settings live in their own preference file, apart from
        // preference_file_key.
        SharedPreferences config = context.getSharedPreferences("WelbeTiaConfig", Context.MODE_PRIVATE);
        assertEquals(2, config.getInt("defaultCVconfig", -1));
        assertEquals(100, config.getInt("defaultCVThreshold", -1));
        assertEquals(10, config.getInt("defaultCVpixelsPerDegree", -1));
        assertTrue(config.getBoolean("defaultCVdebugVersion", false));
        // the debug options switch starts from the stored setting, so Confirm keeps them on
        assertTrue(context.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).getBoolean("debugOptions", false));
        // After Confirm the navigation drawer is unlocked.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.drawerLayout.getDrawerLockMode(GravityCompat.START));
    }
}
