/*
 * Base for the per-frame matching behaviour that a CaptureSession delegates to.
 */
package app.capture;

import org.opencv.core.Mat;

public abstract class MatchStrategy {

  public CaptureSession owner;

  public MatchStrategy(CaptureSession owner) {
    this.owner = owner;
  }

  public abstract PeakSelection match(Mat image, Orientation orientation);
}
