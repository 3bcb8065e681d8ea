package app.sensor;

/**
 * Marks that a capture session has sensor input; MatcherBase only tests it for null.
 */
public class OrientationSensor {
}
