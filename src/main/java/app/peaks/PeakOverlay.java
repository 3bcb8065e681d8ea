/*
 * Holds one shared set of drawing resources for the peak overlay: paints, the peak icon, the label
 * background, label dimensions, a colour cache and compass data. PeakLabelTask fills these fields
 * in one go and then sets ready; otherwise the getters create them lazily from the application
 * context on first use. A 128-entry weight table gives each angle slot a weight that falls as the
 * slot lies further between compass points.
 */
package app.peaks;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;

import androidx.core.content.ContextCompat;

import com.welbetia.ar.R;
import com.welbetia.ar.control.WelbeTia;

/**
 * Class which draw the overlay image with peak names.
 */
public enum PeakOverlay {
    INSTANCE;

    public Paint whiteTextPaint;

    public Paint whiteLabelPaint;

    public Paint blackLabelPaint;

    public Bitmap icon;

    public Drawable drawable;
    /**
     * Maps colour resource ids to resolved colour values; populate fills it.
     */
    public SparseIntArray resourceCache = new SparseIntArray();

    /**
     * Set by PeakLabelTask.onPostExecute after the task has filled the fields; the lazy getters
     * work without it.
     */
    public boolean ready = false;
    /**
     * Boxed Float, so null means not loaded yet; getters such as getMarkerSize load these from
     * dimension resources.
     */
    public Float markerSize;
    public Float margin;

    public Float textSpacing;
    public Float labelOffset;
    public Float lineHeight;

    /**
     * Compass strip sizes, loaded on first draw by PeakOverlayView.
     */
    public Float horizonHeight;
    public Float majorTickHalfWidth;
    public Float minorTickHalfWidth;

    /**
     * Sixteen points listed counterclockwise from N, one every 22.5 degrees.
     */
    public final static String[] COMPASS_POINTS = {
            "N", "NNW",
            "NW", "WNW",
            "W", "WSW",
            "SW", "SSW",
            "S", "SSE",
            "SE", "ESE",
            "E", "ENE",
            "NE", "NNE"
    };

    public float[] weights;

    public final static int COMPASS_POINT_COUNT = COMPASS_POINTS.length;
    /**
     * 16 points times 2^3 gives 128 slots, eight for each compass point.
     */
    public final static int ANGLE_TABLE_SIZE = COMPASS_POINT_COUNT * (int) Math.pow(2, 3);

    /* Constructor */
    PeakOverlay() {

    }

    public final void populate(SparseIntArray cache) {
        // A null argument is replaced by a new local array, so values filled into it do not reach
        // resourceCache.
        if (cache == null)
            cache = new SparseIntArray();

        // Fills only an empty cache; a cache that already has entries is left as it is.
        if (cache.size() == 0) {
            cache.put(R.color.draw_black, ContextCompat.getColor(WelbeTia.appContext, R.color.draw_black));
            cache.put(R.color.white_icon, ContextCompat.getColor(WelbeTia.appContext, R.color.white_icon));
            cache.put(R.color.draw_grey_very_strong, ContextCompat.getColor(WelbeTia.appContext, R.color.draw_grey_very_strong));
            cache.put(R.color.draw_grey_strong, ContextCompat.getColor(WelbeTia.appContext, R.color.draw_grey_strong));
            cache.put(R.color.draw_blue_dark_pure, ContextCompat.getColor(WelbeTia.appContext, R.color.draw_blue_dark_pure));
            // marker colours read by OverlayDrawer.createPaint
            cache.put(R.color.global_matcher_state, ContextCompat.getColor(WelbeTia.appContext, R.color.global_matcher_state));
            cache.put(R.color.local_matcher_state, ContextCompat.getColor(WelbeTia.appContext, R.color.local_matcher_state));
            cache.put(R.color.track, ContextCompat.getColor(WelbeTia.appContext, R.color.track));
            cache.put(R.color.green, ContextCompat.getColor(WelbeTia.appContext, R.color.green));
            cache.put(R.color.disabled_gray, ContextCompat.getColor(WelbeTia.appContext, R.color.disabled_gray));
        }
    }

    /* Getters */

