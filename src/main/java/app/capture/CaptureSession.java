/*
 * Coordinates one capture session: it publishes the camera image attributes in static fields,
 * holds the current skyline set and broadcasts event visitors to the two matchers it registers as
 * observers. Frames enter through matchFrame, which hands them to the active MatchStrategy. The
 * matchers report back through signalFrameReady, which counts reports under frameLock. reset and
 * flushWhenComplete hold that lock and wait until the count equals config.level. listLock guards
 * reads of the skyline's groups and peaks and the updates made by applyResults.
 */
package app.capture;

import app.events.FinishVisitor;
import app.events.ResetVisitor;
import app.geometry.Matrix4;
import app.geometry.Vector3;
import app.matching.GlobalMatcher;
import app.matching.ParallelPatchMatcher;
import app.geometry.GeometryUtil;
import app.sensor.OrientationSensor;
import app.skyline.render.SkylineBuilder;
import app.util.AppUtils;

import com.welbetia.cv.exception.PanoramaDownloadException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Point;

public class CaptureSession extends Observable {
    private static final Logger logger = Logger.getLogger(CaptureSession.class.getName());
    public static final Level LOG_LEVEL = Level.INFO;
    public static int MAX_CANDIDATES = 5;
    // Image attributes
    public static float fovX, fovY;
    /**
     * Static, so all sessions share these; each constructor call overwrites them.
     */
    public static int imageWidth, imageHeight;
    public static Point imageCenter;
    /**
     * Set from currentSet.image by loadLocation and setCurrentSet; outputScale is written only by
     * loadLocation.
     */
    public static int outputWidth, outputHeight;
    public static int outputScale;
    /**
     * Monitor for frameCounter: signalFrameReady notifies on it, and awaitFrames waits on it.
     */
    public final Object frameLock = new Object();
    public final Object listLock = new Object();
    // Settings
    public final SearchConfig config;
    public final SkylineBuilder skylineBuilder;
    public OrientationSensor sensorManager;
    public Skyline currentSet;
    public MatchStrategy strategy;
    /**
     * True for every mode except SENSOR.
     */
    public volatile boolean useSensor;
    /**
     * One fair permit; acquireCandidates takes it and does not give it back itself, so a second
     * call blocks until the permit is released.
     */
    public final Semaphore permit;
    public LinearSkyline lastResult;
    public float scale;
    public Mat mat;
    /**
     * Starts as an empty Mat so setOutputImage and flushWhenComplete can release the old value
     * without a null check.
     */
    public Mat outputImage = new Mat();
    public boolean ready = false;
    public volatile float confidence = 0;
    public int cols = 0, rows = 0;
    public Skyline backupSet;
    public boolean finished = false;
    /**
     * Number of signalFrameReady calls since it was last zeroed; reset and flushWhenComplete
     * compare it with config.level.
     */
    public int frameCounter;
    public int stepCount = 0;
    public long startNanos = 0;
    public long endNanos = 0;
    public long lastNanos = 0;

    public CaptureSession(SearchConfig.Mode mode, SkylineBuilder skylineBuilder, float fovX, float fovY, int width, int height, int stableCount, boolean remapEnabled) {

        // Load image settings
        CaptureSession.fovX = fovX;
        CaptureSession.fovY = fovY;
        CaptureSession.imageWidth = width;
        CaptureSession.imageHeight = height;
        // Integer division: a width of 641 gives a center column of 320.
        CaptureSession.imageCenter = new Point(width / 2, height / 2);

        // Load settings
        this.config = new SearchConfig(mode);
        this.skylineBuilder = skylineBuilder;
        // The builder keeps a back reference to this session.
        skylineBuilder.session = this;
        this.frameCounter = 0;
        this.useSensor = !mode.equals(SearchConfig.Mode.SENSOR);

        // Both matchers are registered as observers, so each notifyObservers call delivers the
        // visitor to both.
        GlobalMatcher globalMatcher = new GlobalMatcher(this, config, stableCount, remapEnabled);
        ParallelPatchMatcher ppm = new ParallelPatchMatcher(this, config);
        this.addObserver(globalMatcher);
        this.addObserver(ppm);

        this.sensorManager = new OrientationSensor();

        this.strategy = new DefaultStrategy(this);

        this.permit = new Semaphore(1, true);

    }

