/*
 * Worker-thread job that places peak labels onto one camera frame. It preprocesses the frame. With
 * rescale set, it also estimates the field of view, publishes the new angles and preprocesses the
 * frame again. Without rescale, it matches the frame against the panorama image to get offsets
 * instead. Every visible peak inside the matched window is then shifted into frame coordinates.
 * The peaks are grouped into a LinearSkyline, which is stored as the session's lastResult.
 * Progress codes 503 to 507 and 601 go to manager.uiHandler as it goes, and any escaping exception
 * is reported as error 5 through manager.reportUpdateError.
 */
package app.ui;

import android.os.Handler;
import android.os.HandlerThread;

import com.welbetia.ar.control.WelbeTia;

import app.capture.CaptureSession;
import app.capture.LinearSkyline;
import app.capture.Peak;
import app.capture.RenderContext;
import app.peaks.FieldOfView;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.opencv.core.Mat;

public class DelayedPeaksRunnable implements Runnable {
    public final SessionController manager;
    public final Handler callbackHandler;
    public final Mat sourceImage;
    public final boolean rescale;
    public final HandlerThread workerThread;
    public Mat resultImage;
    /**
     * Elements 0 and 1 are read as the window's x and y offsets in the panorama image; on the
     * estimation path elements 2 and 3 also carry the estimated horizontal and vertical angles.
     */
    public float[] transformParams;

    public DelayedPeaksRunnable(SessionController manager, Handler callbackHandler, Mat sourceImage, boolean rescale, HandlerThread workerThread) {
        this.manager = manager;
        this.callbackHandler = callbackHandler;
        this.sourceImage = sourceImage;
        this.rescale = rescale;
        this.workerThread = workerThread;
        this.resultImage = new Mat();
    }

