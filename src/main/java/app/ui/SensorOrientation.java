/*
 * Turns motion-sensor events into device orientation, shared through one INSTANCE. attach must run
 * first to get the sensor manager and display, then start registers either a rotation-vector
 * sensor or the magnetometer and accelerometer pair. onSensorChanged keeps rotationMatrix current
 * and, at most once every 33 ms, remaps it to the display rotation, converts it to azimuth, pitch
 * and roll, and passes an Orientation to the callback unless frozen.
 */
package app.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.welbetia.ar.control.WelbeTia;

import app.capture.Orientation;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Singleton to handle orientation events.
 *
 */

public enum SensorOrientation implements SensorEventListener
{
	INSTANCE;

	public final float[] quaternion = new float[4];
	/**
	 * Ring buffers holding the last 15 samples as x,y,z triples; queueHeadA and queueHeadM give
	 * the slot for the next triple.
	 */
	public final float[] queueValuesA = new float[3 * 15];
	public final float[] queueValuesM = new float[3 * 15];
	public final float[] accelerometerMedian = new float[3];
	public final float[] geomagneticMedian = new float[3];
	public int queueHeadA = 0;
	public int queueHeadM = 0;
	public final float[] angles = new float[3];
	public final float[] rotationMatrix = new float[16];
	public final float[] remappedR = new float[16];

	public Context context;
	public int accuracy;
	public int lastRotation;
	public Display display;
	public SensorManager sensorManager;
	/**
	 * When false, events no longer update the matrix or the callback, but angleListener still
	 * receives the last angles.
	 */
	public boolean sensorRunning = true;
	/**
	 * While true, rotation changes are not recorded and no Orientation is delivered; the remap
	 * still follows the current display rotation.
	 */
	public boolean frozen = false;
	public long lastUpdate = 0;
	public AngleListener angleListener;
	public OrientationCallback callback;

	/**
	 * Called when phone's orientation sensor has been changed
	 * Accelerometer and magnetic sensors are filtered over the last 15 samples to avoid sporadic values.
	 * Orientation updates are throttled to one every 33 ms.
	 *
	 * @param event  Sensor Event generated after the callback
	 */

