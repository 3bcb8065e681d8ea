/*
 * Feeds synthetic accelerometer and magnetometer events into the SensorOrientation singleton and
 * reads back its azimuth and callbacks. The hold helper fills both 15-sample median windows, then
 * zeroes lastUpdate so one more event passes the 33 ms throttle and recomputes the angles. The
 * compass turns from north to east, and a single spike is shown not to move the median. The
 * throttle, the frozen flag and a display rotation are each checked to gate the callbacks.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.view.Display;
import android.view.WindowManager;

import com.welbetia.ar.AppTestRunner;

import app.capture.Orientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The AR view's orientation service: filtered accelerometer and compass, throttled, remapped to the screen. */
@RunWith(AppTestRunner.class)
public class SensorOrientationTest {

    /**
     * The singleton keeps its windows, flags and callback across tests, so the callback is cleared
     * again at the end.
     */
    private final SensorOrientation so = SensorOrientation.INSTANCE;
    /**
     * Counters kept in an array so the anonymous callback can increment them.
     */
    private final int[] calls = new int[2]; // orientations, rotation changes

    private void feed(int type, float... values) {
        so.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).build());
    }

    /** Fills both 15-sample windows, the last event passing the 33 ms throttle. */
    private void hold(float[] gravity, float[] field) {
        for (int i = 0; i < 15; i++) {
            feed(Sensor.TYPE_ACCELEROMETER, gravity);
            feed(Sensor.TYPE_MAGNETIC_FIELD, field);
        }
        // With the last pass time at zero, the next event is always more than 33 ms after it,
        // whatever the clock reads.
        so.lastUpdate = 0;
        feed(Sensor.TYPE_ACCELEROMETER, gravity);
    }

    @Test
    public void portraitCameraAzimuthFollowsTheCompassThroughTheMedianAndTheThrottle() {
        Context context = RuntimeEnvironment.getApplication();
        so.attach(context);
        so.frozen = false;
        so.callback = new SensorOrientation.OrientationCallback() {
            public void onRotationChanged() { calls[1]++; }
            public void onOrientation(Orientation orientation) { calls[0]++; }
            public void onLocationPermissionDenied() { }
        };
        // Gravity along +y only: the phone stands upright in portrait.
        float[] upright = {0f, 9.81f, 0f};
        // upright portrait phone, back camera (-z) facing north, then east (north = -x)
        hold(upright, new float[]{0f, -40f, -20f});
        assertEquals(0.0, so.angles[0], 0.01);
        assertEquals(0.0, so.angles[1], 0.01);
        hold(upright, new float[]{-20f, -40f, 0f});
        // The horizontal field turned a quarter circle, so the azimuth reads pi/2.
        assertEquals(Math.PI / 2, so.angles[0], 0.01);
        // one spike among 15 samples leaves the median, and so the azimuth, unchanged
        feed(Sensor.TYPE_MAGNETIC_FIELD, 500f, 500f, 500f);
        so.lastUpdate = 0;
        feed(Sensor.TYPE_ACCELEROMETER, upright);
        assertEquals(Math.PI / 2, so.angles[0], 0.01);

        // within 33 ms of the last pass nothing is delivered
        int delivered = calls[0];
        // A last pass at the current time puts the next event inside the throttle window.
        so.lastUpdate = System.currentTimeMillis();
        feed(Sensor.TYPE_ACCELEROMETER, upright);
        assertEquals(delivered, calls[0]);

        // a screen rotation is reported once, and not while frozen (calibration)
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        so.frozen = true;
        shadowOf(display).setRotation(1);
        so.lastUpdate = 0;
        feed(Sensor.TYPE_ACCELEROMETER, upright);
        assertEquals(0, calls[1]);
        // Frozen also withholds the orientation itself, not only the rotation change.
        assertEquals(delivered, calls[0]);
        so.frozen = false;
        so.lastUpdate = 0;
        feed(Sensor.TYPE_ACCELEROMETER, upright);
        // Once unfrozen, the pending rotation 1 is reported exactly once and remembered as
        // lastRotation.
        assertEquals(1, calls[1]);
        assertEquals(1, so.lastRotation);
        // Detached so later events on the shared singleton don't reach this instance's counters.
        so.callback = null;
    }
}
