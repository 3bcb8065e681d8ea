/*
 * Labels a landmark as its name plus kind in parentheses, such as "Name (2.5 km)" after metric
 * formatting.
 */
package app.peaks;

import app.capture.Landmark;

public enum PrimaryLabelFormatter implements LabelFormatter {
  INSTANCE;

  @Override
  public String formatLabel(Landmark landmark) {
    return String.format("%s (%s)", landmark.name, landmark.kind);
  }
}
