/*
 * Draws a peak label as a white pill that extends to the left of a circular badge, tilted by 35
 * degrees, with a colored arrow below it and the overlay icon centered on the badge. Everything is
 * lifted one badge diameter above the origin the caller translated to. Each rotation and
 * translation is undone before returning, so the caller's transform is restored.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.welbetia.ar.control.WelbeTia;

import app.capture.RankedPeak;

public enum MarkerRenderer implements LabelRenderer {
    INSTANCE;

    @Override
    public Side getSide() {
        return Side.LEFT;
    }

    @Override
    public void draw(Canvas canvas, RankedPeak peak, boolean isHighlighted) {

        Paint backgroundPaint = WelbeTia.peakOverlay.getWhiteLabelPaint();
        Paint textPaint = WelbeTia.peakOverlay.getBlackLabelPaint();

        String label = WelbeTia.labelFormat.formatLabel(peak);

        int referenceSize = WelbeTia.peakOverlay.getIcon().getHeight();

        Rect bounds = new Rect();
        textPaint.getTextBounds(label, 0, label.length(), bounds);
        int h = bounds.height();
        int w = bounds.width();
        // The text box is centered vertically on the origin and ends at x=0, with the odd pixel
        // placed below: height 15 gives top -7 and bottom 8.
        bounds.top = -h / 2;
        bounds.bottom = h / 2 + h % 2;
        bounds.left = -w;
        bounds.right = 0;

        // Short text is padded up to the icon height, plus the overlay's text spacing on each
        // side; the float padding is truncated into the int edges.
        if (referenceSize > bounds.height()) {
            float offset = (referenceSize - bounds.height()) / 2f;
            float textPadding = WelbeTia.peakOverlay.getTextSpacing() + offset;
            bounds.top -=textPadding;
            bounds.bottom +=textPadding;
        }

        double scaledWidth = referenceSize;
        // Since bounds.right is still 0, the pill's right edge becomes the icon height divided by
        // the square root of 2, about 28 for a 40 px icon.
        scaledWidth /= Math.sqrt(2);
        double targetWidth = bounds.right;

        bounds.right = (int) (scaledWidth + targetWidth);
        Rect textBounds = new Rect(bounds);

        // The badge radius is half the padded box height, so the badge is as thick as the pill.
        float radius = bounds.height() / 2f;
        float centerY = bounds.exactCenterY();

        // translate origin
        canvas.translate(0, -(radius * 2));

        canvas.drawCircle(0, 0, radius, backgroundPaint);
        // The text starts 1.5 radii further left, and the circle drawn at bounds.left rounds off
        // the pill's left end.
        textBounds.left -= Math.round(radius * 1.5f);
        bounds.left = textBounds.left;
        bounds.right -= radius;

        textBounds.right = bounds.right + (Math.round(radius * 1.5f));

        Paint paint = OverlayDrawer.createPaint(peak.label, peak.visible, isHighlighted);

        OverlayDrawer.drawArrow(canvas, radius, paint.getColor(), 2);

        canvas.rotate(35, 0, 0);

        canvas.drawCircle(bounds.left, centerY, radius, backgroundPaint);

        canvas.drawRect(bounds, backgroundPaint);

        // Shifts the baseline so the text is vertically centered on centerY.
        float baseline = -(textPaint.ascent() + textPaint.descent()) / 2;
        canvas.drawText(label, textBounds.left, centerY + baseline, textPaint);

        // The colored disc is inset by 2 px, leaving a white rim from the circle drawn first.
        canvas.drawCircle(0, 0, radius - 2.f, paint);

        canvas.rotate(-35, 0, 0);

        Bitmap iconBitmap = WelbeTia.peakOverlay.getIcon();

        float mOriginX = -referenceSize / 2.0f;
        float mOriginY = -referenceSize / 2.0f;

        canvas.drawBitmap(iconBitmap, mOriginX, mOriginY, backgroundPaint);

        // undo the initial translation
        canvas.translate(0, radius * 2);
    }
}
