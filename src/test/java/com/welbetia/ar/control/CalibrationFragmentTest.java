package com.welbetia.ar.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.AnimationDrawable;

import androidx.fragment.app.FragmentActivity;

import com.welbetia.ar.AppTestRunner;
import com.welbetia.ar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 9's sensor calibration: five movements, 10 each on the bar, then the host goes on. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class CalibrationFragmentTest {

    public static class Host extends FragmentActivity implements CalibrationFragment.CalibrationListener {
        public int calibrated;
        public AnimationDrawable animation;

        @Override
        public void onCalibrated(AnimationDrawable animation) {
            calibrated++;
            this.animation = animation;
        }
    }

    private Host host;
    private CalibrationFragment fragment;

    @Before
    public void setUp() {
        WelbeTia.appContext = RuntimeEnvironment.getApplication();
        host = Robolectric.buildActivity(Host.class).setup().get();
        fragment = new CalibrationFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.startCalibration();
    }

    @Test
    public void eachMovementAddsTenAndAllFiveEndTheCalibration() {
        for (int sector = 0; sector < 9; sector++) {
            fragment.onAngles((float) (-Math.PI + 0.05 + sector * 0.2), 0f, 0f);
        }
        assertEquals(0, fragment.progressBar.getProgress());
        fragment.onAngles((float) (-Math.PI + 0.05 + 9 * 0.2), 0f, 0f);
        assertEquals(10, fragment.progressBar.getProgress());
        fragment.onAngles(0f, -0.6f, 0f);
        fragment.onAngles(0f, 0.6f, 0f);
        fragment.onAngles(0f, 0f, -1f);
        assertEquals(40, fragment.progressBar.getProgress());
        assertEquals(0, host.calibrated);
        fragment.onAngles(0f, 0f, 1f);
        assertEquals(50, fragment.progressBar.getProgress());
        assertEquals(1, host.calibrated);
        assertNull(WelbeTia.sensorProvider.angleListener);
        assertFalse(WelbeTia.sensorProvider.frozen);
    }

    @Test
    public void anEarlySkipHandsOverTheAnimation() {
        // the animation starts in a posted runnable that has not run yet
        host.findViewById(R.id.bsButton).performClick();
        assertEquals(1, host.calibrated);
        assertNotNull(host.animation);
        assertSame(fragment.animation, host.animation);
        assertFalse(host.findViewById(R.id.bsButton).isEnabled());
    }
}
