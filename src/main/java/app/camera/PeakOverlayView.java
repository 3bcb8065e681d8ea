package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.welbetia.ar.R;
import com.welbetia.ar.control.WelbeTia;

import app.capture.RankedPeak;
import app.peaks.PeakOverlay;
import app.peaks.SvgTraceTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

public class PeakOverlayView extends View {

    /**
     * Callback implemented by a hosting context.
     */
    public interface Callback {
        void onReady();
    }

    /**
     * Interpolation factor for the azimuth, also passed to the overlay drawer.
     */
    public float threshold;

    /**
     * Set when the context passed to the constructor implements {@link Callback}.
     */
    public Callback listener;

    /**
     * Scale factor passed to the overlay drawer while the sketch is drawn.
     */
    public float scaleFactor = 1f;

    /**
     * Offsets of the region cropped from the sketch bitmap.
     */
    public int leftOffsetSketch, topOffsetSketch;

    /**
     * Azimuth, smoothed azimuth and roll, in degrees.
     */
    public Float azimuth = 0f, smoothedAzimuth, roll = 0f;

    /**
     * Horizontal ratio passed to the overlay drawer.
     */
    public float drawerPreviewHorizontalRatio = 1f;

    /**
     * Vertical ratio passed to the overlay drawer.
     */
    public float drawerPreviewVerticalRatio = 1f;

    public boolean flipped;

    public final List<RankedPeak> peaks = new ArrayList<>();

    /**
     * Cache passed to the overlay drawer along with the peaks.
     */
    public final Map<String, int[]> sketchCache = new HashMap<String, int[]>();

    /**
     * Whether the sketch should be drawn.
     */
    public boolean drawSketch = false;

    /**
     * Sketch drawn behind the markers once it is done.
     */
    public SvgTraceTask sketchOverlay = null;

    /**
     * listener stays null when the context does not implement Callback.
     */
    public PeakOverlayView(Context c, boolean flipped) {
        super(c);

        // Use software rendering for this view
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);

        if (c instanceof Callback){
            listener = (Callback) c;
        }

        // Without a gyroscope the result is 0.35 either way; only the gyroscope raises it to 0.4.
        threshold = (WelbeTia.isUsingGyroscope()) ? 0.4f :
                (WelbeTia.hasSecondarySensor) ? 0.35f : 0.35f;

