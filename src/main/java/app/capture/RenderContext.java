/*
 * Public mutable fields with no checks: a caller sets them directly, and a minimum above its
 * maximum is accepted as is.
 */
package app.capture;

/**
 * Bounds for Skyline.computeGroups. The defaults let every peak through and keep three groups, one
 * per mode button.
 */
public class RenderContext {

    public int minHeight = 0;
    public int maxHeight = Integer.MAX_VALUE;
    public float minDistance = 0;
    public float maxDistance = Float.MAX_VALUE;
    public int maxGroups = 3;
}
