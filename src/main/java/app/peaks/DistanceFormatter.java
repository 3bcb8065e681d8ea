/*
 * Strategy that writes display strings into each nearby peak's fields in place.
 */
package app.peaks;

import app.capture.Peak;

import java.util.List;

public interface DistanceFormatter {
  void formatDistances(List<Peak> nearby);
}
