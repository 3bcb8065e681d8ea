package com.google.android.gms.location;

/*
 * Stand-in for Google Play services location (the served library needs Google Play services running on the
 * device): the client connects at once and hands location on to Android's own LocationManager (GPS provider).
 */
public final class LocationSettingsRequest {

    public static final class Builder {
        /**
         * The request is dropped; Play services checks settings against it.
         */
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
