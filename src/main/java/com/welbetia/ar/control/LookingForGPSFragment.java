/*
 * Waits for a usable device location and hands it to the hosting activity through
 * LocationFoundListener. The inner GpsLocationListener gets updates from LocationService. It
 * accepts a reading at once when it is within 30 m and under two minutes old, and otherwise keeps
 * the most accurate reading seen. Twelve seconds after the listener is built, if nothing was
 * accepted and the fragment is still added, requestLocation falls back to the Play Services last
 * known location. It either accepts that location or shows an uncertainty message with a confirm
 * button, so the user can accept the kept reading. locationFixed and lastLocation are the state
 * shared by the callbacks, the timer and the button.
 */
package com.welbetia.ar.control;

import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.location.LocationService;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.R;

import mbanje.kurt.fabbutton.FabButton;

/**
 * Fragment that waits for a location fix and reports it to its activity.
 */
public class LookingForGPSFragment extends Fragment
{
    /**
     * Updates are stopped in onPause and restarted in onResume only while this is non-null; the
     * confirm button also reads its state.
     */
    public GpsLocationListener gpsCallback = null;
    public LocationFoundListener listener;

    /**
     * These views come from fragment_locate and are written in onCreateView; the inner listener
     * reads them, so they stay null until the view exists.
     */
    public TextView statusText;
    public FabButton fabButton;
    public Button confirmButton;


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface LocationFoundListener
    {
        void onLocationFound(Location location);

        void cancel();
    }

    /**
     * The host context must implement LocationFoundListener; any other host fails here with a
     * RuntimeException rather than later, when a location is reported.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if(context instanceof LocationFoundListener) {
            this.listener = (LocationFoundListener) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement LocationFoundListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_locate, container, false);

        //auxiliary data
        statusText = view.findViewById(R.id.locateStatusTextView);
        confirmButton = view.findViewById(R.id.locate_confirm_button);
        fabButton = view.findViewById(R.id.locate_fab_button);
        // The fab starts as a spinner with the close icon; onProgressCompleted, called when a
        // location is accepted, switches it to the done icon.
        fabButton.setIcon(R.drawable.ic_close, R.drawable.ic_done);
        fabButton.showProgress(true);

        // The click handler is attached only when the layout holds the button.
        if(confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener()
            {
                // Marking the fix first stops the pending timeout from running the fallback later;
                // then the kept reading is reported as accepted by the user.
                @Override
                public void onClick(View v)
                {
                    //location acked by the user
                    gpsCallback.locationFixed = true;
                    gpsCallback.outerFragment().listener.onLocationFound(
                            gpsCallback.lastLocation);
                }
            });
        }


        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop GPS listener
        if (gpsCallback != null) {
            LocationService.getInstance().stopListening();
        }
    }

    /**
     * Passes 5000 to LocationService on resume so updates continue after onPause stopped them;
     * skipped when no listener was created.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Ensure GPS running
        if (gpsCallback != null) {
            LocationService.getInstance().requestUpdates(5000);
        }
    }

    /**
     * Encapsulates a location listener to be used by the Location service
     */
    public class GpsLocationListener implements LocationService.LocationCallback
    {
        //handle states
        public Location lastLocation = null;
        /**
         * Set once a location is handed to the activity; the timeout runnable checks it and does
         * nothing when true.
         */
        public boolean locationFixed = false;
        /**
         * True once an uncertainty or not-available message is on screen; from then on each more
         * accurate update refreshes the message.
         */
        public boolean fallbackShown = false;

        public GpsLocationListener()
        {
            //timer to show warning when location not found in a while
            final Handler timerHandler = new Handler();
            // Posted once per listener on the constructing thread's looper and never repeated, so
            // the fallback runs at most once from here. The isAdded check keeps it from touching
            // views or resources after the fragment is detached, and any exception is logged to
            // Crashlytics instead of crashing.
            timerHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if(!locationFixed) {

                        if(outerFragment().isAdded()) {
                            //location timeout, use the last known location or show status
                            try {
                                requestLocation(GpsLocationListener.this);
                            }
                            catch (Exception e) {
                                FirebaseCrashlytics.getInstance().log("Waiting for gps too long failed");
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                }
            }, 12000); // 12 seconds
        }

        /**
         * Update textview automatically
         * @param location the new location
         */
        @Override
        public void onLocation(Location location)
        {
            // Three cases: a reading within 30 m and younger than 120000 ms is accepted and
            // reported at once; otherwise it replaces lastLocation only when there is none or it
            // is more accurate; otherwise the kept reading has its time set to now, so its age
            // counts from the latest update. Example: kept 40 m, new 50 m, so the 40 m reading
            // stays and is treated as fresh.
            if (location.getAccuracy() <= 30.0F && ageMillis(location) < 120000L) {
                // Best case scenario location is accurate enough
                lastLocation = location;
                locationFixed = true;
                fabButton.onProgressCompleted();
                listener.onLocationFound(this.lastLocation);
            }
            else if (lastLocation == null || location.getAccuracy() < lastLocation.getAccuracy()) {
                lastLocation = location;
                // once the uncertainty message is shown, keep it updated
                if(fallbackShown) {
                    showLocation(location);
                }
            } else {
                // we have a better location lets stick to it for now.
                lastLocation.setTime(System.currentTimeMillis());
            }
        }

