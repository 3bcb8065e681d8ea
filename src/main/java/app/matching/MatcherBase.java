/*
 * Holds the window sizes, weights and patch size shared by matchers that cut windows from a
 * frame's masks. Subclasses supply scaling, local-only mode and the window computation.
 * signalReady sets scale, the window and patchSize before the session is told a frame slot is
 * ready. extractPatch cuts a square patch from the warped image when scaling is on.
 */
package app.matching;

import app.util.AppUtils;

import app.capture.CaptureSession;
import app.capture.Frame;
import app.capture.Peak;
import app.capture.SearchConfig;

import org.opencv.core.Mat;

/**
 * Common state for frame processors that match windows of the frame masks.
 */
public abstract class MatcherBase extends FrameProcessor {

    public final boolean scaled;
    public final boolean localOnly;
    /**
     * Taken from session.currentSet.image in signalReady.
     */
    public Mat mask;
    /**
     * Built by computeSearchWindow; matchers apply it only to search areas of the same size.
     */
    public Mat weights;
    public int windowWidth;
    public int windowHeight;
    public int patchSize;

    /**
     * The abstract methods run here before subclass fields are initialised, so overrides must read
     * only the config.
     */
    public MatcherBase(CaptureSession session, SearchConfig config) {
        super(session, config);
        scaled = isScaled(config);
        localOnly = isLocalOnly(config);
    }

    public abstract void computeSearchWindow();

    public abstract boolean isScaled(SearchConfig config);

    public abstract boolean isLocalOnly(SearchConfig config);

    /**
     * Returns null when not scaled, and also when the patch would not fit inside the warped image.
     */
    public Mat extractPatch(Frame frame, Peak peak, int offsetX, int offsetY, int x, int y, float confidence) {
        if (!scaled) {
            return null;
        }
        if (peak == null) {
            throw new NullPointerException();
        }
        int centerX = Math.round(offsetX * frame.warpScale);
        int centerY = Math.round(offsetY * frame.warpScale);
        Mat image = frame.warpedImage;
        Mat patch = null;
        int startX = centerX - (patchSize / 2);
        int startY = centerY - (patchSize / 2);
        //only crop when the whole patch around the offset lies inside the warped image
        if (startX >= 0 && startX + patchSize < image.width() && startY >= 0 && startY + patchSize < image.height()) {
            x = Math.round(x * frame.warpScale);
            y = Math.round(y * frame.warpScale);
            patch = AppUtils.cropCopy(frame.warpedImage, patchSize, patchSize, x, y);
        }
        return patch;
    }

    @Override
    public void afterFrame() {
        // FrameProcessor.run calls this after each frame, so the exception thrown here is caught
        // there, recorded as the session's failure message and ends the loop.
        if (localOnly && session.sensorManager == null) {
            throw new NullPointerException();
        }
    }

    @Override
    public void signalReady() {
        // Scale must be copied before computeSearchWindow and the patch size use it, and all of
        // these are set before super.signalReady tells the session a frame may come.
        mask = session.currentSet.image;
        scale = session.scale;
        computeSearchWindow();
        // With an image width of 640 and scale 0.5, 640 × 0.5 × 0.10 gives 32, made odd as 33.
        patchSize = Math.round(CaptureSession.imageWidth * scale * 1 * 0.10f);
        if (patchSize % 2 == 0) {
            ++patchSize;
        }
        super.signalReady();
    }
}
