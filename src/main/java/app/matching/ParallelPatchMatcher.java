/*
 * Refines stored peaks in each frame by local template matching, one task per peak on a cached
 * thread pool created and shut down within each matchFrame call. signalReady must run first: it
 * derives the search crop size, minimum crop size and Gaussian weight kernel from the session
 * scale, in static fields that every PatchTask reads. matchFrame projects each peak into the
 * frame, builds the frame's warped, undistorted and rotated image once, and queues a task for each
 * peak with a template that lands inside the image. Each task matches the template around the
 * expected point and writes the hit back to its Candidate as a pixel and bearing before
 * selectMatches sees the list.
 */
package app.matching;

import app.callback.FollowingPatchMatcherState;
import app.capture.Candidate;
import app.capture.CaptureSession;
import app.capture.Frame;
import app.capture.Peak;
import app.capture.ScoredMat;
import app.capture.SearchConfig;
import app.geometry.GeometryUtil;
import app.geometry.Vector3;
import app.text.StringUtils;
import app.util.AppUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

public class ParallelPatchMatcher extends FrameProcessor {

    /**
     * These are static so the nested PatchTask can read them; signalReady() on any instance overwrites
     * them for all instances.
     */
    public static int largeKernel;
    public static int smallKernel;
    public static Mat kernel;
    /**
     * Copy of scale used to warp the frame; set by signalReady.
     */
    public float scale2;


    public ParallelPatchMatcher(CaptureSession session, SearchConfig configuration) {
        super(session, configuration);
    }

    @Override
    public void releaseFrame(Frame frame) {
        // Only image and warpedImage are released; warpedImage is null for frames with no usable
        // projected peak.
        frame.image.release();
        if (frame.warpedImage != null) {
            frame.warpedImage.release();
        }
    }

    @Override
    public void signalReady() {
        scale = session.scale;
        scale2 = scale * 1.0f;

        // The search crop side is a quarter of the scaled image width and the minimum crop side a
        // tenth, both forced odd; width 640 at scale 0.5 gives 80, then 81, and 32, then 33.
        largeKernel = Math.round(app.capture.CaptureSession.imageWidth * scale2 * 0.25f);
        if(largeKernel % 2 == 0){
            largeKernel++;
        }

        smallKernel = Math.round(app.capture.CaptureSession.imageWidth * scale2 * 0.1f);
        if(smallKernel % 2 == 0){
            smallKernel++;
        }

        // The side is largeKernel - smallKernel + 1, 49 in that example, which is the side of a
        // match map for a smallKernel-wide template inside a largeKernel crop.
        int kernelSize = (largeKernel - smallKernel) + 1;
        kernel = AppUtils.gaussianKernel2d(kernelSize, kernelSize, 1.0f);
        super.signalReady();
    }

    @Override
    public boolean usesLocalSearch() {
        return isActive();
    }

    @Override
    public boolean acceptsSettings(SearchConfig configuration) {
        return configuration.following;
    }

    @Override
    public synchronized void setActive(boolean active) {
        super.setActive(active);
        // Activating also turns on sensor use for the session; deactivating turns it off.
        session.useSensor = active;
    }

