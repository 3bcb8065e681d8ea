/*
 * Refines the pixel position of each peak in a frame by local template matching. matchFrame builds
 * one Candidate per peak: it first sets a pixel alignment projected from a bearing, then, for
 * peaks with a cached pixel, cuts a window of maskA around that pixel and searches a
 * Gaussian-weighted area of maskB. It turns the best match into a new pixel and bearing. Peaks
 * without a usable match get a zero-confidence result from addUnmatched or a global fallback. The
 * finished list goes through selectMatches, which decides whether the session takes the results.
 */
package app.matching;

import app.util.AppUtils;

import app.capture.CaptureSession;
import app.capture.Candidate;
import app.capture.Frame;
import app.capture.Peak;
import app.capture.SearchConfig;

import app.geometry.Vector3;

import app.geometry.GeometryUtil;

import app.callback.GlobalMatcherState;
import app.scoring.LocalMatcherState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Level;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/**
 * Refines the position of each tracked peak by locating a window of the frame mask around
 * the peak's cached position inside the corresponding area of the output mask.
 */
public class LocalMatcher extends MatcherBase {

    /**
     * The super constructors call isScaled, isLocalOnly and acceptsSettings before this class's
     * own fields are set; each override here reads only the config, so the early calls are
     * harmless.
     */
    public LocalMatcher(CaptureSession session, SearchConfig config) {
        super(session, config);
    }

    @Override
    public boolean usesLocalSearch() {
        return true;
    }

    @Override
    public void matchFrame(Frame frame) {
        long start = new Date().getTime();
        // extractPatch returns null whenever scaled is false, so a frame is warped exactly when
        // patches can be cut from it.
        if (scaled) {
            frame.warp(scale * 1);
        }
        ArrayList<Candidate> matches = new ArrayList<>();
        // Every peak returned here gets one candidate in matches, whether it is matched or not.
        Collection<Peak> peaks = session.acquireCandidates(false);
        Float heading = frame.heading;
        for (Peak peak : peaks) {
            Integer cachedX = peak.cachedX;
            Integer cachedY = peak.cachedY;
            Integer alignX;
            Integer alignY;
            // Sets the alignment stored with the candidate. Peaks tracking a target project their
            // target bearing through the inverse orientation when a heading is known, and
            // otherwise keep the cached pixel. Other peaks project their previous bearing. A null
            // projection leaves both coordinates null.
            if (peak.matcherState.tracksTarget()) {
                if (heading != null) {
                    int[] center = GeometryUtil.projectToImage(peak.targetBearing, frame.orientation.getInverseMatrix(),
                            CaptureSession.imageHeight, CaptureSession.imageWidth,
                            CaptureSession.fovY, CaptureSession.fovX);
                    if (center != null) {
                        alignX = center[0];
                        alignY = center[1];
                    } else {
                        alignX = null;
                        alignY = null;
                    }
                } else {
                    alignX = cachedX;
                    alignY = cachedY;
                }
            } else {
                int[] center = GeometryUtil.projectToImage(peak.prevBearing, frame.orientation.getInverseMatrix(),
                        CaptureSession.imageHeight, CaptureSession.imageWidth,
                        CaptureSession.fovY, CaptureSession.fovX);
                if (center != null) {
                    alignX = center[0];
                    alignY = center[1];
                } else {
                    alignX = null;
                    alignY = null;
                }
            }
            Candidate candidate = new Candidate(peak, alignX, alignY, peak.getScore(), peak.visible);
            if (peak.matcherState == null) {
                throw new NullPointerException();
            }
            // Template matching runs only for peaks with a cached pixel; the others keep the
            // projected alignment and can still take the fallback below.
            boolean visualMatch = peak.cachedX != null && peak.cachedY != null;
            if (visualMatch) {
                int offsetX = peak.cachedX;
                int offsetY = peak.cachedY;
                // The cached position is scaled before cropping maskA; with scale 0.5, a cached x
                // of 300 crops around x 150.
                int initialX = Math.round(offsetX * scale);
                int initialY = Math.round(offsetY * scale);
                Mat template = AppUtils.cropCopy(frame.maskA, windowWidth, windowHeight, initialX, initialY);
                // An all-zero template has nothing to correlate, so the search is skipped for it.
                if (template != null && Core.countNonZero(template) != 0) {
                    int startX = peak.column + frame.offsetX;
                    // Wraps the column around the output width; with column 10, offsetX -30 and
                    // outputWidth 2000, startX becomes 1980. The wrap holds for sums no lower than
                    // -outputWidth.
                    startX = (startX + CaptureSession.outputWidth) % CaptureSession.outputWidth;
                    int startY = peak.displayRow;
                    // The search area is twice the window plus one in each direction; a 41 by 82
                    // window gives an 83 by 165 area.
                    int width = (windowWidth * 2) + 1;
                    int height = (windowHeight * 2) + 1;
                    Mat base = AppUtils.cropCopy(frame.maskB, width, height, startX, startY);
                    //weight the search area with the precomputed kernel
                    if (base != null && base.width() == weights.width() && base.height() == weights.height()) {
                        Mat mask = new Mat();
                        base.convertTo(mask, CvType.CV_32FC1);
                        Core.multiply(mask, weights, mask);
                        mask.convertTo(base, CvType.CV_8UC1);
                        mask.release();
                    }
                    // An area smaller than the template in either dimension cannot hold it, so it
                    // is dropped, and this peak then gets no update from the matching branch.
                    if (base != null && (base.width() < windowWidth || base.height() < windowHeight)) {
                        base.release();
                        base = null;
                    }
                    if (base != null) {
                        float[] offsets = AppUtils.matchTemplate(base, template, Imgproc.TM_CCORR, 0.0f, null);
                        if (offsets != null) {
                            //make the match location relative to the centre of the search area
                            offsets[0] -= base.width() / 2.0f;
                            offsets[1] -= base.height() / 2.0f;
                        }
                        if (offsets != null) {
                            // Maps the offset back to unscaled pixels and moves against it; an
                            // offset of 3.5 at frame scale 0.5 gives 7, so offsetX is cachedX
                            // minus 7.
                            offsetX = cachedX - Math.round(offsets[0] / frame.scale);
                            offsetY = cachedY - Math.round(offsets[1] / frame.scale);
                            float magnitude = offsets[2];
                            logger.log(Level.INFO, "Local confidence: " + magnitude);
                            int rotatedX;
                            int rotatedY;
                            // With a heading, the matched pixel is rotated about the image centre
                            // before it is turned into a bearing; without one it is used as it
                            // stands.
                            if (heading != null) {
                                Point rotated = AppUtils.rotatePoint(CaptureSession.imageCenter,
                                        new Point(offsetX, offsetY), heading);
                                rotatedX = (int) Math.round(rotated.x);
                                rotatedY = (int) Math.round(rotated.y);
                            } else {
                                rotatedX = offsetX;
                                rotatedY = offsetY;
                            }
                            Vector3 dState = GeometryUtil.pixelToBearing(rotatedX, rotatedY, frame.orientation.getRotationMatrix(),
                                    CaptureSession.imageHeight, CaptureSession.imageWidth,
                                    CaptureSession.fovY, CaptureSession.fovX);
                            // The rotated pixel drives extractPatch's bounds test and the
                            // unrotated one its crop. A null patch, which is always the case when
                            // not scaled, marks the initial pass as failed.
                            Mat initialPatch = extractPatch(frame, peak, rotatedX, rotatedY, offsetX, offsetY, magnitude);
                            boolean initialPass = initialPatch != null;
                            candidate.apply(rotatedX, rotatedY, magnitude, true, dState, new LocalMatcherState(), initialPass, initialPatch);
                        } else {
                            // No correlation result means the peak is recorded as unmatched at its
                            // cached pixel.
                            addUnmatched(frame, peak, cachedX, cachedY, candidate);
                        }
                        base.release();
                    }
                } else if (template == null || template.width() == windowWidth) {
                    addUnmatched(frame, peak, cachedX, cachedY, candidate);
                }
                // The template and the search area are copies made for this peak only.
                if (template != null) {
                    template.release();
                }
            }
            // Unless a rank override is set, the peak's state may demand a global fallback that
            // replaces the result with its target bearing.
            if (candidate.rankOverride == null && candidate.peak.matcherState.needsFallback(candidate.peak)) {
                candidate.apply(null, null, 0.0f, peak.visible, peak.targetBearing, new GlobalMatcherState(), true, null);
            }
            matches.add(candidate);
        }
        // selectMatches applies the candidates only if their ranking agrees with the pending
        // order, and it releases session.permit either way; confidence is updated only on success.
        if (selectMatches(matches)) {
            session.confidence = frame.tilt;
        }
        long end = new Date().getTime();
        logger.log(Level.INFO, "Local Matching delayed: " + (end - start));
    }