    public PeakSelection matchFrame(Mat image, Orientation orientation) {
        // A frame pitched more than about 50 degrees either way never reaches the strategy, so
        // nothing is enqueued. For example, a pitch of -0.9 has an absolute value above 0.87267
        // and gets an empty selection with the flag false.
        if (Math.abs(orientation.pitch) > 0.87267f) {   // 50 degrees
            return new PeakSelection(new ArrayList<>(), false);
        }
        return this.strategy.match(image, orientation);
    }

    public SearchConfig getConfig() {
        return this.config;
    }

    /**
     * The lock covers only the lookup; the returned map is the skyline's own live map.
     */
    public Map<Peak, Integer> getPendingCounts() {
        synchronized (listLock) {
            return this.currentSet.groupIndexes.get(this.currentSet.currentGroupIndex);
        }
    }

    public int[] getGridSize() {
        return new int[]{this.cols, this.rows};
    }

    /**
     * lastResult must be set. If cloning fails, the shared instance is returned instead of a copy.
     */
    public LinearSkyline getLastResult() {
        try {
            return (LinearSkyline) this.lastResult.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return this.lastResult;
        }
    }

    /**
     * Synchronized on this, like setOutputImage and the swap in flushWhenComplete. The caller gets
     * its own copy.
     */
    public synchronized Mat getOutputImage() {
        return this.outputImage.clone();
    }

    public Skyline getCurrentSet() {
        return currentSet;
    }

    public Mat getSketch() {
        return currentSet.sketch;
    }

    /**
     * Each matcher report adds one; notify wakes a single thread waiting in awaitFrames.
     */
    public void signalFrameReady() {
        synchronized (this.frameLock) {
            this.frameCounter++;
            this.frameLock.notify();
        }
    }

    public void resetCounters() {
        this.cols = 0;
        this.rows = 0;
        this.finished = false;
    }

    /**
     * The counter is zeroed before the broadcast so that only reports made after the restart
     * count. frameLock stays held throughout, but wait releases it, so the matchers can still call
     * signalFrameReady.
     */
    public final void reset() throws InterruptedException {
        synchronized (frameLock) {
            this.frameCounter = 0;
            ResetVisitor reset = new ResetVisitor();
            this.setChanged();
            this.notifyObservers(reset);
            awaitFrames();
        }
    }

    /**
     * Does nothing unless the count equals config.level. In LOCAL mode that means two reports. It
     * then stops the matchers, releases both skyline sets and swaps in an empty output image. It
     * waits for a fresh round of reports and zeroes the count again.
     */
    public void flushWhenComplete() throws InterruptedException {
        synchronized (frameLock) {
            if (frameCounter == config.level) {
                this.frameCounter = 0;
                FinishVisitor finish = new FinishVisitor();
                this.setChanged();
                this.notifyObservers(finish);
                if (this.currentSet != null) {
                    this.currentSet.releaseResources();
                }
                if (this.backupSet != null) {
                    this.backupSet.releaseResources();
                }

                Mat empty = new Mat();
                // Under the same lock as getOutputImage, so no copy is taken while it is released.
                synchronized (this) {
                    Mat old = this.outputImage;
                    this.outputImage = empty;
                    old.release();
                }
                awaitFrames();
                // Zeroed again so the next reset or flush counts from zero.
                this.frameCounter = 0;
            }
        }
    }

    /**
     * The caller must hold frameLock, or wait throws IllegalMonitorStateException. The loop
     * re-checks the count after every wakeup. With level 0 (SENSOR) and a zeroed count it returns
     * at once.
     */
    public final void awaitFrames() throws InterruptedException {
        if (frameCounter != config.level) {
            do {
                this.frameLock.wait();
            } while (frameCounter != config.level);
        }
    }

    /**
     * Observable.setChanged is protected; making it public lets strategies outside the java.util
     * hierarchy mark a change before notifyObservers.
     */
    @Override
    public void setChanged() {
        super.setChanged();
    }

