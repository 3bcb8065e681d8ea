/*
 * Checks that Preferences.getFakeLocation gives null, rather than failing, both when nothing is
 * stored and when the stored string cannot be read as a full location.
 */
package app.peaks;

import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.welbetia.ar.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class PreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void malformedFakeLocationReadsAsNone() {
        assertNull(Preferences.getFakeLocation(context));
        // Written straight into the file and key the reader uses, bypassing any setter; commit()
        // makes it visible before the read.
        context.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).edit()
                .putString("FAKE_LOCATION", "{ lat: 1.0 }").commit();
        assertNull(Preferences.getFakeLocation(context));
    }
}