        this.flipped = flipped;
    }

    public void release() {
        clearPeaks();
        // Null orientation makes onDraw return before drawing until both setters are called again.
        azimuth = roll = null;
        if (sketchOverlay != null) {
            if (sketchOverlay.srcMat != null) {
                sketchOverlay.srcMat.release();
            }
        }
    }

    public void clearPeaks() {
        peaks.clear();
        sketchCache.clear();
    }

    public float getDrawerPreviewHorizontalRatio() {
        return drawerPreviewHorizontalRatio;
    }

    public float getDrawerPreviewVerticalRatio() {
        return drawerPreviewVerticalRatio;
    }

    public List<RankedPeak> getPeaks() {
        return peaks;
    }

    public SvgTraceTask getSketchOverlay() {
        return sketchOverlay;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only draw once the orientation and the peak overlay are ready
        if (azimuth == null || roll == null || !WelbeTia.peakOverlay.ready) {
            return;
        }

        if (flipped) {
            // Roll strictly between 0 and 160 picks arrow labels, between -160 and 0 markers;
            // elsewhere the renderer set before stays.
            if (roll > 0f && roll < 160f) {
                OverlayDrawer.renderer = ArrowLabelRenderer.INSTANCE;
            } else if (roll < 0f && roll > -160f) {
                OverlayDrawer.renderer = MarkerRenderer.INSTANCE;
            }
        }

        // Draw the sketch if enabled and ready, then only the markers
        if ((drawSketch && (sketchOverlay != null && sketchOverlay.done))) {
            if (sketchOverlay != null) {
                int leftOffset = leftOffsetSketch;
                int topOffset = topOffsetSketch;

                int dstWidth = sketchOverlay.dstMat.width();
                int dstHeight = sketchOverlay.dstMat.height();

                Mat cropped;
                Mat cacheMat = new Mat();
                try {
                    Utils.bitmapToMat(sketchOverlay.resultBitmap, cacheMat);

                    topOffset = topOffset < 0 ? 0 : topOffset;

                    // keep the cropped region inside the bitmap vertically
                    if (sketchOverlay.dstMat.height() + topOffset > cacheMat.height()) {
                        // Shifts the crop up so its bottom meets the bitmap edge: height 1000,
                        // crop 400 and top 700 give 600.
                        topOffset = cacheMat.height() - sketchOverlay.dstMat.height();
                    }
                    // The bitmap holds the panorama twice, so the offset wraps into the first copy,
                    // [0, width / 2): with width 2000, -300 becomes 700 and 2300 becomes 300.
                    leftOffset = ((leftOffset % (cacheMat.width() / 2)) + cacheMat.width() / 2) % (cacheMat.width() / 2); // wraps negative offsets

                    // crop the visible region
                    cropped = cacheMat.submat(new Rect(leftOffset, topOffset, dstWidth, dstHeight));
                    // The submatrix keeps its own reference to the pixels, so releasing cacheMat
                    // here leaves cropped usable.
                    cacheMat.release();

                    Bitmap bmp = Bitmap.createBitmap(cropped.width(), cropped.height(), Bitmap.Config.ARGB_8888);
                    Utils.matToBitmap(cropped, bmp,true);
                    cropped.release();

                    Bitmap tarBmp = Bitmap.createScaledBitmap(bmp, canvas.getWidth(), canvas.getHeight(), false);

                    bmp.recycle();
                    tarBmp.setHasAlpha(true);
                    canvas.drawBitmap(tarBmp, 0, 0, null);
                    // Recycling straight after drawing relies on the software layer set in the
                    // constructor, which draws the bitmap at once instead of recording it.
                    tarBmp.recycle();

                } catch (Exception e) {
                    e.printStackTrace();

                    cacheMat.release();
                }
            }

            // With the sketch, markers use factor 1 and the sketch scale; otherwise the threshold
            // and scale 1 below.
            OverlayDrawer.drawAllMarkers(canvas, drawerPreviewHorizontalRatio, drawerPreviewVerticalRatio, peaks, sketchCache, 1f, scaleFactor);
            // Returning here skips the horizon, the compass and the azimuth smoothing while the
            // sketch is shown.
            return;
        }

        OverlayDrawer.drawAllMarkers(canvas, drawerPreviewHorizontalRatio, drawerPreviewVerticalRatio, peaks, sketchCache, threshold, 1f);

        // Smooth the azimuth when the gyroscope is not used
        if (!WelbeTia.isUsingGyroscope()) {
            // Both fields take the result, so the next frame interpolates from the last smoothed
            // value.
            smoothedAzimuth = azimuth = OverlayDrawer.interpolate(
                    smoothedAzimuth, azimuth,
                    threshold
            );
        }

        Paint paint = WelbeTia.peakOverlay.getWhiteTextPaint();

        final String[] compassPoints = PeakOverlay.COMPASS_POINTS;
        // Check angle table size in order to determine number of ticks
        final int angleTableSize = PeakOverlay.ANGLE_TABLE_SIZE;

        // Always draw the horizon from center
        final float canvasWidth = canvas.getWidth();
        final float canvasHeight = canvas.getHeight();
        final float centerX = canvasWidth / 2;

        final android.graphics.Rect textBounds = new android.graphics.Rect();
        // COMPASS_POINTS must hold at least one entry, or this index throws.
        paint.getTextBounds(compassPoints[0], 0, compassPoints[0].length(), textBounds);

        // Lazily load the horizon background and its height
        if (WelbeTia.peakOverlay.drawable == null) {
            // Cached on the shared peak overlay, so the resource is loaded once rather than on
            // every frame.
            WelbeTia.peakOverlay.drawable = ContextCompat.getDrawable(WelbeTia.appContext, R.drawable.bg_peak_label);
        }
        Drawable drawable = WelbeTia.peakOverlay.drawable;

        if (WelbeTia.peakOverlay.horizonHeight == null) {
            WelbeTia.peakOverlay.horizonHeight = WelbeTia.appContext.getResources().getDimension(R.dimen.compass_horizon_height);
        }
        float marginHeight = WelbeTia.peakOverlay.horizonHeight;
        drawable.setBounds(0, Math.round(canvasHeight - marginHeight),
                Math.round(canvasWidth), Math.round(canvasHeight));

        drawable.draw(canvas);

        // Moves the origin to the horizontal center; undone at the end of onDraw, so the two must
        // stay paired.
        canvas.translate(centerX, 0);
        // Pixels per degree: a 1080-wide canvas with a 60 degree field of view gives 18.
        float oneDegree = canvasWidth / WelbeTia.fieldOfView.horizontalAngle;
        float angle = azimuth;
        float increment = 360f / compassPoints.length;

        // Draw the compass labels
        for (String compassPoint : compassPoints) {
            paint.getTextBounds(compassPoint, 0, compassPoint.length(), textBounds);

            // Shifting left by half the text width centers each label on its angle.
            canvas.drawText(compassPoint, -angle * oneDegree - (textBounds.width() / 2f), canvasHeight - (WelbeTia.peakOverlay.getMargin() * 1.25f), paint);
            angle += increment;

            // Keeps angles in (-180, 180]: 170 plus 45 becomes -145. Only one wrap is applied per
            // step.
            if (angle > 180) angle = angle - 360;
        }

        increment = 360f / angleTableSize;
        // Ticks start a quarter turn past the azimuth, unlike the labels.
        angle = azimuth + 90f;

        float spacing;
        float weight;
        float base;

        // Draw the ticks, major ones where the scale is 1
        for (int i = 0; i < angleTableSize; i++) {
            base = -angle*oneDegree;
            if (WelbeTia.peakOverlay.weights == null) {
                WelbeTia.peakOverlay.weights = WelbeTia.peakOverlay.buildWeights();
            }
            // weights needs at least angleTableSize entries; the value also scales the tick
            // height.
            weight = WelbeTia.peakOverlay.weights[i];

            if (weight == 1) {
                if (WelbeTia.peakOverlay.majorTickHalfWidth == null) {
                    WelbeTia.peakOverlay.majorTickHalfWidth = WelbeTia.appContext.getResources().getDimension(R.dimen.compass_tick_major_half_width);
                }
                spacing = WelbeTia.peakOverlay.majorTickHalfWidth;
            } else {
                if (WelbeTia.peakOverlay.minorTickHalfWidth == null) {
                    WelbeTia.peakOverlay.minorTickHalfWidth = WelbeTia.appContext.getResources().getDimension(R.dimen.compass_tick_minor_half_width);
                }
                spacing = WelbeTia.peakOverlay.minorTickHalfWidth;
            }

            // Tick height is margin times scale, so margin 40 and scale 0.5 give 20 px; width is
            // twice the half width.
            canvas.drawRect(base - spacing, canvasHeight - WelbeTia.peakOverlay.getMargin() * weight,
                    base + spacing, canvasHeight,
                    paint);

            angle += increment;
            if (angle > 180) angle = angle - 360;
        }

        canvas.translate(-centerX, 0);
    }

    public void setDrawerPreviewHorizontalRatio(float horizontalRatio) {
        this.drawerPreviewHorizontalRatio = horizontalRatio;
    }

    public void setDrawerPreviewVerticalRatio(float verticalRatio) {
        this.drawerPreviewVerticalRatio = verticalRatio;
    }

    /**
     * Sets the azimuth from a value in radians.
     */
    public void setAzimuth(float radians) {
        // Get the azimuth value (degrees)
        azimuth = (float) Math.toDegrees(radians);
    }

    /**
     * Sets the roll from a value in radians.
     */
    public void setRoll(float radians) {
        // Get the roll value (degrees)
        roll = (float) Math.toDegrees(radians);
    }

    /**
     * Replaces the peaks to be drawn.
     *
     * @param ranked
     */
    public void setPeaks(List<RankedPeak> ranked) {
        // Copies into the held list, so later changes to ranked are not seen; sketchCache is kept.
        this.peaks.clear();
        this.peaks.addAll(ranked);
    }

    public void setDrawSketch(boolean drawSketch) {
        this.drawSketch = drawSketch;
    }

    public void setLeftOffsetSketch(int leftOffsetSketch) {
        this.leftOffsetSketch = leftOffsetSketch;
    }

    public void setTopOffsetSketch(int topOffsetSketch) {
        this.topOffsetSketch = topOffsetSketch;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(widthSpec, heightSpec);
    }
}
