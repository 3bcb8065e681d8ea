package com.google.android.gms.location;

import android.location.Location;

/*
 * Stand-in for Google Play services location (the served library needs Google Play services running on the
 * device): the client connects at once and hands location on to Android's own LocationManager (GPS provider).
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