	@Override
	public void onSensorChanged(SensorEvent event)
	{
        if (sensorRunning)
        {
	        accuracy = event.accuracy;
	        switch (event.sensor.getType())
	        {
		        case Sensor.TYPE_ROTATION_VECTOR:
		        {
			        int vectorLen = 3;
			        // At most four components are copied because quaternion holds four; before API
			        // 18 only three are taken.
			        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && event.values.length >= 4)
			        {
				        vectorLen = 4;
			        }
			        System.arraycopy(event.values, 0, quaternion, 0, vectorLen);
			        SensorManager.getRotationMatrixFromVector(rotationMatrix, quaternion);
			        break;
		        }
		        case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
		        {
			        int vectorLen = event.values.length < 4 ? 3 : 4;
			        System.arraycopy(event.values, 0, quaternion, 0, vectorLen);
			        SensorManager.getRotationMatrixFromVector(rotationMatrix, quaternion);
			        break;
		        }

		        case Sensor.TYPE_ACCELEROMETER:
		        {
			        // The new triple overwrites the oldest one at slot queueHeadA, then the head
			        // wraps after 15, e.g. 14 becomes 0.
			        System.arraycopy(event.values, 0, queueValuesA, queueHeadA * 3, 3);
			        queueHeadA = (queueHeadA + 1) % 15;
			        medianFilter(queueValuesA, accelerometerMedian);
			        // Each of the two sensors rebuilds the matrix from both medians, so the result
			        // also reflects the other sensor's latest filtered value.
			        SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerMedian, geomagneticMedian);
			        break;
		        }
		        case Sensor.TYPE_MAGNETIC_FIELD:
		        {
			        System.arraycopy(event.values, 0, queueValuesM, queueHeadM * 3, 3);
			        queueHeadM = (queueHeadM + 1) % 15;
			        medianFilter(queueValuesM, geomagneticMedian);
			        SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerMedian, geomagneticMedian);
			        break;
		        }
	        }


	        // At most one orientation update per 33 ms, about 30 per second, however fast events
	        // arrive.
	        if ((System.currentTimeMillis() - lastUpdate) >= 33)
	        {
		        lastUpdate = System.currentTimeMillis();
		        int newRotation = display.getRotation();

		        if (newRotation != lastRotation)
		        {
			        // While frozen, lastRotation keeps its old value, so the same change is seen
			        // again on every later update until unfrozen.
			        if (!frozen)
			        {
				        lastRotation = newRotation;
				        if (callback != null)
					        callback.onRotationChanged();
			        }
		        }
		        float[] R = rotationMatrix, remapR = remappedR;
		        switch (newRotation)
		        {
			        case Surface.ROTATION_0:
				        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Z, remapR);
				        break;
			        case Surface.ROTATION_90:
				        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X, remapR);
				        break;
			        case Surface.ROTATION_180:
				        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapR);
				        break;
			        case Surface.ROTATION_270:
						SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X, remapR);
						break;
		        }
		        SensorManager.getOrientation(remappedR, angles);

				//For a compass Azimuth this should vary between π and -pi,
				// and pitch / roll between -π/2 and π/2
				float[] azimPitchRoll = angles;
		        final double M_PI = Math.PI;
		        // azimPitchRoll is the same array as angles, so the wrap into [-π, π] edits angles
		        // in place; e.g. 3.5 becomes 3.5 - 2π ≈ -2.78.
		        for (int i = 0; i < 3; i++)
		        {
			        while (azimPitchRoll[i] > M_PI)
				        azimPitchRoll[i] -= 2 * M_PI;
			        while (azimPitchRoll[i] < -M_PI)
				        azimPitchRoll[i] += 2 * M_PI;
		        }
		        if (callback != null && !frozen)
		        {
			        Orientation orientation = new Orientation(angles, remappedR);
			        callback.onOrientation(orientation);
		        }
	        }
        }


		// Runs on every event, outside both the sensorRunning check and the 33 ms throttle.
		if (angleListener != null)
        {
	        angleListener.onAngles(angles[0], angles[1], angles[2]);
        }


	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{

	}

	public void attach(Context context)
	{
		this.context = context;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();

		lastRotation = display.getRotation();
	}

	public void start()
	{
		// check for permission
		if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			// A missing fine-location permission is only reported; sensor registration below still
			// happens.
			if (callback != null)
				callback.onLocationPermissionDenied();
		}

		// Rotation vector when the gyroscope setting is on, geomagnetic rotation vector when a
		// secondary sensor exists on API 19+, otherwise the magnetometer and accelerometer through
		// the median filter.
		if (WelbeTia.isUsingGyroscope())
		{
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);

		}
		else if (WelbeTia.hasSecondarySensor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			// Uses the API 19 geomagnetic rotation vector sensor
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
		}
		else
		{
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		}
		lastUpdate = System.currentTimeMillis();
	}

	/**
	 * For each axis i, gathers entries i, i+3, i+6 and so on (15 of them with these buffers),
	 * sorts them and keeps index 7, the middle value. Before 15 samples exist the initial zeros
	 * count too, so after 3 samples the result is 0.
	 */
	public static void medianFilter(float[] queueValues, float[] currentValues)
	{
		int queueSize = queueValues.length / currentValues.length;
		int rows = currentValues.length;
		float[] sortable = new float[queueSize];
		for (int i = 0; i < rows; i++)
		{
			for (int j = 0; j < queueSize; j++)
			{
				sortable[j] = queueValues[rows * j + i];
			}
			Arrays.sort(sortable);
			currentValues[i] = sortable[queueSize / 2];
		}
	}


	/**
	 * Necessary interface to distinguis between rotations and movements
	 */
	public interface OrientationCallback
	{
		void onRotationChanged();
		void onOrientation(Orientation orientation);
		void onLocationPermissionDenied();
	}

	public interface AngleListener
	{
		/**
		 * Receives the latest azimuth, pitch and roll in radians after every sensor event.
		 */
		void onAngles(float azimuth, float pitch, float roll);

	}

	/**
	 * Captures the singleton's rotation, matrix and angles as text, plus LocationTracker's static
	 * altitude, latitude, longitude and accuracy and the last sensor accuracy, at the moment it is
	 * constructed; count is not set here.
	 */
	public class OrientationSnapshot
	{
		public boolean locationEnabled;
		public final int rotationAtCapture = lastRotation;
		public final String rotationMatrixText = Arrays.toString(rotationMatrix);
		public final String angleText = Arrays.toString(angles);
		public final Float[] location = {LocationTracker.altitude, LocationTracker.latitude, LocationTracker.longitude};
		public final float locationAccuracy = LocationTracker.accuracy;
		public final int sensorAccuracy = accuracy;
		public int count;
		public final long timestamp = Calendar.getInstance().getTimeInMillis();

		public OrientationSnapshot()
		{
			locationEnabled = WelbeTia.isUsingGyroscope();
		}
	}
}
