/*
 * Static drawing helpers for the peak overlay. Each marker helper positions a marker on a Canvas,
 * scales it, hands the drawing to the shared renderer, and then undoes the translation and scale.
 * drawAllMarkers keeps each peak's last drawn position in the caller's lastDrawn map, keyed by id,
 * and blends new positions toward it. createPaint picks marker colors from the overlay's resource
 * cache, while drawArrow, drawBox and drawDot draw the arrow and debug shapes.
 */
package app.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import com.welbetia.ar.R;
import com.welbetia.ar.control.WelbeTia;

import app.capture.LinearSkyline;
import app.capture.Peak;
import app.capture.RankedPeak;

import java.util.List;
import java.util.Map;

import org.opencv.core.Mat;

public class OverlayDrawer {

    /**
     * Used by every marker helper here, so replacing it changes how all of their markers are
     * drawn.
     */
    public static LabelRenderer renderer = ArrowLabelRenderer.INSTANCE;

    public static void drawScaledMarker(
            Canvas canvas,
            float scaleX,
            float scaleY,
            float markerScale,
            RankedPeak peak,
            float offsetY) {

        // Example: rank 10, scaleX 2 and markerScale 1.5 give x = 30.
        int scaledX = (int)((peak.rank * scaleX * markerScale));
        int scaledY = (int)((peak.index * scaleY * markerScale));

        // offsetY is added in canvas pixels after the scaled position, so markerScale does not
        // multiply it.
        scaledY += Math.round(offsetY);

        canvas.translate(scaledX, scaledY);

        canvas.scale(markerScale, markerScale);

        renderer.draw(canvas, peak, true);

        // The scale is undone before the translation, the reverse of the setup order; markerScale
        // must be nonzero.
        canvas.scale(1 / markerScale, 1 / markerScale);

        canvas.translate(-scaledX, -scaledY);
    }

    public static void drawAllMarkers(Canvas canvas, float scaleX, float scaleY, List<RankedPeak> candidates, Map<String, int[]> lastDrawn, float alpha, float markerScale) {


        for(RankedPeak each : candidates) {

            // Outside debug mode, peaks that are not visible are skipped and keep their lastDrawn
            // entry.
            if (!WelbeTia.debugMode) {
                if(!each.visible) continue;
            }

            int w = canvas.getWidth();
            int h = canvas.getHeight();

            Point2 point = null;
            int x = Math.round(each.rank * scaleX);

            float centerY = h / 2.0f;

            // The half-height terms cancel, so this equals round(index * scaleY).
            int y = Math.round(centerY - (centerY - (each.index * scaleY)));

            // A peak with no stored position starts from its new position, so blending leaves it
            // unchanged.
            int[] old = new int[] { x, y};
            String key = String.valueOf(each.id);
            if(lastDrawn.containsKey(key)) {
                old = lastDrawn.get(key);
            }

            // Bounds are inclusive at both ends. A marker off screen gets no point and its stored
            // position is removed, so when it comes back it is drawn where it lands, without
            // blending.
            if(x <= w && x >= 0 && y <= h && y >= 0) {
                // smooth towards the last drawn position when that one was on screen
                if(old[0] <= w && old[0] >= 0 && old[1] <= h && old[1] >= 0) {

                    // alpha weights the new position: alpha 0.25, old x 100 and new x 200 give
                    // 0.75*100 + 0.25*200 = 125.
                    float beta = 1.0f - alpha;

                    int predictedY = Math.round((beta * old[1]) + (alpha * y));

                    int predictedX = Math.round((beta * old[0]) + (alpha * x));

                    x = predictedX;
                    y = predictedY;

                }

                point = new Point2(x, y);
            }

            if(point != null) {

                // Translate and scale are undone in reverse order, as in drawScaledMarker.
                canvas.translate(point.x, point.y);
                canvas.scale(markerScale, markerScale);
                renderer.draw(canvas, each, true);
                canvas.scale(1 / markerScale, 1 / markerScale);
                canvas.translate(-point.x, -point.y);
                // The blended position is stored, so the next frame blends from what was actually
                // drawn.
                lastDrawn.put(each.id, new int[] {point.x, point.y});
            } else {
                lastDrawn.remove(each.id);
            }
        }

    }