    public Paint getWhiteLabelPaint() {
        if (whiteLabelPaint == null) {
            // Copies the black label paint, so it takes that paint's text size at the moment it is
            // built.
            whiteLabelPaint = new Paint(getBlackLabelPaint());
            whiteLabelPaint.setColor(Color.WHITE);
        }

        return whiteLabelPaint;
    }

    public SparseIntArray getResourceCache() {
        // Fills the cache on first access if PeakLabelTask has not done so.
        populate(resourceCache);
        return resourceCache;
    }

    public float getMargin() {
        if (margin == null) {
            Resources resources = WelbeTia.appContext.getResources();
            margin = resources.getDimension(R.dimen.margin);
        }
        return margin;
    }

    public Paint getWhiteTextPaint() {
        if (whiteTextPaint == null) {
            whiteTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            whiteTextPaint.setColor(Color.WHITE);
            whiteTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            whiteTextPaint.setTextSize(WelbeTia.appContext.getResources().getDimension(R.dimen.white_text_size));
        }

        return whiteTextPaint;
    }

    public float getTextSpacing() {
        if (textSpacing == null) {
            Resources resources = WelbeTia.appContext.getResources();
            textSpacing = resources.getDimension(R.dimen.text_spacing);
        }
        return textSpacing;
    }

    public float getMarkerSize() {
        if (markerSize == null) {
            Resources resources = WelbeTia.appContext.getResources();
            markerSize = resources.getDimension(R.dimen.marker_size);
        }
        return markerSize;
    }

    public Bitmap getIcon() {
        if(icon == null) {
            Resources resources = WelbeTia.appContext.getResources();
            icon = BitmapFactory.decodeResource(resources, R.drawable.img_peak_1);
        }

        return icon;
    }

    public Paint getBlackLabelPaint() {
        if (blackLabelPaint == null) {
            // Built from the white text paint, so it shares that paint's flags and style.
            blackLabelPaint = new Paint(getWhiteTextPaint());
            blackLabelPaint.setColor(Color.BLACK);
            Resources resources = WelbeTia.appContext.getResources();
            String labelSize = Preferences.getLabelSize(WelbeTia.appContext);
            if (labelSize.equals("PEAKS_LS_BIG")) {
                blackLabelPaint.setTextSize(resources.getDimension(R.dimen.black_text_size));
            } else {
                // PEAKS_LS_NORMAL
                blackLabelPaint.setTextSize(resources.getDimension(R.dimen.black_text_size_small));
            }
        }

        return blackLabelPaint;
    }

    /**
     * Only "PEAKS_LS_BIG" selects the big size; any other value, null included, gives the small one.
     * whiteLabelPaint is not rebuilt and keeps its old size.
     */
    public void setLabelSize(String labelSize) {
        // Replaces the paint object, so a Paint reference held elsewhere keeps the old size.
        blackLabelPaint = new Paint(getWhiteTextPaint());
        blackLabelPaint.setColor(Color.BLACK);
        Resources resources = WelbeTia.appContext.getResources();
        if ("PEAKS_LS_BIG".equals(labelSize))
            blackLabelPaint.setTextSize(resources.getDimension(R.dimen.black_text_size));
        else {
            // PEAKS_LS_NORMAL
            blackLabelPaint.setTextSize(resources.getDimension(R.dimen.black_text_size_small));
        }
    }

    public final float[] buildWeights() {
        float[] weights = new float[ANGLE_TABLE_SIZE];
        for (int i = 0; i < ANGLE_TABLE_SIZE; i++) {
            int count = 1;
            // count is 1 plus how many of 8, 4 and 2 fail to divide i, stopping at the first that
            // does divide. For example, i=0 or 8 gives 1, i=4 gives 2, i=2 or 6 gives 3 and i=1
            // gives 4, so the weights are 1, 1/2, 1/3 and 1/4.
            for (int j = 3; j > 0; --j) {
                int mod = i % ((int) (Math.pow(2, j)));
                if (mod != 0) {
                    ++count;
                } else {
                    break;
                }
            }

            weights[i] = 1.0f / count;
        }

        return weights;
    }
}
