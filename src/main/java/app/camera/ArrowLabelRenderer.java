package app.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.capture.RankedPeak;

import com.welbetia.ar.control.WelbeTia;

/**
 * Stateless singleton. The label is drawn around the canvas origin and extends to the right of it.
 */
public enum ArrowLabelRenderer implements LabelRenderer {
  INSTANCE;

  @Override
  public Side getSide() {
    return Side.RIGHT;
  }

  @Override
  public void draw(Canvas canvas, RankedPeak peak, boolean isHighlighted) {
    String distanceString;
    Paint paint;
    float labelYPos;
    Paint textPaint;
    paint = WelbeTia.peakOverlay.getWhiteLabelPaint();
    textPaint = WelbeTia.peakOverlay.getBlackLabelPaint();
    distanceString = WelbeTia.labelFormat.formatLabel(peak);
    float drawableSize = WelbeTia.peakOverlay.getIcon().getHeight();
    Rect r2 = new Rect();
    textPaint.getTextBounds(distanceString, 0, distanceString.length(), r2);
    int textHeight = r2.height();
    int textWidth = r2.width();

    // Centres the text box on y = 0 and gives the odd pixel to the bottom. For example, a height
    // of 15 gives top -7 and bottom 8.
    r2.top = -textHeight / 2;
    r2.bottom = textHeight / 2 + textHeight % 2;
    r2.left = 0;
    r2.right = textWidth;

    // When the wind rose is taller than the text, the box grows so the rose fits, plus label
    // padding above and below.
    if (drawableSize > r2.height()) {
      labelYPos = (drawableSize - r2.height()) / 2;
      labelYPos += WelbeTia.peakOverlay.getTextSpacing();
      r2.top = (int) (r2.top - labelYPos);
      r2.bottom = (int) (r2.bottom + labelYPos);
    }
    // Extends the box left by size/√2, about 28 px for a 40 px rose.
    r2.left = (int) (r2.left - drawableSize / Math.sqrt(2));
    // copy of the bounds, used to place the distance text
    Rect boundingBox = new Rect(r2);
    // Half the box height is used as the radius of every circle, so the bar ends stay round.
    float radius = r2.height() / 2f;
    labelYPos = r2.exactCenterY();

    // The origin is raised by the box height here and lowered again at the end, so the two
    // translations must stay paired.
    canvas.translate(0, -2 * radius);
    canvas.drawCircle(0, 0, radius, paint);

    // shift the label away from the center
    r2.left += radius;
    boundingBox.left = r2.left + Math.round(1.5f * radius);
    r2.right = boundingBox.right = r2.right + Math.round(1.5f * radius);

    Paint arrowPaint = OverlayDrawer.createPaint(peak.label, peak.visible, isHighlighted);

    // draw the arrow, then rotate the canvas for the label
    OverlayDrawer.drawArrow(canvas, radius, arrowPaint.getColor(), 2);
    // Only the label bar is tilted. The rotation is undone before the rose is drawn.
    canvas.rotate(-35, 0, 0);

    // draw circle at the end of the label background
    canvas.drawCircle(r2.right, labelYPos, radius, paint);

    // draw rectangle behind the label text
    canvas.drawRect(r2, paint);
    // draw distance
    canvas.drawText(distanceString, boundingBox.left, labelYPos - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    // draw wind rose background
    canvas.drawCircle(0, 0, radius - 2, arrowPaint);

    // undo the label rotation
    canvas.rotate(35, 0, 0);

    // draw wind rose
    Bitmap drawableLabel = WelbeTia.peakOverlay.getIcon();
    canvas.drawBitmap(drawableLabel, -drawableSize / 2, -drawableSize / 2, paint);
    canvas.translate(0, 2 * radius);
  }
}
