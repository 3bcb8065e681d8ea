/*
 * Fills the shared PeakOverlay with its drawing resources on a background thread: the peak icon,
 * the label background, three text paints, the angle weights, cached colours and dimension sizes.
 * onPostExecute then sets ready on the main thread once all fields are written.
 */
package app.peaks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import com.welbetia.ar.R;
import com.welbetia.ar.control.WelbeTia;

public class PeakLabelTask extends AsyncTask<Void, Void, Void> {
    public final Context context;
    public final PeakOverlay overlay;

    public PeakLabelTask(PeakOverlay overlay, Context context) {
        this.overlay = overlay;
        this.context = context;
    }

    @Override
    public Void doInBackground(Void... params) {
        Resources resources = context.getResources();

        overlay.icon = BitmapFactory.decodeResource(resources, R.drawable.img_peak_1);
        overlay.drawable = ContextCompat.getDrawable(WelbeTia.appContext, R.drawable.bg_peak_label);

        overlay.whiteTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlay.whiteTextPaint.setColor(Color.WHITE);
        overlay.whiteTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        overlay.whiteTextPaint.setTextSize(resources.getDimension(R.dimen.white_text_size));

        // Each paint is copied from the previous one, so the label paints share anti-aliasing and
        // fill-and-stroke style; the white label paint also keeps the black one's label size.
        overlay.blackLabelPaint = new Paint(overlay.whiteTextPaint);
        overlay.blackLabelPaint.setColor(Color.BLACK);
        // 2 different label sizes
        if (Preferences.getLabelSize(WelbeTia.appContext).equals("PEAKS_LS_BIG")) {
            // Any stored value other than PEAKS_LS_BIG gets the small size, as in
            // PeakOverlay.getBlackLabelPaint.
            overlay.blackLabelPaint.setTextSize(resources.getDimension(R.dimen.black_text_size));
        } else {
            overlay.blackLabelPaint.setTextSize(resources.getDimension(R.dimen.black_text_size_small));
        }

        overlay.whiteLabelPaint = new Paint(overlay.blackLabelPaint);
        overlay.whiteLabelPaint.setColor(Color.WHITE);

        overlay.weights = overlay.buildWeights();
        // populate fills the colour cache only while it is empty, so a rerun keeps existing
        // entries.
        overlay.populate(overlay.resourceCache);

        overlay.markerSize = resources.getDimension(R.dimen.marker_size);
        overlay.margin = resources.getDimension(R.dimen.margin);
        overlay.labelOffset = resources.getDimension(R.dimen.label_offset);
        overlay.textSpacing = resources.getDimension(R.dimen.text_spacing);
        overlay.lineHeight = resources.getDimension(R.dimen.line_height);

        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        overlay.ready = true;
        super.onPostExecute(result);
    }
}
