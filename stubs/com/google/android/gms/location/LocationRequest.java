package com.google.android.gms.location;

/*
 * Stand-in for Google Play services location (the served library needs Google Play services running on the
 * device): the client connects at once and hands location on to Android's own LocationManager (GPS provider).
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 5000;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /**
     * This and setPriority ignore their argument, which Play services stores.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
