/*
 * Finds where the current camera frame sits inside a wide reference image by template matching,
 * then turns each stored peak into a candidate for that frame. computeSearchWindow must run first:
 * it sizes the odd search window, its Gaussian weights, the feature extractor and optional remap
 * tables, and resets the stability counters. matchFrame then crops a weighted window of mask
 * around the heading predicted by the frame's orientation and matches the frame's extracted
 * features against it, also at three rotations when the camera is tilted. An alignment is passed
 * on only once it has stayed steady for requiredStable frames, and accepted frames keep the window
 * as maskB until releaseFrame.
 */
package app.matching;

import app.callback.GlobalMatcherState;
import app.capture.Candidate;
import app.capture.CaptureSession;
import app.capture.Frame;
import app.capture.Peak;
import app.capture.SearchConfig;
import app.feature.FeatureExtractor;
import app.geometry.GeometryUtil;
import app.geometry.Vector3;
import app.text.StringUtils;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class GlobalMatcher extends MatcherBase {

    /**
     * Nanosecond timestamp set by computeSearchWindow; the first accepted alignment logs the time
     * elapsed since it.
     */
    public long startTime;
    /**
     * Created anew by each computeSearchWindow call; matchFrame needs it set.
     */
    public FeatureExtractor matcher;
    /**
     * Cleared after the first accepted alignment, so that delay is logged and added to
     * session.lastNanos only once.
     */
    public boolean firstAlignment = true;

    /**
     * Constructor
     *
     * @param session       computation session
     * @param configuration current search configuration
     * @param stableCount   number of similar sequential matches required to continue
     * @param remapEnabled  build the remap matrices when the search window is computed
     */
    public GlobalMatcher(CaptureSession session, SearchConfig configuration, int stableCount, boolean remapEnabled) {
        super(session, configuration);
        // Registers a LocalMatcher over the same session and configuration as an observer of this
        // matcher.
        addObserver(new LocalMatcher(session, configuration));
        this.requiredStable = stableCount;
        // Static flag, so it affects every reader of AppUtils.remapEnabled; computeSearchWindow
        // reads it to decide whether to build the remap tables.
        AppUtils.remapEnabled = remapEnabled;
    }

    @Override
    public boolean acceptsSettings(SearchConfig configuration) {
        return configuration.global;
    }

    @Override
    public void releaseFrame(Frame frame) {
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
    public boolean isScaled(SearchConfig configuration) {
        return configuration.following && !configuration.local;
    }

    @Override
    public void computeSearchWindow() {
        // The window is the scaled frame plus MAX_CANDIDATES * 100 pixels on each axis; e.g. a
        // 640-pixel-wide image at scale 0.5 with MAX_CANDIDATES 3 gives 300 + 320 = 620, bumped to
        // 621 below.
        float scaledWidth = CaptureSession.imageWidth * scale;
        float scaledHeight = CaptureSession.imageHeight * scale;
        int x = Math.round(CaptureSession.MAX_CANDIDATES * 100 + scaledWidth);
        int y = Math.round(CaptureSession.MAX_CANDIDATES * 100 + scaledHeight);
        windowWidth = x;
        windowHeight = y;
        // Odd sizes give the window a single centre column and row.
        if (windowWidth % 2 == 0) windowWidth++;
        if (windowHeight % 2 == 0) windowHeight++;

        matcher = new FeatureExtractor();

        // The weights have windowWidth columns and the reference set's image height in rows;
        // matchFrame multiplies them element-wise with a window of outputHeight rows, so those two
        // heights must agree for Core.multiply.
        weights = AppUtils.gaussianKernel2d(windowWidth, session.currentSet.image.height(), 0.75f);

        int height = (int) scaledHeight;
        int width = (int) scaledWidth;
        float fov = app.capture.CaptureSession.fovX;
        // Remap tables: identity columns, tangent-corrected rows
        if (AppUtils.remapEnabled) {
            // Earlier tables are released before being replaced, so their native memory is freed
            // now rather than left to garbage collection.
            if (AppUtils.mapX != null) {
                AppUtils.mapX.release();
            }
            AppUtils.mapX = new Mat(height, width, CvType.CV_32FC1);
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    // mapX is the identity: each output pixel samples its own column.
                    AppUtils.mapX.put(i, j, j);
                }
            }

            if (AppUtils.mapY != null) {
                AppUtils.mapY.release();
            }
            AppUtils.mapY = new Mat(height, width, CvType.CV_32FC1);
            // Radians of horizontal field of view per column, so x1 * angle is a pixel's
            // horizontal angle from the centre column.
            double angle = Math.toRadians(fov) / width;
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    double x1 = j - width / 2.0f;
                    double y1 = height / 2.0f - i;
                    // sqrt(1 + tan^2) is 1 / cos of that angle, so vertical offsets are stretched
                    // more toward the left and right edges; in the centre column x1 is 0, val
                    // equals y1 and mapY gives back row i.
                    double val = y1 * Math.sqrt(1 + Math.pow(Math.tan(x1 * angle), 2));
                    AppUtils.mapY.put(i, j, height / 2.0f - val);
                }
            }
        }

        // With lastX and lastY at 0, the first jitter after this call is measured from the origin.
        lastX = 0;
        lastY = 0;
        stableCount = 0;
        startTime = System.nanoTime();
    }

    @Override
    public boolean usesLocalSearch() {
        return isActive();
    }

    @Override
    public synchronized void setActive(boolean active) {
        super.setActive(active);
        // Activating this matcher also turns on sensor use for the session, and deactivating turns
        // it off.
        session.useSensor = active;
    }

    @Override
    public void matchFrame(Frame frame) {
        long start = new Date().getTime();

        int outputScale = CaptureSession.outputScale;
        int outputWidth = CaptureSession.outputWidth;
        // Bearing of the image centre under the frame's rotation; its heading atan2(x, y) gives
        // the reference column px and its z component the row py, measured from outputScale / 2.
        Vector3 center = GeometryUtil.pixelToBearing((int) CaptureSession.imageCenter.x, (int) CaptureSession.imageCenter.y, frame.orientation.getRotationMatrix(), CaptureSession.imageHeight, CaptureSession.imageWidth, app.capture.CaptureSession.fovY, app.capture.CaptureSession.fovX);
        float fx = (float) Math.atan2(center.x, center.y);
        float angle = GeometryUtil.fullCircle;
        int px = Math.round(fx * (outputWidth / angle));
        // atan2 can be negative, so a negative column is wrapped once by outputWidth into the
        // reference image's range.
        if (px < 0) px += outputWidth;
        int py = Math.round(-(center.z * (outputWidth / angle) - outputScale / 2.0f));
        int[] coordinates = new int[]{px, py};
        int xStart = coordinates[0];
        int yStart = coordinates[1];

        // offsetX is the predicted column relative to the middle of the reference image; both
        // offsets are rewritten if the alignment is accepted.
        frame.offsetX = xStart - CaptureSession.outputWidth / 2;
        frame.offsetY = yStart;

        // mask is the wide reference image; the window is windowWidth columns centred on xStart
        // and the full outputHeight rows.
        Mat cropped = mask;
        int cols = windowWidth;
        int rows = CaptureSession.outputHeight;
        int x = xStart - Math.round(cols / 2f);
        Mat cropped2;
        // A window past either edge wraps around: with width 2000, cols 621 and xStart 100, x is
        // 100 - 311 = -211, so 211 columns from 1789 are joined to 410 from column 0; x 1700
        // instead gives 300 columns from 1700 plus 321 from 0.
        if (x < 0 || x + cols > cropped.width()) {
            int left = x < 0 ? cropped.width() + x : x;
            int width = x < 0 ? -x : cropped.width() - left;
            int right = cols - width;
            Mat leftCrop = cropped.submat(new Rect(left, 0, width, rows)).clone();
            Mat rightCrop = cropped.submat(new Rect(0, 0, right, rows)).clone();
            cropped2 = new Mat();
            Core.hconcat(Arrays.asList(leftCrop, rightCrop), cropped2);
            leftCrop.release();
            rightCrop.release();
        } else {
            // Both branches produce an independent copy, so cropped2 can be released or kept as
            // maskB without touching mask.
            cropped2 = cropped.submat(new Rect(x, 0, cols, rows)).clone();
        }

        Mat depth = new Mat();
        // Weighting runs in 32-bit float and the product is converted back to 8-bit in place in
        // cropped2.
        cropped2.convertTo(depth, CvType.CV_32FC1);
        Core.multiply(depth, weights, depth);
        depth.convertTo(cropped2, CvType.CV_8UC1);
        depth.release();

        long matchStart = new Date().getTime();
        // frame.depthMap briefly points at resized, which is released after undistort; it is
        // reassigned to undistorted before anything reads it.
        Mat resized = AppUtils.resizeByScale(frame.image, scale);
        frame.depthMap = resized;
        frame.scale = scale;
        Mat undistorted = AppUtils.undistort(resized);
        resized.release();

        Mat processed = matcher.extract(undistorted);
        frame.depthMap = undistorted;
        frame.maskA = processed;

        long matchEnd = new Date().getTime();
        // Adds the resize, undistort and extraction time, in milliseconds.
        this.session.endNanos += (matchEnd - matchStart);

        float cameraTilt = mirrorAngle(frame.orientation.roll);

        float[] alignment = null;
        // The result holds x, y and score at indices 0, 1 and 2, as read below.
        float[] match = AppUtils.matchTemplate(cropped2, processed, Imgproc.TM_CCORR, 0, null);

        if (match != null) {
            // A null heading marks the unrotated match as current; refineAlignment sets heading
            // when a rotation scores higher.
            frame.heading = null;
            frame.tilt = -cameraTilt;
            alignment = match;
        }
        // With a nonzero tilt the features are also matched rotated by the tilt and by 1.5 and 0.5
        // times it, each call keeping the best score so far; a tilt of 10 tries 10, 15 and 5.
        if (cameraTilt != 0) {
            alignment = refineAlignment(cropped2, processed, frame, alignment, cameraTilt, cameraTilt);
            alignment = refineAlignment(cropped2, processed, frame, alignment, cameraTilt, cameraTilt * 1.5f);
            alignment = refineAlignment(cropped2, processed, frame, alignment, cameraTilt, cameraTilt / 2f);

            if (frame.heading != null) {
                Mat dest = new Mat();
                // The frame image is rotated by the winning angle so depthMap lines up with the
                // rotated maskA.
                AppUtils.rotateImage(frame.depthMap, frame.heading, dest);
                frame.depthMap.release();
                frame.depthMap = dest;
                // maskA now holds the winning rotation, so the unrotated extraction is no longer
                // used.
                processed.release();
            }
        }

        Mat outputImage = frame.maskA;
        this.session.setOutputImage(outputImage);

        if (alignment != null) {
            int xPos = (int) alignment[0];
            int yPos = (int) alignment[1];

            float diagonal = CaptureSession.MAX_CANDIDATES;
            // Jitter is the distance from the previous alignment divided by MAX_CANDIDATES, folded
            // into 0 to 180; moving from (0,0) to (30,40) with MAX_CANDIDATES 5 gives 50 / 5 = 10,
            // which exceeds 2 and resets stability.
            float jitter = (float) Math.sqrt(Math.pow(this.lastX - xPos, 2) + Math.pow(this.lastY - yPos, 2)) / diagonal;
            jitter %= 360;
            if (jitter > 180) jitter = 360 - jitter;

            // The position is stored whether or not this frame is accepted, so the next jitter
            // compares consecutive frames.
            this.lastX = (int) alignment[0];
            this.lastY = (int) alignment[1];

            // With requiredStable 3, the first two steady frames raise stableCount to 1 and 2 and
            // are dropped, and the third passes; stableCount is not reset on success, so later
            // steady frames pass at once, while one jump resets it to 0. requiredStable 0 accepts
            // every alignment.
            if (jitter <= 2 || requiredStable == 0) {
                if (this.stableCount >= requiredStable - 1) {
                    // A debug overlay is built only when the session asks for one, and ready is
                    // cleared afterwards so at most one is built per request.
                    if (this.session.ready) {
                        Mat devRender = frame.depthMap;
                        int outXPos = (int) alignment[0];
                        int outYPos = (int) alignment[1];
                        int outScore = (int) alignment[2];

                        Scalar color = new Scalar(0, 255, 0);
                        // BGRA canvas the size of the window; the frame's grey image is copied in
                        // around the alignment, with its top-left corner clamped to 0.
                        Mat base = new Mat(cropped2.rows(), cropped2.cols(), CvType.CV_8UC4, new Scalar(0));

                        Mat corr = new Mat();
                        Imgproc.cvtColor(devRender, corr, Imgproc.COLOR_BGR2GRAY);

                        Mat ch = new Mat(devRender.rows(), devRender.cols(), CvType.CV_8UC1, new Scalar(255));
                        Mat alphaCorr = new Mat();
                        Core.merge(Arrays.asList(corr, corr, corr, ch), alphaCorr);

                        int yOffset = Math.max(outYPos - alphaCorr.rows() / 2, 0);
                        int xOffset = Math.max(outXPos - alphaCorr.cols() / 2, 0);
                        alphaCorr.copyTo(base.submat(new Rect(xOffset, yOffset, alphaCorr.width(), alphaCorr.height())));

                        Mat rv = new Mat();
                        Core.normalize(cropped2, rv, 0.0, 255.0, Core.NORM_MINMAX);

                        Mat ch2 = new Mat(cropped2.rows(), cropped2.cols(), CvType.CV_8UC1, new Scalar(0));
                        Mat alphaRV = new Mat();

                        Core.merge(Arrays.asList(rv, rv, rv, ch2), alphaRV);
                        // The window, min-max normalised to 0 to 255, is added to the canvas with
                        // weight 1 against the frame's 0.75.
                        Core.addWeighted(alphaRV, 1, base, 0.75, 0.0, base);

                        byte[] baseArr = new byte[(int) outputImage.total()];
                        outputImage.get(0, 0, baseArr);
                        byte[] upperArr = new byte[(int) cropped2.total()];
                        cropped2.get(0, 0, upperArr);

                        int baseCols = outputImage.cols();
                        int upperCols = cropped2.cols();

                        // For each nonzero feature pixel, the window pixel it lands on is set
                        // green when the window is also nonzero there, otherwise channel 2 gets
                        // the feature value; indexing as row * cols + col assumes one byte per
                        // pixel.
                        for (int row = 0; row < outputImage.rows(); row++) {
                            for (int col = 0; col < outputImage.cols(); col++) {
                                double baseVal = baseArr[row * baseCols + col] & 0xFF;
                                int curRow = row + outYPos - outputImage.rows() / 2;
                                int curCol = col + outXPos - outputImage.cols() / 2;
                                if (baseVal > 0) {
                                    double upperVal = upperArr[curRow * upperCols + curCol] & 0xFF;
                                    if (upperVal > 0) {
                                        base.put(curRow, curCol, color.val);
                                    } else {
                                        base.put(curRow, curCol, 0, 0, baseVal, 0);
                                    }
                                }
                            }
                        }

                        String label = StringUtils.concat("Confidence: ", outScore);
                        Imgproc.putText(base, label, new Point(20, 50), Imgproc.FONT_HERSHEY_SIMPLEX, 0.5f, new Scalar(color.val));

                        base.convertTo(base, CvType.CV_8UC3);

                        corr.release();
                        ch.release();
                        alphaCorr.release();
                        rv.release();
                        ch2.release();
                        alphaRV.release();

                        // base is handed to session.mat and not released here.
                        this.session.mat = base;
                        this.session.ready = false;
                    }

                    // x becomes relative to the window center, and y is shifted by the reference
                    // set's cropLeft minus this frame's offsetY.
                    alignment[0] = alignment[0] - cropped2.width() / 2.0f;
                    alignment[1] = alignment[1] + (session.currentSet.cropLeft - frame.offsetY);

                    if (firstAlignment) {
                        long endTime = System.nanoTime();
                        long delta = TimeUnit.MILLISECONDS.convert(endTime - startTime, TimeUnit.NANOSECONDS);
                        firstAlignment = false;
                        logger.log(Level.INFO, "First alignment time: " + delta);
                        session.lastNanos += delta;
                    }
                } else {
                    this.stableCount++;
                    alignment = null;
                }
            } else {
                this.stableCount = 0;
                alignment = null;
            }
        }

        if (alignment != null) {
            int xPos = (int) alignment[0];
            int yPos = (int) alignment[1];
            float score = alignment[2];

            // The accepted window becomes maskB, which releaseFrame frees; its width also sets the
            // offset below.
            frame.maskB = cropped2;
            logger.log(Level.INFO, "Global confidence: " + score);

            if (scaled) {
                frame.warp(scale * 1.0f);
            }

            ArrayList<Candidate> output = new ArrayList<>();
            Collection<Peak> peaks = session.acquireCandidates(true);
            for (Peak p : peaks) {
                int[] pixels = GeometryUtil.projectToImage(p.bearing, frame.orientation.getInverseMatrix(), CaptureSession.imageHeight, CaptureSession.imageWidth, app.capture.CaptureSession.fovY, app.capture.CaptureSession.fovX);
                // The first position is the peak's stored bearing projected into this frame, with
                // null coordinates when projectToImage returns null.
                Integer x2 = pixels != null ? pixels[0] : null;
                Integer y2 = pixels != null ? pixels[1] : null;
                Candidate c = new Candidate(p, x2, y2, p.getScore(), p.visible);

                // The peak's reference column is shifted by the alignment and wrapped into 0 to
                // outputWidth; column 50 with xPos 120 and width 2000 gives -70, then 1930.
                int px2 = p.column - xPos;
                int col = (px2 % CaptureSession.outputWidth);
                if (col < 0) col += CaptureSession.outputWidth;
                // The bearing at the aligned reference position becomes the peak's targetBearing
                // and is then projected into the frame.
                Vector3 temp = GeometryUtil.toBearing(col, p.row - yPos, CaptureSession.outputScale, CaptureSession.outputWidth);
                p.targetBearing = temp;
                pixels = GeometryUtil.projectToImage(temp, frame.orientation.getInverseMatrix(), CaptureSession.imageHeight, CaptureSession.imageWidth, app.capture.CaptureSession.fovY, app.capture.CaptureSession.fovX);

                x2 = null;
                y2 = null;
                Integer rotatedX = null;
                Integer rotatedY = null;
                boolean hasPatch = false;
                Mat patch = null;

                if (pixels != null) {
                    x2 = pixels[0];
                    y2 = pixels[1];
                    // When a rotated match won, the projected point is rotated by -heading about
                    // the image centre into the rotated image's coordinates.
                    if (frame.heading != null) {
                        Point p1 = AppUtils.rotatePoint(CaptureSession.imageCenter, new Point(x2, y2), -frame.heading);
                        rotatedX = (int) Math.round(p1.x);
                        rotatedY = (int) Math.round(p1.y);
                    } else {
                        rotatedX = x2;
                        rotatedY = y2;
                    }

                    if (scaled) {
                        patch = extractPatch(frame, p, x2, y2, rotatedX, rotatedY, score);
                        if (patch != null) {
                            hasPatch = true;
                        }
                    }
                }

                // cachedX and cachedY stay null when the aligned bearing does not project into the
                // frame.
                p.cachedX = rotatedX;
                p.cachedY = rotatedY;

                // Every candidate is passed on, but only those the peak's state accepts get the
                // aligned position applied.
                if (p.matcherState.shouldRender(p)) {
                    c.apply(x2, y2, 0f, p.visible, temp, new GlobalMatcherState(), hasPatch, patch);
                }
                output.add(c);
            }

            // This reduces to maskB.width() / 2 - xStart, since the earlier offsetX was xStart -
            // outputWidth / 2; e.g. xStart 100 with a 621-wide window gives 210.
            int px2 = -(CaptureSession.outputWidth / 2) - frame.offsetX;
            frame.offsetX = px2 + (frame.maskB.width() / 2);
            frame.offsetY = 0;

            selectMatches(output);
        } else {
            frame.valid = true;
            // Only an accepted alignment keeps the window, as maskB.
            cropped2.release();
        }

        long end = new Date().getTime();
        logger.log(Level.INFO, StringUtils.newBuilder("Global Matching delayed: ").append(end - start).toString());
        // Whole-call time in milliseconds is added to session.startNanos, and stepCount counts
        // every processed frame, accepted or not.
        this.session.startNanos += (end - start);
        this.session.stepCount++;
    }

    @Override
    public boolean isLocalOnly(SearchConfig configuration) {
        return configuration.mode == SearchConfig.Mode.GLOBAL;
    }

    /**
     * Rotates depth by sweepScale and matches it against the window; if it beats alignment, or
     * alignment is null, it becomes the frame's maskA with heading sweepScale and tilt sweepScale
     * - cameraTilt, and the new result is returned, otherwise the rotation is freed and alignment
     * comes back unchanged.
     */
    public final float[] refineAlignment(Mat mask, Mat depth, Frame frame, float[] alignment, float cameraTilt, float sweepScale) {
        Mat tp = new Mat();
        AppUtils.rotateImage(depth, sweepScale, tp);
        float[] diff = AppUtils.matchTemplate(mask, tp, Imgproc.TM_CCORR, 0, null);
        if (diff != null && (alignment == null || diff[2] > alignment[2])) {
            frame.heading = sweepScale;
            frame.tilt = sweepScale - cameraTilt;
            // A rotation that won before is replaced; the unrotated depth is still needed.
            if (frame.maskA != depth) {
                frame.maskA.release();
            }
            frame.maskA = tp;
            alignment = diff;
        } else {
            tp.release();
        }
        return alignment;
    }

    /**
     * Position of the previous alignment, updated on every frame that produced one.
     */
    public int lastX;
    public int lastY;
    /**
     * Consecutive steady frames seen; compared with requiredStable - 1.
     */
    public int stableCount;
    /**
     * Steady frames needed before an alignment is used; 0 accepts every alignment.
     */
    public int requiredStable;
}
