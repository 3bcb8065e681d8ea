/*
 * Carries the session controller and its UI handler into the panorama loader's bundle callbacks;
 * both are fixed at construction and exposed as final fields.
 */
package app.ui;

import android.os.Handler;

import app.model.geo.PanoramaLoader;

/**
 * Installed by SessionController for a download. When the server cannot be reached,
 * PanoramaLoader sends message 1 through it to the controller's UI handler before it renders the
 * bundle locally.
 */
public class OfflineFallbackListener implements PanoramaLoader.BundleListener {
    public final SessionController controller;
    public final Handler handler;

    public OfflineFallbackListener(SessionController controller, Handler handler) {
        this.controller = controller;
        this.handler = handler;
    }
}
