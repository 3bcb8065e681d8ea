/*
 * Implementations return the bundle as one JSON object and may throw any exception, which callers
 * must handle.
 */
package app.skyline.render;

import org.json.JSONObject;

/**
 * Where the skyline builder gets its render bundle from.
 */
public interface BundleSource {

    JSONObject fetchBundle(float latitude, float longitude, float altitude, int viewportWidth,
                           float viewOffset, short flagHeight, String lang) throws Exception;
}
