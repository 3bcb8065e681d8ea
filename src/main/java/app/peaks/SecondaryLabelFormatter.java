/*
 * Labels a landmark as its name plus tag in parentheses, such as "Name (3281 ft)" after imperial
 * formatting.
 */
package app.peaks;

import app.capture.Landmark;

public enum SecondaryLabelFormatter implements LabelFormatter {
  INSTANCE;

  @Override
  public String formatLabel(Landmark landmark) {
    return String.format("%s (%s)", landmark.name, landmark.tag);
  }
}