    /**
     * True returns visiblePeaks, false returns currentPeaks(). The lock covers only that read, not
     * later use of the list.
     */
    public List<Peak> listCandidates(boolean isAcquireAll) {
        synchronized (listLock) {
            return isAcquireAll ? this.currentSet.visiblePeaks : this.currentSet.currentPeaks();
        }
    }

    /**
     * The steps run in order: drain the matchers, build the skyline and then publish sizes from
     * currentSet. The matchers are restarted only when there are visible peaks. An interrupt is
     * wrapped in PanoramaDownloadException.
     */
    public void loadLocation(Location2 location, float viewAngle, String languageCode) throws PanoramaDownloadException {
        try {
            flushWhenComplete();
            // Load the skyline metadata
            this.skylineBuilder.buildSkyline(location, viewAngle, languageCode);
            // Publish
            CaptureSession.outputWidth = this.currentSet.image.width();
            CaptureSession.outputHeight = this.currentSet.image.height();
            CaptureSession.outputScale = this.currentSet.height;
            List<Peak> candidates = listCandidates(true);
            if (!candidates.isEmpty()) {
                reset();
            }
        } catch (InterruptedException e) {
            throw new PanoramaDownloadException(e);
        }
    }

    /**
     * Stores a clone, so the caller keeps ownership of the Mat it passed; the previous image is
     * released.
     */
    public synchronized void setOutputImage(Mat image) {
        Mat old = this.outputImage;
        this.outputImage = image.clone();
        old.release();
    }

    public void setCurrentSet(Skyline skyline) throws PanoramaDownloadException {
        try {
            flushWhenComplete();
            this.currentSet = skyline;
            // The backup is a clone taken when the set is installed.
            this.backupSet = (Skyline) skyline.clone();
            this.skylineBuilder.updateScale();
            // Publish
            CaptureSession.outputWidth = this.currentSet.image.width();
            CaptureSession.outputHeight = this.currentSet.image.height();
            List<Peak> candidates = listCandidates(true);
            if (!candidates.isEmpty()) {
                reset();
            }
        } catch (InterruptedException | CloneNotSupportedException e) {
            throw new PanoramaDownloadException(e);
        }
    }

    public int advanceGroup() {
        synchronized (listLock) {
            return this.currentSet.advanceGroup();
        }
    }

    /**
     * Each candidate's peak is updated before its mask is set. A drawn candidate with
     * scoreOverride null uses baseScore, so a baseScore of 0.7 gives a ScoredMat scored 0.7.
     */
    public void applyResults(List<Candidate> candidates) {
        synchronized (listLock) {
            for (Candidate candidate : candidates) {
                // Candidates without a matcher state are skipped. A drawn candidate without a mask
                // clears the peak's scoredMask.
                if (candidate.matcherState != null) {
                    Peak tick = candidate.peak;
                    tick.update(candidate.bearingOverride, candidate.matcherState, candidate.flagOverride);
                    if (candidate.drawn) {
                        float score = candidate.scoreOverride != null ?
                                candidate.scoreOverride : candidate.baseScore;
                        tick.scoredMask = candidate.mask != null ?
                                new ScoredMat(candidate.mask, score) : null;
                    }
                }
            }
        }
    }

    public List<Peak> acquireCandidates(boolean isAcquireAll) {
        try {
            this.permit.acquire();
            return listCandidates(isAcquireAll);
        } catch (InterruptedException e) {
            // The InterruptedException escapes undeclared; the permit was not taken in that case.
            throw sneakyThrow(e);
        }
    }

