/*
 * Singleton that treats each peak's distance and height as metres and rewrites them as imperial
 * display strings, putting miles into kind and feet into tag.
 */
package app.peaks;

import android.annotation.SuppressLint;

import app.capture.Landmark;
import app.capture.Peak;

import java.util.ArrayList;
import java.util.List;

public enum ImperialDistanceFormatter implements DistanceFormatter {
  INSTANCE;

  @SuppressLint("DefaultLocale")
  @Override
  public void formatDistances(List<Peak> nearby) {
    List<Landmark> landmarks = new ArrayList<>();
    // iterate over a copy of the list
    landmarks.addAll(nearby);

    for (Landmark landmark : landmarks) {
      // Example: distance 1609 gives about 0.99977, shown as "1.0 mi"; height 1000 gives 3280.84,
      // shown as "3281 ft".
      double distanceMiles = (double) landmark.distance * 0.000621371;
      landmark.kind = String.format("%.1f mi", distanceMiles);
      double heightFeet = (double) landmark.height * 3.28084;
      landmark.tag = String.format("%.0f ft", heightFeet);
    }
  }
}
