package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/*
 * Stand-in for Google Play services location (the served library needs Google Play services running on the
 * device): the client connects at once and hands location on to Android's own LocationManager (GPS provider).
 */
public final class Status implements Result {

    private final int statusCode;
    private final Intent resolution;

    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusCode == CommonStatusCodes.SUCCESS ? "SUCCESS" : "RESOLUTION_REQUIRED";
    }

    @Override
    public Status getStatus() {
        return this;
    }

    /** Opens the resolution (the location settings) for a result to the given request code. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null) {
            throw new IntentSender.SendIntentException("no resolution");
        }
        // Starts a plain Intent with startActivityForResult, where the public class sends its
        // PendingIntent's IntentSender through startIntentSenderForResult.
        activity.startActivityForResult(resolution, requestCode);
    }
}
