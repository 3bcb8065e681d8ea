/*
 * Wraps Google Play services fused location behind one shared instance. Fixes and settings
 * outcomes go back through a static LocationCallback. startLocationUpdates builds the client and a
 * high-accuracy request, starts connecting and asks for a settings check; a SUCCESS settings
 * result then requests fused updates. Each fix reaches the callback unless a fake location is in
 * use. A settings check also runs on connect, when GNSS status shows no satellites on Android R
 * and later, or when GPS stops on older versions; settingsCheckPending blocks new checks until a
 * SUCCESS result or shutdown clears it. updatesRequested tracks whether fused updates are active,
 * so starts, interval changes and removal know what to do.
 */
package app.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.control.WelbeTia;

import app.peaks.Preferences;

/**
 * New Google Play services API to obtain location information.
 *
 */
public class LocationService implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback, GpsStatus.Listener {

    /**
     * Receives fixes, settings outcomes and permission denial; every call site checks the static
     * callback for null first, so leaving it unset just drops these events.
     */
    public interface LocationCallback {
        public void onLocation(Location location);
        public void onSettingsError(Status status);
        public void onSettingsSatisfied();
        public void onPermissionDenied();
    }

    /**
     * Created on the first getInstance call; nothing in this class clears it.
     */
    public static LocationService locationService;

    public LocationRequest locationRequest = null;   // request for location updates
    public LocationSettingsRequest settingsRequest = null;  // location settings request
    /**
     * Static, so the one client built by buildClient is shared by every instance; it is never set
     * back to null, not even by shutdown.
     */
    public static GoogleApiClient apiClient = null; // client for Google Service api
    public boolean updatesRequested = false;      // True if location updates were started using the Fused location API, false otherwise.
    /**
     * Interval in milliseconds for the request. buildRequest reads it before startLocationUpdates
     * stores the caller's value, so the first build uses 5000.
     */
    public long intervalMs = 5000;
    /**
     * Static, so it belongs to the class rather than one instance; the constructor and shutdown
     * both clear it.
     */
    public static LocationCallback callback = null;
    public LocationManager locationManager;
    /**
     * Set when a settings check is attempted and cleared only by a SUCCESS result or by shutdown;
     * while it is set, checkSettings does nothing.
     */
    public boolean settingsCheckPending = false;
    /**
     * Becomes true after the first buildRequest and is never reset here, so the client and request
     * are set up once.
     */
    public boolean requestConfigured = false;
    /**
     * Used on Android R and later only; kept so the next start or stopListening can unregister it.
     */
    public GnssStatus.Callback gnssCallback;

    public LocationService() {
        // Used only to watch GNSS or GPS status; the fixes themselves come from the fused API.
        locationManager = (LocationManager) WelbeTia.appContext.getSystemService(Context.LOCATION_SERVICE);
        // Clears the static callback, so a callback assigned before the shared instance exists is
        // dropped.
        callback = null;
    }
    
    public static LocationService getInstance() {
        if (locationService == null)
            locationService = new LocationService();
        return locationService;
    }

    public void startLocationUpdates(int intervalMs) {
        // The first call builds the client and request with the current intervalMs; the interval
        // passed here is applied later by requestUpdates.
        if (!requestConfigured) {
            buildRequest();
        }

        // Not yet receiving updates: store the interval and ask for a settings check, whose
        // SUCCESS result requests the updates.
        if (!updatesRequested) {
            this.intervalMs = intervalMs;
            checkSettings();
            // Status watching needs fine location. Fixes can still be requested later with coarse
            // permission alone, but then no status watcher is registered.
            if (ContextCompat.checkSelfPermission(WelbeTia.appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // A callback left by an earlier start is replaced, not kept registered.
                    if (gnssCallback != null) {
                        locationManager.unregisterGnssStatusCallback(gnssCallback);
                    }
                    gnssCallback = new GnssStatus.Callback() {
                        @Override
                        public void onSatelliteStatusChanged(final GnssStatus status) {
                            // No visible satellites prompts a fresh settings check, which is
                            // skipped if one is still pending.
                            if (status.getSatelliteCount() == 0) {
                                checkSettings();
                            }
                        }
                    };
                    locationManager.registerGnssStatusCallback(gnssCallback);
                } else {
                    locationManager.addGpsStatusListener(this);
                }
            }
        } else {
            // Already receiving updates: only a changed interval restarts them. For example, 5000
            // then 2000 removes the old request and asks again at 2000 ms; the same interval does
            // nothing.
            if (intervalMs != this.intervalMs) {
                this.intervalMs = intervalMs;
                removeUpdates();
                requestUpdates(intervalMs);
            }
        }
    }

    public void checkSettings() {
        if (!settingsCheckPending) {
            settingsCheckPending = true;
            if (apiClient != null) {
                // The result arrives in this class's onResult, which reads it as a
                // LocationSettingsResult.
                LocationServices.SettingsApi
                        .checkLocationSettings(apiClient, settingsRequest)
                        .setResultCallback(this);
            }
        }
    }

