/*
 * Takes broadcast actions that begin with the media prefix and forwards them to every listener in
 * the shared static list.
 */
package com.welbetia.ar.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the media mount broadcasts (declared in the manifest) and hands their action to every
 * registered listener.
 */
public class SDStatusBroadCastReceiver extends BroadcastReceiver {

    public static SDStatusBroadCastReceiver instance;
    public static List<StorageStateListener> listeners = new ArrayList<>();

    public interface StorageStateListener {
        void onStorageStateChanged(String action);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Actions outside the media family, and intents without an action, are ignored.
        if (action == null || !action.startsWith("android.intent.action.MEDIA_")) {
            return;
        }
        // Iterating over a copy lets a listener remove itself during the callback without a
        // ConcurrentModificationException.
        for (StorageStateListener listener : new ArrayList<>(listeners)) {
            listener.onStorageStateChanged(action);
        }
    }
}