    /**
     * The group index and list are read under listLock, and projection then runs outside it. Peaks
     * of the current group whose previous bearing projects inside the image are sorted in
     * RankedPeak order. The flag becomes true as soon as any peak of any other group is in view.
     */
    public PeakSelection matchOrientation(Orientation orientation) {
        List<RankedPeak> candidates = new ArrayList<>();
        int groupIndex;
        List<List<Peak>> groups;
        synchronized (this.listLock) {
            groupIndex = this.currentSet.currentGroupIndex;
            groups = this.currentSet.groups;
        }
        boolean isAlreadyOffscreen = false;
        if (!groups.isEmpty()) {
            List<Peak> currentGroup = groups.get(groupIndex);
            // The transpose of the orientation's rotation matrix is what projectToImage receives.
            Matrix4 rotationC = orientation.getRotationMatrix().transpose();
            // Go through the ticks and keep those that project inside the image
            for (Peak tick : currentGroup) {
                int[] coords = GeometryUtil.projectToImage(tick.prevBearing, rotationC, imageHeight, imageWidth, fovY, fovX);
                // A null projection counts as not in view.
                if (coords != null && AppUtils.isInRange(coords[0], coords[1], imageWidth, imageHeight)) {
                    candidates.add(new RankedPeak(tick, coords[0], coords[1]));
                }
            }

            Collections.sort(candidates);
            for (int i = 0; i < groups.size(); i++) {
                if (i == groupIndex) continue;
                // Reset for each group; the break below keeps it true at the first visible peak,
                // otherwise it ends false.
                isAlreadyOffscreen = false;
                for (Peak tick : groups.get(i)) {
                    int[] coords = GeometryUtil.projectToImage(tick.prevBearing, rotationC, imageHeight, imageWidth, fovY, fovX);
                    if (coords != null && AppUtils.isInRange(coords[0], coords[1], imageWidth, imageHeight)) {
                        isAlreadyOffscreen = true;
                        break;
                    }
                }
                if (isAlreadyOffscreen) {
                    break;
                }
            }
        }

        return new PeakSelection(candidates, isAlreadyOffscreen);
    }

    /**
     * From now on, every matchFrame call within the pitch limit throws an Exception carrying this
     * message.
     */
    public void setFailureMessage(String message) {
        this.strategy = new FailingStrategy(this, message);
    }

    /**
     * Sweeps the horizontal FOV from 55 to 100 degrees in 0.5 steps, which is at most 91 tries. It
     * keeps the location with the best template score. It stops early on a CvException or after 10
     * tries in a row without improvement. If the first try fails, it returns left 0, top 0 and
     * hFov 55.
     */
    public float[] estimateFov(Mat frame) {
        Mat skyline = this.currentSet.image;
        float left = 0;
        float top = 0;
        float hFov = 55f;
        // Starts at 0, so a score of zero or below never replaces the defaults.
        float score = 0;
        int noChange = 0;
        for (float fov = 55f; fov <= 100; fov += 0.5f) {
            float[] curNoRotLoc;
            try {
                curNoRotLoc = AppUtils.locateTemplate(fov, frame, skyline);
            } catch (CvException e) {
                System.err.println("FOV ESTIMATION: Broken with " + fov + " deg");
                break;
            }
            System.out.println("hFov: " + fov
                    + "\tLeft: " + curNoRotLoc[0]
                    + "\tTop: " + curNoRotLoc[1]
                    + "\tScore: " + curNoRotLoc[2]
                    + (curNoRotLoc[2] > score ? " <<<" : ""));

            if (curNoRotLoc[2] > score) {
                noChange = 0;
                score = curNoRotLoc[2];
                left = curNoRotLoc[0];
                top = curNoRotLoc[1];
                hFov = fov;
            } else {
                ++noChange;
                if (noChange == 10) {
                    break;
                }
            }
        }

        // Scaled by the aspect ratio: an hFov of 60 on a 1280×720 frame gives 60*720/1280 = 33.75.
        float vFov = hFov * frame.height() / frame.width();
        return new float[]{left, top, hFov, vFov};
    }

    /**
     * Works on a clone. The cached position is overwritten with the new column and row.
     */
    public static Peak withOffset(Peak tick, int freshCol, int freshRow) throws CloneNotSupportedException {
        Peak displaced = (Peak) tick.clone();
        displaced.column = freshCol;
        displaced.displayRow = freshRow;
        displaced.cachedX = freshCol;
        displaced.cachedY = freshRow;
        // The stored previous bearing is used as is; it is not recomputed from the new column and
        // row.
        Vector3 bearing = displaced.prevBearing;
        // Reapplies the matcher state to the displaced copy using its previous bearing.
        displaced.matcherState.apply(displaced, bearing, true);
        return displaced;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the checked exception passes the
        // compiler. The method never returns normally; its return type lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }

}