    public void buildRequest() {
        buildClient();

        if (apiClient != null && !apiClient.isConnected()) {
            // connect() returns at once; onConnected runs a settings check when the connection is
            // up.
            apiClient.connect();
        }

        final long interval = intervalMs;

        // The first build creates a high-accuracy request with equal normal and fastest intervals;
        // later builds only update both intervals.
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest.setInterval(interval);
            locationRequest.setFastestInterval(interval);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else {
            locationRequest.setFastestInterval(interval);
            locationRequest.setInterval(interval);
        }

        // The settings request is built once, from the location request as it stood then.
        if (settingsRequest == null) {
            LocationSettingsRequest.Builder builder1 = new LocationSettingsRequest.Builder();
            builder1.addLocationRequest(locationRequest);
            settingsRequest = builder1.build();
        }
        requestConfigured = true;
    }

    public void stopListening() {
        // Stops status watching in the way that matches the running Android version, then removes
        // fused updates if they are active and the client is connected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            locationManager.unregisterGnssStatusCallback(gnssCallback);
        else
            locationManager.removeGpsStatusListener(this);
        removeUpdates();
    }

    /**
     * The callback is cleared before disconnecting so no further events reach the old owner. The
     * flags are reset here because the removal and settings callbacks are lost on disconnect, and
     * a later start must request updates and check the settings again.
     */
    public void shutdown() {
        // stopListening runs while the client is still connected, since removeUpdates does nothing
        // on a disconnected client.
        stopListening();
        callback = null;
        updatesRequested = false;
        settingsCheckPending = false;
        if (apiClient != null && apiClient.isConnected())
            apiClient.disconnect();
    }

    public final void removeUpdates() {
        // Does nothing unless connected with updates active; updatesRequested turns false only
        // when the removal result is delivered, not at once.
        if (apiClient != null && apiClient.isConnected() && updatesRequested) {
            LocationServices.FusedLocationApi
                    .removeLocationUpdates(apiClient, this)
                    .setResultCallback(new ResultCallback() {
                        @Override
                        public void onResult(@NonNull Result result) {
                            updatesRequested = false;
                        }
                    });
        }
    }

    /**
     * Synchronized on this instance, so concurrent calls on the shared instance build at most one
     * client.
     */
    public final synchronized void buildClient() {
        if (apiClient == null) {
            // Build a new GoogleApiClient instance.
            apiClient = new GoogleApiClient
                    .Builder(WelbeTia.appContext)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    public final void requestUpdates(long intervalMs) {
        // Without a connected client nothing happens. Either fine or coarse permission is enough;
        // with neither, the callback gets onPermissionDenied and no request is made.
        if (apiClient != null && apiClient.isConnected()) {
            if (ContextCompat.checkSelfPermission(WelbeTia.appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(WelbeTia.appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (callback != null) {
                    callback.onPermissionDenied();
                }
            } else {
                if (locationRequest != null) {
                    // apply the given interval to the existing request
                    locationRequest.setInterval(intervalMs);
                    locationRequest.setFastestInterval(intervalMs);
                }

                LocationServices.FusedLocationApi
                        .requestLocationUpdates(apiClient, locationRequest, this)
                        .setResultCallback(new ResultCallback() {
                            @Override
                            public void onResult(@NonNull Result result) {
                                // Marked active once the pending result of the request comes back.
                                updatesRequested = true;
                            }
                        });
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Each connection, including a reconnect after suspension, asks for a settings check,
        // which is ignored while one is pending.
        checkSettings();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects at once; onConnected then runs a settings check.
        if (apiClient != null && !apiClient.isConnected()) {
            apiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // GPS stopped: check the location settings again
        if (event == GpsStatus.GPS_EVENT_STOPPED) {
            checkSettings();
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        // A fix is dropped only when a fake location is both stored and enabled. A stored
        // FAKE_LOCATION with USING_FAKE_LOCATION false, or an unparsable one, still lets real
        // fixes through.
        if (Preferences.getFakeLocation(WelbeTia.appContext) == null || !Preferences.isFakeLocationUsed(WelbeTia.appContext)) {
            // if fake location not used, notify callback
            if (callback != null) {
                callback.onLocation(location);
            }
        }
    }

    @Override // result of checkSettings()
    public void onResult(@NonNull Result result) {
        final Status status = ((LocationSettingsResult)result).getStatus();
        // Logs each settings outcome's code and message to Crashlytics before acting on it.
        FirebaseCrashlytics.getInstance().log("LocationService->onResult_>status-> "+status.getStatusCode()+" "+status.getStatusMessage());

        // Only SUCCESS and RESOLUTION_REQUIRED are handled; any other code does nothing and leaves
        // settingsCheckPending set.
        switch (status.getStatusCode()) {
            case CommonStatusCodes.SUCCESS:
                // All location settings are satisfied. The client can initialize location requests here.
                requestUpdates(intervalMs);
                // Updates are requested first, at the stored intervalMs. Clearing the flag then
                // lets the next no-satellite or GPS-stopped event start a new check.
                settingsCheckPending = false;
                if (callback != null) {
                    callback.onSettingsSatisfied();
                }
                break;
            case CommonStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied, but could be fixed by showing the user
                // a dialog. Pass the status to the callback
                if (callback != null) {
                    // settingsCheckPending stays set here, so further checks wait for a later
                    // SUCCESS or for shutdown.
                    callback.onSettingsError(status);
                }
                break;
        }
    }
}
