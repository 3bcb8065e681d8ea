/*
 * Holds a DEM provider and a sample density for rendering, both fixed at construction. The static
 * native mobilebundle takes its own density and provider, so callers pass these fields explicitly.
 */
package com.welbetia.render;

import app.dem.DemProvider;

import java.util.logging.Logger;

/**
 * samplesPerDegree and demProvider are fixed at construction.
 */
public class RenderModule {

    public Logger logger = Logger.getLogger(RenderModule.class.getName());
    public final short samplesPerDegree;
    public final DemProvider demProvider;

    public RenderModule(short samplesPerDegree, DemProvider demProvider) {
        this.samplesPerDegree = samplesPerDegree;
        this.demProvider = demProvider;
    }

    /**
     * Static, so no instance state reaches native code; the result comes back as a String.
     */
    public static native String mobilebundle(float latitude, float longitude, short samplesPerDegree, DemProvider provider,
                                             short width, short height, float viewOffset,
                                             short flagHeight, String language);

}
