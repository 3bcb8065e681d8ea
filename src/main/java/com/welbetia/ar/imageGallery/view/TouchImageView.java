/*
 * Shows a drawable through one image matrix built from two parts: a fit matrix, recomputed each
 * time from the drawable's intrinsic size, the view size and the chosen fit type, followed by
 * zoomMatrix, which collects pinch scales and drag pans. Every change ends in applyMatrix:
 * pinches, drags, setZoom, a new drawable, a new size or a new fit type. applyMatrix then pushes
 * the result back so the image is centred on any axis where it is smaller than the view and has no
 * gap on any axis where it is larger. The zoom field mirrors the scale held in zoomMatrix and
 * stays between 1 and MAX_ZOOM. When zoomLocked is set, touches go to the plain ImageView
 * handling.
 */
package com.welbetia.ar.imageGallery.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that fits its image to the view and lets the user pinch-zoom it (1x to 4x) and pan
 * it while zoomed, unless the zoom is locked.
 */
public class TouchImageView extends AppCompatImageView {

    public static final float MAX_ZOOM = 4.0f;

    /**
     * The current zoom over the fitted image; 1 shows the whole image.
     */
    public float zoom = 1.0f;

    public boolean zoomLocked;

    /**
     * How the image is fitted at zoom 1 (the view itself always draws through its matrix).
     */
    public ScaleType zoomScaleType = ScaleType.FIT_CENTER;

    public final Matrix zoomMatrix = new Matrix();
    public final ScaleGestureDetector scaleDetector;
    public float lastX, lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This calls the super method directly because the override below ignores MATRIX once
        // zoomMatrix exists, and the view has to draw through its image matrix.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the new total zoom to 1..MAX_ZOOM, then divides by the current zoom to
                // get the step to apply. Example: at zoom 3 with a detector factor of 2, the total
                // 6 is clamped to 4, so the step is 4/3 and zoom becomes 4. Any further spreading
                // then gives a step of 1.
                float factor = Math.max(1.0f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor())) / zoom;
                zoom *= factor;
                // Scaling about the pinch focus keeps the point under the fingers in place.
                // applyMatrix then pulls back any edge that left the view.
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setScaleType(ScaleType type) {
        // The super constructor runs before field initialisers, so zoomMatrix is still null when
        // it calls this method.
        if (zoomMatrix == null) {
            super.setScaleType(type); // called by the super constructor
        } else if (type != ScaleType.MATRIX) {
            zoomScaleType = type;
            applyMatrix();
        }
    }

    /**
     * Zooms to scale, with the point at (focusX, focusY) of the image (fractions of its width and
     * height) in the middle of the view, as far as the edges allow.
     */
    public void setZoom(float scale, float focusX, float focusY, ScaleType scaleType) {
        zoomScaleType = scaleType;
        zoom = Math.max(1.0f, Math.min(MAX_ZOOM, scale));
        zoomMatrix.reset();
        // These are the drawable's bounds mapped through the fit matrix, which is where the image
        // sits at zoom 1.
        RectF fitted = new RectF(0, 0, getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth(),
                getDrawable() == null ? 0 : getDrawable().getIntrinsicHeight());
        fitMatrix().mapRect(fitted);
        // Scales about the focus point, then moves that point to the view centre. Example: fitted
        // 0..400 wide in a 400 px view, focusX 0.25, zoom 2. The point is 100, the image spans
        // -100..700, the shift of +100 gives 0..800, and the point lands at 200, the centre.
        // applyMatrix may move it off centre near an edge.
        zoomMatrix.postScale(zoom, zoom, fitted.left + focusX * fitted.width(), fitted.top + focusY * fitted.height());
        zoomMatrix.postTranslate(getWidth() / 2f - (fitted.left + focusX * fitted.width()),
                getHeight() / 2f - (fitted.top + focusY * fitted.height()));
        applyMatrix();
    }

    public void setZoomLock(boolean locked) {
        this.zoomLocked = locked;
    }

    /**
     * Back to the fitted image, at the current zoom (callers set zoom to 1 first).
     */
    public void resetZoom() {
        zoomMatrix.reset();
        // Scaling about the view centre keeps zoomMatrix in step with zoom. At zoom 1 this leaves
        // the identity.
        zoomMatrix.postScale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
        applyMatrix();
    }

    /**
     * Width of the image as drawn, in view pixels.
     */
    public float getImageWidth() {
        return displayedRect().width();
    }

    /**
     * Height of the image as drawn, in view pixels.
     */
    public float getImageHeight() {
        return displayedRect().height();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so the matrix is rebuilt from scratch.
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (zoomLocked) {
            return super.onTouchEvent(event);
        }
        // The detector sees the event first, so isInProgress reflects the current gesture before a
        // pan is considered.
        scaleDetector.onTouchEvent(event);
        // Pans only on moves outside a pinch, and only when zoomed in. The step is the distance
        // from the previous event.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress() && zoom > 1.0f) {
            zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            applyMatrix();
        }
        // The position is recorded on every event, including ACTION_DOWN, so the first move's
        // delta starts at the touch point and not at an old gesture.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    /**
     * The image fitted to the view and centred.
     */
    public Matrix fitMatrix() {
        Matrix fit = new Matrix();
        Drawable d = getDrawable();
        // A drawable with no intrinsic size reports -1. Such drawables, and a missing drawable,
        // leave the identity fit.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            // FIT_XY, FIT_START and FIT_END map to their ScaleToFit counterparts. Every other
            // type, CENTER_CROP included, falls back to CENTER.
            fit.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()),
                    zoomScaleType == ScaleType.FIT_XY ? Matrix.ScaleToFit.FILL
                            : zoomScaleType == ScaleType.FIT_START ? Matrix.ScaleToFit.START
                            : zoomScaleType == ScaleType.FIT_END ? Matrix.ScaleToFit.END : Matrix.ScaleToFit.CENTER);
        }
        return fit;
    }

    public RectF displayedRect() {
        Drawable d = getDrawable();
        RectF rect = d == null ? new RectF() : new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Maps the intrinsic bounds through the matrix last set by applyMatrix. Without a drawable
        // the rectangle is empty and the size is 0.
        getImageMatrix().mapRect(rect);
        return rect;
    }

    /**
     * Shows fit then zoom, keeping a zoomed image over the whole view (no empty edge inside it).
     */
    public void applyMatrix() {
        if (zoomMatrix == null) {
            return; // called by the super constructor
        }
        Matrix m = fitMatrix();
        m.postConcat(zoomMatrix);
        RectF rect = new RectF(0, 0, getDrawable() == null ? 0 : getDrawable().getIntrinsicWidth(),
                getDrawable() == null ? 0 : getDrawable().getIntrinsicHeight());
        m.mapRect(rect);
        // Per axis, an image that fits is centred; otherwise it moves only enough to close a gap.
        // Example: view 400, image at left 50 and right 850 gives min(0,-50) + max(0,-450) = -50.
        // Image at left -500 and right 300 gives 0 + 100 = 100.
        float dx = rect.width() <= getWidth() ? getWidth() / 2f - rect.centerX()
                : Math.min(0, -rect.left) + Math.max(0, getWidth() - rect.right);
        float dy = rect.height() <= getHeight() ? getHeight() / 2f - rect.centerY()
                : Math.min(0, -rect.top) + Math.max(0, getHeight() - rect.bottom);
        // The same shift is stored in zoomMatrix, so later pinches and drags start from the
        // corrected position.
        zoomMatrix.postTranslate(dx, dy);
        m.postTranslate(dx, dy);
        setImageMatrix(m);
    }
}
