package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for Google Play services location (the served library needs Google Play services running on the
 * device): the client connects at once and hands location on to Android's own LocationManager (GPS provider).
 */
public final class LocationServices {

    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static final class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

        /** Forwards the GPS provider's fixes to the listener on the main thread. */
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            android.location.LocationListener forwarder = listener::onLocationChanged;
            removeLocationUpdates(client, listener);
            forwarders.put(listener, forwarder);
            // Only the GPS provider is used, at the request's interval and with no minimum
            // distance, where Play services' fused provider also draws on network and other
            // sources and honours the priority.
            manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request == null ? 0 : request.interval, 0f,
                    forwarder, Looper.getMainLooper());
            return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS, null));
        }

        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forwarder = forwarders.remove(listener);
            if (forwarder != null) {
                manager(client).removeUpdates(forwarder);
            }
            return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS, null));
        }

        public Location getLastLocation(GoogleApiClient client) {
            try {
                return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException e) {
                // Without location permission this gives null, where Play services throws the
                // SecurityException.
                return null;
            }
        }
    }

    public static final class SettingsApi {
        /** SUCCESS when the GPS provider is enabled, else RESOLUTION_REQUIRED opening the location settings. */
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            Status status = manager(client).isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? new Status(CommonStatusCodes.SUCCESS, null)
                    : new Status(CommonStatusCodes.RESOLUTION_REQUIRED, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return new PendingResult<>(new LocationSettingsResult(status));
        }
    }
}
