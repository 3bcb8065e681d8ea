package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics (not served here): accepts the app's log lines and exceptions and sends
 * nothing anywhere.
 */
public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
    }

    public void recordException(Throwable throwable) {
    }
}
