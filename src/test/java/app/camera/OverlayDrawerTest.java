/*
 * Robolectric tests for the peak overlay. They cover renderer choice by device roll, marker
 * smoothing and removal of off-screen markers, label colours and sizes, and drawing a sketch
 * panned past its start. The overlay reads global state from WelbeTia, so setUp resets it before
 * each test.
 */
package app.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import app.capture.RankedPeak;
import app.peaks.FieldOfView;
import app.peaks.PrimaryLabelFormatter;
import app.peaks.SvgTraceTask;

import com.welbetia.ar.AppTestRunner;
import com.welbetia.ar.R;
import com.welbetia.ar.control.WelbeTia;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class OverlayDrawerTest {

    /**
     * The 400 by 200 canvas width sets which marker x positions count as off screen.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));

    @Before
    public void setUp() {
        // These fields are static and shared between tests. debugMode in particular is switched on
        // by one test and must start false.
        WelbeTia.appContext = context;
        WelbeTia.debugMode = false;
        WelbeTia.fieldOfView = new FieldOfView(60f, 40f);
        WelbeTia.labelFormat = PrimaryLabelFormatter.INSTANCE;
        WelbeTia.peakOverlay.ready = true;
    }

    /**
     * rank carries the x position and index the y position, as the asserted coordinates show.
     */
    static RankedPeak peak(String id, int x, int y, boolean visible) {
        RankedPeak peak = new RankedPeak();
        peak.id = id;
        peak.name = "Peak " + id;
        peak.kind = "1.0 km";
        peak.rank = x;
        peak.index = y;
        peak.visible = visible;
        // This label is not the one that gets the track colour, so these peaks take the ordinary
        // paint.
        peak.label = "LocalMatcherState";
        return peak;
    }

    @Test
    public void overlayDrawsLabelsAndPicksArrowOrMarkerByRoll() {
        PeakOverlayView view = new PeakOverlayView(context, true);
        // With both ratios at 2, the peak at (50, 40) is cached at (100, 80).
        view.setDrawerPreviewHorizontalRatio(2f);
        view.setDrawerPreviewVerticalRatio(2f);
        view.setPeaks(Collections.singletonList(peak("a", 50, 40, true)));
        view.setAzimuth(0.5f);

        // A roll of -30 degrees selects the marker renderer, and +30 selects the arrow renderer.
        // The renderer is a static field on OverlayDrawer, which is why it is read from there.
        view.setRoll((float) Math.toRadians(-30));
        view.onDraw(canvas);
        assertSame(MarkerRenderer.INSTANCE, OverlayDrawer.renderer);
        assertArrayEquals(new int[]{100, 80}, view.sketchCache.get("a"));

        view.setRoll((float) Math.toRadians(30));
        view.onDraw(canvas);
        assertSame(ArrowLabelRenderer.INSTANCE, OverlayDrawer.renderer);
        // upside down (beyond ±160 degrees) the last choice stays
        view.setRoll((float) Math.toRadians(170));
        view.onDraw(canvas);
        assertSame(ArrowLabelRenderer.INSTANCE, OverlayDrawer.renderer);
    }

    @Test
    public void markersSlideTowardsTheNewPositionAndForgetOffScreenPeaks() {
        Map<String, int[]> lastDrawn = new HashMap<>();
        // The first draw with an empty map stores the position as it is. The invisible peak is
        // neither drawn nor remembered.
        OverlayDrawer.drawAllMarkers(canvas, 1f, 1f, Arrays.asList(peak("a", 100, 50, true), peak("hidden", 10, 10, false)), lastDrawn, 0.5f, 1f);
        assertArrayEquals(new int[]{100, 50}, lastDrawn.get("a"));
        assertFalse(lastDrawn.containsKey("hidden"));

        // The second draw lands halfway between the stored 100 and the new 200, giving 150.
        OverlayDrawer.drawAllMarkers(canvas, 1f, 1f, Collections.singletonList(peak("a", 200, 50, true)), lastDrawn, 0.5f, 1f);
        assertArrayEquals(new int[]{150, 50}, lastDrawn.get("a"));

        // x 900 lies beyond the 400 px canvas, so the stored entry is removed and not just left
        // unchanged.
        OverlayDrawer.drawAllMarkers(canvas, 1f, 1f, Collections.singletonList(peak("a", 900, 50, true)), lastDrawn, 0.5f, 1f);
        assertFalse(lastDrawn.containsKey("a"));

        // In debug mode, invisible peaks are drawn and remembered too.
        WelbeTia.debugMode = true;
        OverlayDrawer.drawAllMarkers(canvas, 1f, 1f, Collections.singletonList(peak("hidden", 10, 10, false)), lastDrawn, 0.5f, 1f);
        assertTrue(lastDrawn.containsKey("hidden"));
    }

    @Test
    public void trackedPeaksUseTheTrackColourAndOthersGreen() {
        // Only the label checked here gets the track colour. The other label gets green.
        assertEquals(ContextCompat.getColor(context, R.color.track), OverlayDrawer.createPaint("GlobalMatcherState", true, true).getColor());
        assertEquals(ContextCompat.getColor(context, R.color.green), OverlayDrawer.createPaint("Rendered", true, true).getColor());
    }

    @Test
    public void bigLabelSizeGivesLargerText() {
        // Label size lives on the shared overlay, so the test ends on the normal size to leave
        // later tests unaffected.
        WelbeTia.peakOverlay.setLabelSize("PEAKS_LS_BIG");
        float big = WelbeTia.peakOverlay.getBlackLabelPaint().getTextSize();
        WelbeTia.peakOverlay.setLabelSize("PEAKS_LS_NORMAL");
        assertTrue(big > WelbeTia.peakOverlay.getBlackLabelPaint().getTextSize());
    }

    @Test
    public void aSketchPannedWestOfItsStartIsDrawn() {
        // A new ARGB_8888 bitmap starts transparent, so a red pixel can only come from the sketch
        // being drawn.
        Bitmap target = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
        PeakOverlayView view = new PeakOverlayView(context, true);
        // the traced sketch holds the 100 px panorama twice; the view shows 60 px of it
        SvgTraceTask sketch = new SvgTraceTask(null, new Mat(20, 60, CvType.CV_8UC1), null);
        sketch.resultBitmap = Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888);
        sketch.resultBitmap.eraseColor(Color.RED);
        sketch.done = true;
        view.sketchOverlay = sketch;
        view.drawSketch = true;
        // A negative offset pans the sketch west of its start.
        view.setLeftOffsetSketch(-30);
        view.onDraw(new Canvas(target));
        assertEquals(Color.RED, target.getPixel(5, 5));
    }
}