        /**
         * Returns the largest whole unit of age: days, then hours, then minutes. The division is
         * on longs, so the value is truncated before Math.round: 5400000 ms (90 minutes) gives 1
         * hour, and 45000 ms gives 0 minutes and falls through to the no-age string.
         */
        public final String formatAge(Location location) {
            long diffInMillis = ageMillis(location);
            long dayMillis = DateUtils.DAY_IN_MILLIS;
            long hourMillis = DateUtils.HOUR_IN_MILLIS;
            long minuteMillis = DateUtils.MINUTE_IN_MILLIS;
            int days = Math.round(diffInMillis / dayMillis);
            if(days > 0) {
                return getResources().getQuantityString(R.plurals.pointer_calibration_age_ago_days, days, days);
            }
            else {
                int hours = Math.round(diffInMillis / hourMillis);
                if(hours > 0) {
                    return getResources().getQuantityString(R.plurals.pointer_calibration_age_ago_hours, hours, hours);
                }
                else {
                    int minutes = Math.round(diffInMillis / minuteMillis);
                    if(minutes > 0) {
                        return getResources().getQuantityString(R.plurals.pointer_calibration_age_ago_minutes, minutes, minutes);
                    }
                }
            }
            return getString(R.string.pointer_calibration_no_age_ago);
        }

        /**
         * Older than 120000 ms and wider than 60 m gives age, conjunction and unsure text; too old
         * alone gives just the age; every other case, including a fresh reading, gives the unsure
         * text. Example: 50 m and five minutes old gives the age only.
         */
        public final String buildStatusMessage(Location location) {
            boolean tooOld = ageMillis(location) > 120000L;
            boolean tooInaccurate = location.getAccuracy() > 60;
            String uncertaintyStatus = tooOld && tooInaccurate
                    ? String.format("%s %s %s"
                    , formatAge(location)
                    , getString(R.string.conjunction)
                    , getString(R.string.unsure_status)) : (tooOld
                    ? formatAge(location)
                    :  getString(R.string.unsure_status));
            return getString(R.string.unsure_location, uncertaintyStatus);
        }

        public final long ageMillis(Location location)
        {
            return System.currentTimeMillis() - location.getTime();
        }

        /**
         * Shows the confirm button so the user can accept this reading; if building the message
         * throws, the old text stays but the text view is still made visible.
         */
        public final void showLocation(Location location) {
            confirmButton.setVisibility(View.VISIBLE);
            try {
                statusText.setText(buildStatusMessage(location));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            statusText.setVisibility(View.VISIBLE);
        }

        /**
         * A refused permission ends the search through the host's cancel().
         */
        @Override
        public void onPermissionDenied()
        {
            Toast.makeText(getContext(), "Location permission denied", Toast.LENGTH_LONG).show();
            listener.cancel();
        }

        @Override
        public void onSettingsSatisfied()
        {
        }

        /**
         * Asks the activity to show the settings resolution with request code 1; if it cannot be
         * started, the error is dropped and this listener gets no further signal from it.
         */
        @Override
        public void onSettingsError(Status result)
        {
            try {
                result.startResolutionForResult(getActivity(), 1);
            } catch (IntentSender.SendIntentException e) {
                // Ignore the error.
            }
        }

        /**
         * Falls back to the last known location of Google Play Services
         * when no accurate location arrived in time.
         */
        public static void requestLocation(GpsLocationListener listener) {
            // Play Services is asked only when no update has been kept. With neither fine nor
            // coarse permission granted, the registered callback is told, but the lookup still
            // goes on and yields null when the client is not connected.
            if (listener.lastLocation == null) {
                if ((ContextCompat.checkSelfPermission(WelbeTia.appContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(WelbeTia.appContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) && LocationService.callback != null) {
                    LocationService.callback.onPermissionDenied();
                }
                // Google Play services can be used
                GoogleApiClient apiClient = LocationService.apiClient;
                Location location;
                if (apiClient != null && apiClient.isConnected()) {
                    location = LocationServices.FusedLocationApi
                            .getLastLocation(LocationService.apiClient);
                } else {
                    FirebaseCrashlytics.getInstance().log("Last Know location returns null");
                    location = null;
                }
                listener.lastLocation = location;
            }
            // Below 200 m the reading is usable. Within 60 m and at most 120000 ms old, it is
            // accepted like a live fix; otherwise the uncertainty message is shown. A null
            // reading, or one of 200 m or worse, shows the not-available text instead. Example:
            // 100 m and one minute old takes the message path.
            if(listener.lastLocation!=null&& listener.lastLocation.getAccuracy() < 200.0f) {
                if(listener.lastLocation.getAccuracy() <= 60.0f && listener.ageMillis(listener.lastLocation) <= 120000L) {
                    //set the GPS imageview
                    listener.outerFragment().fabButton.onProgressCompleted();
                    listener.locationFixed = true;
                    listener.outerFragment().listener.onLocationFound(listener.lastLocation);
                } else {
                    listener.fallbackShown = true;
                    listener.showLocation(listener.lastLocation);
                }
            } else {
                if(listener.outerFragment().statusText != null) {
                    listener.fallbackShown = true;
                    listener.outerFragment().statusText.setText(R.string.location_not_available_starting);
                    listener.outerFragment().statusText.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Gives requestLocation and the timer access to the enclosing fragment's views and
         * listener.
         */
        private LookingForGPSFragment outerFragment() {
            return LookingForGPSFragment.this;
        }
    }

}