    @Override
    public void run() {
        try {
            // Code 503 is sent before each preprocessing pass, so on the rescale path it is sent
            // twice.
            this.manager.uiHandler.sendMessage(this.callbackHandler.obtainMessage(503));
            this.resultImage = AppUtils.preprocessImage(this.sourceImage, WelbeTia.fieldOfView.horizontalAngle);
            this.manager.currentPanorama.setOutputImage(this.resultImage);
            // Rescaling overwrites the global fieldOfView and CaptureSession's static angles. If
            // estimation throws, the image preprocessed with the sensor angle stays in place.
            if (this.rescale) {
                this.manager.uiHandler.sendMessage(this.callbackHandler.obtainMessage(504));

                try {
                    this.transformParams = this.manager.currentPanorama.estimateFov(this.manager.currentPanorama.getOutputImage());
                    this.manager.uiHandler.sendMessage(this.callbackHandler.obtainMessage(507));
                    float estimatedHorizontalAngle = this.transformParams[2];
                    float estimatedVerticalAngle = this.transformParams[3];
                    WelbeTia.fieldOfView = new FieldOfView(estimatedHorizontalAngle, estimatedVerticalAngle);
                    CaptureSession.fovX = estimatedHorizontalAngle;
                    CaptureSession.fovY = estimatedVerticalAngle;
                    this.manager.uiHandler.sendMessage(this.callbackHandler.obtainMessage(503));
                    // Reprocessed with the estimated horizontal angle so the output image matches
                    // the new angles.
                    this.resultImage = AppUtils.preprocessImage(this.sourceImage, estimatedHorizontalAngle);
                    this.manager.currentPanorama.setOutputImage(this.resultImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                this.manager.uiHandler.sendMessage(this.callbackHandler.obtainMessage(507));
                this.transformParams = AppUtils.locateTemplate(WelbeTia.fieldOfView.horizontalAngle, this.manager.currentPanorama.getOutputImage(), this.manager.currentPanorama.currentSet.image);
            }

            // The float offsets are truncated, so 812.9 becomes 812.
            int xOffset = (int) this.transformParams[0];
            int yOffset = (int) this.transformParams[1];
            // Re-read from the session so that the later steps use whichever output image was
            // stored last, including the sensor-angle image when estimation failed.
            this.resultImage = this.manager.currentPanorama.getOutputImage();
            CaptureSession activePM = this.manager.currentPanorama;
            activePM.cols = xOffset;
            activePM.rows = yOffset;
            // Exclusive right and bottom edges of the window. For example, xOffset 3400 and a 400
            // px wide result give 3800.
            int xOffIndex = xOffset + this.resultImage.width();
            int yOffIndex = yOffset + this.resultImage.height();
            Mat fullMapImage = activePM.currentSet.image;
            // The visible window runs past the right edge of the 360° panorama.
            if (xOffIndex > fullMapImage.width()) {
                activePM.finished = true;
                // The edge is wrapped back into the panorama. With a 3600 px panorama, 3800
                // becomes 200; finished stays true and is passed on to isBetween.
                xOffIndex %= fullMapImage.width();
            }

            // A new list holding the same Peak objects, so formatting acts on the shared peaks but
            // the set's own list is not iterated here.
            ArrayList<Peak> contenders = new ArrayList<>(activePM.currentSet.peaks);
            ArrayList<Peak> visible = new ArrayList<>();

            // A formatting failure is only logged; placement continues with the distances left as
            // they were.
            try {
                WelbeTia.unitFormat.formatDistances(contenders);
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.manager.uiHandler.sendMessage(this.callbackHandler.obtainMessage(505));
            // Scale from preprocessed-image pixels back to source-frame pixels. For example, a
            // 1920 px source and a 480 px result give 4.0.
            float wRatio = (float) this.sourceImage.width() / (float) this.resultImage.width();
            float hRatio = (float) this.sourceImage.height() / (float) this.resultImage.height();
            Iterator<Peak> iterator = contenders.iterator();

            while (iterator.hasNext()) {
                Peak peak = iterator.next();
                if (peak.visible && AppUtils.isBetween(xOffset, xOffIndex, yOffset, yOffIndex, peak.column, peak.displayRow, activePM.finished)) {
                    int mapWidthOffset;
                    int resultY;
                    // Peaks left of xOffset lie in the wrapped part. For example, a 3600 px
                    // width, xOffset 3400 and column 100 give 300.
                    if (peak.column >= xOffset) {
                        mapWidthOffset = peak.column - xOffset;
                    } else {
                        mapWidthOffset = peak.column + fullMapImage.width() - xOffset;
                    }

                    resultY = peak.displayRow - yOffset;
                    // Continuing the example, an offset of 300 becomes 1200 in the source frame.
                    mapWidthOffset = (int) ((float) mapWidthOffset * wRatio);
                    resultY = (int) ((float) resultY * hRatio);

                    try {
                        // A peak that cannot be copied is logged and skipped; the remaining peaks
                        // are still placed.
                        Peak shifted = CaptureSession.withOffset(peak, mapWidthOffset, resultY);
                        visible.add(shifted);
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The view angle is converted to panorama pixels, rounded, then rescaled. For example,
            // 60° on a 3600 px panorama gives 600; then 600 × 360 / 480 = 450, and × 4.0 gives
            // 1800.
            float vOffset = (float) Math.round(wRatio * (float) Math.round((float) activePM.currentSet.viewAngle * (float) activePM.currentSet.image.width() / 360.0F) * 360.0F / (float) this.resultImage.width());
            RenderContext context = new RenderContext();
            LinearSkyline lp = new LinearSkyline(this.resultImage, visible, activePM.currentSet.location, fullMapImage);
            lp.computeGroups(context, vOffset);
            // Stored before codes 506 and 601 are sent, so the handlers that receive them already
            // find the new result.
            activePM.lastResult = lp;
            this.manager.uiHandler.sendMessage(this.callbackHandler.obtainMessage(506));
            this.manager.uiHandler.sendMessage(this.callbackHandler.obtainMessage(601));
        } catch (Exception e) {
            e.printStackTrace();
            this.manager.reportUpdateError(this.workerThread, this.callbackHandler, 5);
        }

    }
}
