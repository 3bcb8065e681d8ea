package com.welbetia.render;

import app.dem.DemProvider;

import java.util.logging.Logger;

/**
 * styleCode and renderSettings are fixed at construction.
 */
public class RenderModule {

    public Logger logger = Logger.getLogger(RenderModule.class.getName());
    public final short styleCode;
    public final DemProvider renderSettings;

    public RenderModule(short styleCode, DemProvider renderSettings) {
        this.styleCode = styleCode;
        this.renderSettings = renderSettings;
    }

    /**
     * Static, so it reads no instance fields; all its input comes through the arguments.
     */
    public static native String mobilebundle(float latitude, float longitude, short azimuth, DemProvider provider,
                                             short distanceCount, short firstDistanceInMeters, float scaleX,
                                             short providerSlot, String demDirectory);

}
