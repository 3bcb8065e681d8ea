/*
 * Singleton that writes each peak's distance in kilometres into kind and its unscaled height with
 * an "m" suffix into tag, changing the peaks in place.
 */
package app.peaks;

import android.annotation.SuppressLint;

import app.capture.Landmark;
import app.capture.Peak;

import java.util.ArrayList;
import java.util.List;

public enum MetricDistanceFormatter implements DistanceFormatter {
  INSTANCE;

  @SuppressLint("DefaultLocale")
  @Override
  public void formatDistances(List<Peak> nearby) {
    List<Landmark> landmarks = new ArrayList<>();
    // iterate over a copy of the list
    landmarks.addAll(nearby);

    for (Landmark landmark : landmarks) {
      // Example: distance 2500 times 0.001 gives 2.5, shown as "2.5 km".
      landmark.kind = String.format("%.1f km", landmark.distance * 0.001f);
      landmark.tag = String.format("%s m", landmark.height);
    }
  }
}