    @Override
    public void matchFrame(Frame frame) {
        long start = new Date().getTime();

        // A new pool per frame; the finally block shuts it down whatever the outcome.
        ExecutorService threads = Executors.newCachedThreadPool();
        Collection<Callable<Object>> tasks = new ArrayList<>();
        ArrayList<Candidate> output = new ArrayList<>();
        Collection<Peak> peaks = session.acquireCandidates(false);

        // The mirrored roll plus session.confidence is the one angle used to rotate the warped
        // image and, negated, to map points into it.
        float headingOffset = session.confidence;
        float currentHeading = mirrorAngle(frame.orientation.roll) + headingOffset;

        // Project each peak to screen coordinates
        for (Peak p : peaks) {
            int[] pixels = GeometryUtil.projectToImage(p.bearing, frame.orientation.getInverseMatrix(), app.capture.CaptureSession.imageHeight, app.capture.CaptureSession.imageWidth, app.capture.CaptureSession.fovY, app.capture.CaptureSession.fovX);
            ScoredMat mat = p.scoredMask;

            // Peaks without a non-empty template or without a projection into the frame are
            // skipped and get no candidate.
            boolean isValid = mat != null && mat.mat != null && mat.mat.width() > 0;
            if (isValid && pixels != null) {
                Integer x = pixels[0];
                Integer y = pixels[1];
                Candidate candidate = new Candidate(p, x, y, p.getScore(), p.visible);
                // The warped image is built once per frame, when the first usable peak appears:
                // warped by scale2, undistorted, then rotated in place by currentHeading.
                if (frame.warpedImage == null) {
                    Mat warped = frame.warp(scale2);
                    Mat warpedImage = AppUtils.undistort(warped);
                    warped.release();
                    AppUtils.rotateImage(warpedImage, currentHeading, warpedImage);
                    frame.warpedImage = warpedImage;
                }

                // Transform coordinates to rotated image
                Point rotated = AppUtils.rotatePoint(app.capture.CaptureSession.imageCenter, new Point(x, y), -currentHeading);
                Integer rotatedX = (int) Math.round(rotated.x);
                Integer rotatedY = (int) Math.round(rotated.y);

                // The range test uses the unrotated projection, while the task gets the rotated
                // point.
                if (AppUtils.isInRange(x, y, app.capture.CaptureSession.imageWidth, app.capture.CaptureSession.imageHeight)) {
                    tasks.add(Executors.callable(new PatchTask(p, rotatedX, rotatedY, currentHeading, frame, candidate)));
                }
                // A candidate joins output only if it has a rank, whether or not a task was
                // queued; tasks write into these same Candidate objects, and invokeAll waits for
                // them before selectMatches runs.
                if (candidate.getRank() != null) {
                    output.add(candidate);
                }
            }
        }
        try {
            // invokeAll blocks until every task ends. get() rethrows a task's exception as
            // ExecutionException, which skips selectMatches for the whole frame; the catch then
            // gives back the candidate permit selectMatches would have released.
            List<Future<Object>> results = threads.invokeAll(tasks);
            for (Future f : results) {
                f.get();
            }
            selectMatches(output);
        } catch (InterruptedException | ExecutionException e) {
            // Both the exception's and its cause's stack traces go into the failure message.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));

            StringWriter sw2 = new StringWriter();
            if (e.getCause() != null) {
                e.getCause().printStackTrace(new PrintWriter(sw2));
            }

            session.permit.release();
            logger.log(Level.SEVERE, "Failed to execute parallel template matching", e);
            session.setFailureMessage("Failed to execute parallel template matching. " + sw.toString() + ". " + "Caused by " + sw2.toString());
        } finally {
            threads.shutdown();
        }

        long end = new Date().getTime();
        // The delay is only logged here, in milliseconds; no session counter is updated.
        logger.log(Level.INFO, StringUtils.newBuilder("Following Patch Matching delayed: ").append(end - start).toString());
    }

    /**
     * Matches one peak's template near its expected point in frame.warpedImage and, on a hit,
     * writes the unrotated pixel and bearing into its Candidate; it reads the static kernel
     * fields, so signalReady must have run.
     */
    public static class PatchTask implements Runnable {

        public final Peak target;
        public final int x;
        public final int y;
        public final float rotation;
        public final Frame frame;
        public final Candidate output;

        /**
         * Constructor
         *
         * @param target     candidate to process
         * @param x          x coordinate in the rotated image
         * @param y          y coordinate in the rotated image
         * @param rotation   rotation angle applied to the warped image
         * @param frame      current frame
         * @param output     output candidate
         */
        public PatchTask(Peak target, int x, int y, float rotation, Frame frame, Candidate output) {
            this.target = target;
            this.x = x;
            this.y = y;
            this.rotation = rotation;
            this.frame = frame;
            this.output = output;
        }


        @Override
        public void run() {
            Mat template = target.scoredMask.mat;

            // x and y are full-resolution coordinates in the rotated image; warpScale converts
            // them to warpedImage pixels.
            float x2 = x * frame.warpScale;
            float y2 = y * frame.warpScale;

            // Crop the search region around the expected position
            Mat cropped = AppUtils.cropCopy(frame.warpedImage, largeKernel, largeKernel, Math.round(x2), Math.round(y2));

            // Crops that cropCopy could not make, or that are smaller than smallKernel on either
            // side, are skipped and leave the candidate as projected.
            if (cropped != null && Math.min(cropped.width(), cropped.height()) >= smallKernel) {

                // Normalised correlation coefficient with a 0.97 threshold, weighted by kernel; a
                // null result leaves the candidate as projected.
                float[] match = AppUtils.matchTemplate(cropped, template, Imgproc.TM_CCOEFF_NORMED, 0.97f, kernel);
                if (match != null) {
                    // Patch coordinates to pixel coordinates
                    float centerX = x2 - largeKernel / 2 + (int) match[0];
                    float centerY = y2 - largeKernel / 2 + (int) match[1];

                    // Adjust peak position
                    int x3 = Math.round(centerX / frame.warpScale);
                    int y3 = Math.round(centerY / frame.warpScale);
                    Point rotated = AppUtils.rotatePoint(app.capture.CaptureSession.imageCenter, new Point(x3, y3), rotation);
                    x3 = (int) Math.round(rotated.x);
                    y3 = (int) Math.round(rotated.y);

                    Vector3 rotatedBearing = GeometryUtil.pixelToBearing(x3, y3, frame.orientation.getRotationMatrix(), frame.image.height(), frame.image.width(), app.capture.CaptureSession.fovY, app.capture.CaptureSession.fovX);
                    // The refined pixel is stored with the peak's score, visible set to true and
                    // its bearing through the frame's rotation, with no patch attached.
                    output.apply(x3, y3, target.getScore(), true, rotatedBearing, new FollowingPatchMatcherState(), false, null);
                }
                cropped.release();
            }
        }
    }
}