    @Override
    public void releaseFrame(Frame frame) {
        // FrameProcessor.run calls this after each frame, including a failed one; image is
        // released unconditionally, the other Mats only when set.
        frame.image.release();
        if (frame.depthMap != null) {
            frame.depthMap.release();
        }
        if (frame.warpedImage != null) {
            frame.warpedImage.release();
        }
        if (frame.maskB != null) {
            frame.maskB.release();
        }
        if (frame.maskA != null) {
            frame.maskA.release();
        }
    }

    @Override
    public boolean isScaled(SearchConfig config) {
        return config.following;
    }

    @Override
    public void computeSearchWindow() {
        // With an image width of 640 and scale 0.5, 640 × 0.5 × 0.125 gives 40, which is bumped to
        // 41 so the window has a centre pixel.
        int windowFullWidth = Math.round(CaptureSession.imageWidth * scale * 1 * 0.125f);
        if (windowFullWidth % 2 == 0) {
            ++windowFullWidth;
        }
        // The window is twice as tall as wide, so it stays odd-sized in width only; 41 gives 82.
        // The kernel arguments become 83 and 165, the search area's sizes.
        int windowFullHeight = windowFullWidth * 2;
        windowWidth = windowFullWidth;
        windowHeight = windowFullHeight;
        weights = AppUtils.gaussianKernel2d((windowFullHeight * 1) + 1,
                (windowFullHeight * 2) + 1, 0.5f);
    }

    @Override
    public boolean isLocalOnly(SearchConfig config) {
        return config.mode == SearchConfig.Mode.LOCAL;
    }

    @Override
    public boolean acceptsSettings(SearchConfig config) {
        return config.local;
    }

    /**
     * Both callers pass the cached pixel, so with a heading it is rotated about the image centre,
     * as matched pixels are. The result has zero confidence, a false flag and the target bearing.
     */
    public final void addUnmatched(Frame frame, Peak peak, Integer alignX, Integer alignY, Candidate candidate) {
        if (peak.cachedX != null && peak.cachedY != null) {
            Float heading = frame.heading;
            if (heading != null) {
                Point rotated = AppUtils.rotatePoint(CaptureSession.imageCenter,
                        new Point(alignX, alignY), heading);
                alignX = (int) Math.round(rotated.x);
                alignY = (int) Math.round(rotated.y);
            }
        }
        candidate.apply(alignX, alignY, 0.0f, false, peak.targetBearing, new LocalMatcherState(), true, null);
    }
}
