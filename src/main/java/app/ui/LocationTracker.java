/*
 * Keeps the device's latest accepted location fix and decides which fixes from LocationService
 * replace it. The constructor seeds the static copies from a last known fix and registers itself
 * as LocationService's callback; onLocation forwards a fix to propagateNewLocation when it moved
 * farther than minAccuracy or is newer and more accurate, and propagateNewLocation updates the
 * statics, WelbeTia.lastLocation and the listener. Location, coordinates, accuracy and listener
 * are static, so all instances share them.
 */
package app.ui;

import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.google.android.gms.common.api.Status;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.control.WelbeTia;

import app.capture.Location2;
import app.location.LocationService;

import java.io.Serializable;
import java.util.Date;

/**
 * Class to access and control latitude, longitude and altitude from LocationService
 *
 */


public class LocationTracker implements LocationService.LocationCallback, Serializable
{

	public static interface LocationTrackerListener
	{
		void onLocationPropagated(Location location, boolean notify);
		void onStatusError(Status status);
		void onLocationPermissionDenied();
	}

	/**
	 * Fixes are looked at only while this is true; propagateNewLocation clears it, and the
	 * constructor and onSettingsSatisfied set it again.
	 */
	public boolean fresh;
	/**
	 * Threshold in metres, at least 30: the constructor takes the larger of 30 and the first fix's
	 * accuracy, so an accuracy of 50 gives 50 and one of 12 gives 30.
	 */
	public float minAccuracy;
	public boolean notifyPending = false;
	/**
	 * Set once labelled images of this session were saved.
	 */
	public boolean imagesSaved = false;
	public static LocationTrackerListener listener;
	public static Location location;
	public static float altitude;
	public static float longitude;
	public static float latitude;
	public static float accuracy;



	public LocationTracker(Location lastLocation)
	{
		this.location = lastLocation;
		altitude = (float) location.getAltitude();
		longitude = (float) location.getLongitude();
		latitude = (float) location.getLatitude();
		accuracy = location.getAccuracy();
		fresh = true;
		if(lastLocation.getAccuracy() >= 30)
			minAccuracy = lastLocation.getAccuracy();
		else
			minAccuracy = 30;
		LocationService.getInstance().callback = this;
	}

	@Override
	public void onLocation(Location newLocation)
	{
		if (fresh)
		{
			if(isSignificantChange(newLocation) || isFixMoreAccurate(newLocation))
			{
				// Only a threshold above 30 moves: it becomes the new fix's accuracy floored at
				// 30, e.g. 50 with a 40 m fix gives 40, and with a 20 m fix gives 30.
				if(minAccuracy > 30)
				{
					if(newLocation.getAccuracy() > 30)
						minAccuracy = newLocation.getAccuracy();
					else
						minAccuracy = 30;
				}

				propagateNewLocation(newLocation);
			}
			else
			{
				// A rejected fix re-stamps the kept one with the current time, so the two-minute
				// window in isFixMoreAccurate restarts from now.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
				}
				location.setTime(new Date().getTime());
			}
		}

	}

	@Override
	public void onSettingsSatisfied()
	{
		fresh = true;
	}

	@Override
	public void onPermissionDenied()
	{
		if (listener != null)
			listener.onLocationPermissionDenied();
	}

	@Override
	public void onSettingsError(Status status)
    {
	    if (listener != null)
    	{
		    listener.onStatusError(status);
	    }
	    else
	    {
		    // Lets setListener ask LocationService to check settings again once a listener exists.
		    notifyPending = true;
	    }
    }

	public final void propagateNewLocation(Location newLocation)
	{


		if(newLocation == null)
		{
			FirebaseCrashlytics api = FirebaseCrashlytics.getInstance();
			api.log("New location is null");
			api.recordException(new Exception("propagateNewLocation(Location newLocation) newLocation== null" ));
			return;
		}
		boolean significantChange = true;
		fresh = false;
		if(location == null)
		{
			FirebaseCrashlytics api = FirebaseCrashlytics.getInstance();
			api.log("On PropagateNewLocation() Current location is null");
		}
		else
		{
	        // compute distance between location samples
			significantChange = isSignificantChange(newLocation);
        }
        location = newLocation;
        altitude = (float) location.getAltitude();
        longitude = (float) location.getLongitude();
        latitude = (float) location.getLatitude();
        accuracy = location.getAccuracy();

		WelbeTia.lastLocation = location;

        if (listener != null)
        {
            listener.onLocationPropagated(location, significantChange);
        }
	}

	public void refresh()
	{
		LocationService.getInstance().requestUpdates(60000 /* 1 minute */);
		// Re-sending the same fix gives a distance of 0, so listeners get notify false.
		propagateNewLocation(location);
	}

	public final boolean isSignificantChange(Location newLocation) {
		// compare the new location with the current in order to know the user's progress (significant change)
		float distance = location.distanceTo(newLocation);
		// True when the accuracy radius shrinks by more than minAccuracy: with 30, an old 80 and a
		// new 40 give -40 < -30, so even a long move is not counted as significant.
		boolean accuracyGained = (int) (newLocation.getAccuracy() - location.getAccuracy()) < -minAccuracy;
		return distance > minAccuracy && (!accuracyGained);
	}

	private boolean isFixMoreAccurate(Location newLocation)
	{
		long timeDelta;
		// The gap between the two fix times: on API 17+ by their elapsed realtime, earlier APIs by
		// their clock times.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			timeDelta = (newLocation.getElapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000L;
		else
			timeDelta = newLocation.getTime() - location.getTime();

		// A fix more than 120000 ms newer wins outright and one that much older loses; otherwise
		// it must be newer and better in accuracy by over half of minAccuracy, e.g. old 50, new 30
		// and threshold 30 give 20 > 15.
		boolean isSignificantlyNewer = timeDelta > 120000L; // 2 minutes
		boolean isSignificantlyOlder = timeDelta < -120000L;
		boolean isNewer = timeDelta > 0;
		if(isSignificantlyNewer)
			return true;
		if(isSignificantlyOlder)
			return false;

		boolean isMoreAccurate = (int) (location.getAccuracy() - newLocation.getAccuracy()) > minAccuracy / 2;
		return isNewer && isMoreAccurate;

	}

	public synchronized Location2 snapshot()
	{
		return new Location2(altitude, longitude, latitude);
	}

	public void setListener(LocationTrackerListener listener)
	{
		this.listener = listener;
		if (notifyPending)
		{
			LocationService.getInstance().checkSettings();
			notifyPending = false;
		}
	}
}
