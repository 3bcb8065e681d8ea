/*
 * Builds one display label string from a landmark's fields.
 */
package app.peaks;

import app.capture.Landmark;

public interface LabelFormatter {
  String formatLabel(Landmark landmark);
}
