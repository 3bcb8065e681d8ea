/*
 * Defines a label-drawing strategy that places itself on one side, left or right, and draws a
 * peak's label onto a canvas, optionally highlighted.
 */
package app.camera;

import android.graphics.Canvas;

import app.capture.RankedPeak;

public interface LabelRenderer {

  Side getSide();

  void draw(Canvas canvas, RankedPeak peak, boolean isHighlighted);

  enum Side {
    LEFT("LEFT"),
    RIGHT("RIGHT");

    public final String label;

    Side(String label) {
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }
  }
}
