/*
 * Keeps only SUCCESS and RESOLUTION_REQUIRED of the public class's many status codes.
 */
package com.google.android.gms.common.api;

/*
 * Stand-in for Google Play services location (the served library needs Google Play services running on the
 * device): the client connects at once and hands location on to Android's own LocationManager (GPS provider).
 */
public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
}