    /**
     * Without a previous value, x2 is returned as is; otherwise the blend is rounded to a whole
     * number, so 10 and 20 at alpha 0.5 give 15.
     */
    public static float interpolate(Float x1, Float x2, float alpha) {
        if(x1 != null) {
            float betaY = 1.0f - alpha;

            return Math.round((betaY * x1) + (alpha * x2));
        }
        return x2;
    }

    /**
     * Draws a downward triangle 2h wide with its apex 1.85h below the origin and corners rounded
     * by 0.35h. It is filled with color and then outlined in white using the same Paint.
     */
    public static void drawArrow(Canvas canvas, float h, int color, float stroke) {

            Path path = new Path();
            path.moveTo(-h, 0);
            path.lineTo(h, 0);
            path.lineTo(0, h * 1.85f);
            path.lineTo(-h, 0);
            path.close();

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setPathEffect(new CornerPathEffect(h* .35f));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(stroke);
            canvas.drawPath(path, paint);
    }

    /**
     * Marks the four corners with 5 px circles. With backProjection the box becomes two strips
     * between minY and maxY: one from minX to the right edge of rgb, and one from 0 to maxX.
     */
    public static void drawBox(Mat rgb, boolean backProjection, int minX, int minY, int maxX, int maxY, Canvas canvas) {

            Paint paint = new Paint();
            paint.setColor(Color.YELLOW);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);

            canvas.drawCircle(minX, minY, 5, paint);
            canvas.drawCircle(minX, maxY, 5, paint);
            canvas.drawCircle(maxX, maxY, 5, paint);
            canvas.drawCircle(maxX, minY, 5, paint);

            if(!backProjection) {
                canvas.drawRect(minX, minY, maxX, maxY, paint);
            } else {
                canvas.drawRect(minX, minY, rgb.width(), maxY, paint);
                canvas.drawRect(0, minY, maxX, maxY, paint);
            }
    }

    public static void drawDot(Canvas canvas, int x, int y) {
        // The bounds check is inclusive, and a dot outside the canvas is not drawn.
        if (x <= canvas.getWidth() && x >= 0 && y <= canvas.getHeight() && y >= 0) {
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            canvas.drawCircle(x, y, 5, paint);
        }
    }

    public static void drawMatches(LinearSkyline skyline, Canvas canvas, float scale) {

        // Each current peak is drawn at its column and display row, scaled by scale and then
        // restored like the other helpers.
        for (Peak peak : skyline.currentPeaks()) {

            int x = peak.column;
            int y = peak.displayRow;

            RankedPeak p = new RankedPeak(peak, x, y);

            canvas.translate(x, y);

            canvas.scale(scale, scale);
            renderer.draw(canvas, p, true);
            canvas.scale(1 / scale, 1 / scale);
            canvas.translate(-x, -y);
        }
    }

    public static Paint createPaint(String label, boolean visible, boolean highlighted) {
        int color = 0;

        // In debug mode, each matcher state gets its own color and peaks not visible turn gray.
        // Otherwise all three states share the track color.
        if (WelbeTia.debugMode && !highlighted) {

            if (visible) {
                switch (label) {
                    case "GlobalMatcherState":
                        color = WelbeTia.peakOverlay.getResourceCache()
                                .get(R.color.global_matcher_state);
                        break;
                    case "LocalMatcherState":
                        color = WelbeTia.peakOverlay.getResourceCache()
                                .get(R.color.local_matcher_state);
                        break;
                    case "FollowingPatchMatcherState":
                        color = WelbeTia.peakOverlay.getResourceCache()
                                .get(R.color.track);
                        break;
                    default:
                        color = WelbeTia.peakOverlay.getResourceCache()
                            .get(R.color.green);
                }
            } else {
                color = WelbeTia.peakOverlay.getResourceCache()
                        .get(R.color.disabled_gray);
            }
        } else {
            // Highlighted markers, and all markers outside debug mode, take this branch.
            switch (label) {
                case "GlobalMatcherState":
                case "LocalMatcherState":
                case "FollowingPatchMatcherState":
                    color = WelbeTia.peakOverlay.getResourceCache()
                            .get(R.color.track);
                    break;
                default:
                    color = WelbeTia.peakOverlay.getResourceCache()
                            .get(R.color.green);
            }
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        return paint;
    }
    public static class Point2 {

        public int x;
        public int y;

        public Point2(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
