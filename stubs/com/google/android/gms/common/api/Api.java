package com.google.android.gms.common.api;

/*
 * Stand-in for Google Play services location (the served library needs Google Play services running on the
 * device): the client connects at once and hands location on to Android's own LocationManager (GPS provider).
 */
public final class Api {
}
