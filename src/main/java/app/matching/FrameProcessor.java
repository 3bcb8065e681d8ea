package app.matching;

import app.capture.CaptureSession;
import app.capture.Candidate;
import app.capture.Frame;
import app.capture.Landmark;
import app.capture.Peak;
import app.capture.SearchConfig;

import app.events.EventVisitor;
import app.events.FinishVisitor;
import app.events.FrameEnqueueVisitor;
import app.events.ResetVisitor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A FrameProcessor takes captured frames from a queue on its own thread, matches them
 * against the session's peaks and reports the resulting candidates to the session.
 */
public abstract class FrameProcessor extends Observable implements Observer, Runnable {

    public BlockingQueue<Frame> frames;
    public final Semaphore frameLock;
    public final CaptureSession session;
    public Logger logger;
    public float scale;
    public final boolean notifyOnUpdate;
    public volatile boolean stopped;
    public Thread thread;
    public boolean active;

    public FrameProcessor(CaptureSession session, SearchConfig config) {
        logger = Logger.getLogger(this.getClass().getName());
        logger.setLevel(CaptureSession.LOG_LEVEL);
        this.session = session;
        notifyOnUpdate = acceptsSettings(config);
        // Capacity 1, so at most one frame waits for this processor while it works on the previous
        // one.
        frames = new ArrayBlockingQueue<>(1);
        // Starts with no permits. run() releases one only after its loop ends, so stop() can block
        // on it until the worker has left the loop.
        frameLock = new Semaphore(0, true);
    }

    public abstract void matchFrame(Frame frame);

    public abstract boolean usesLocalSearch();

    public abstract boolean acceptsSettings(SearchConfig config);

    /**
     * An empty list counts as matched. Otherwise the ranked peaks, in sorted order, must follow
     * one another in the pending order. If no ranked candidate is pending, the result is false.
     */
    public boolean selectMatches(List<Candidate> candidates) {
        Map<Peak, Integer> pending = session.getPendingCounts();
        boolean matched = candidates.isEmpty();
        if (!matched) {
            List<Candidate> ranked = new ArrayList<>();
            for (Candidate candidate : candidates) {
                if (candidate.rankOverride != null
                        || (candidate.getRank() != null && candidate.peak.matcherState.isRankable())) {
                    ranked.add(candidate);
                }
            }
            Collections.sort(ranked);
            // Position i in this list is what a pending count of i + 1 refers to below.
            List<Peak> orderBased = new ArrayList<>(pending.keySet());
            Landmark peak = null;
            int start;
            for (start = 0; start < ranked.size(); start++) {
                if (ranked.get(start).getRank() != null && pending.containsKey(ranked.get(start).peak)) {
                    peak = ranked.get(start).peak;
                    break;
                }
            }
            if (peak != null) {
                matched = true;
                for (int i = start + 1; i < ranked.size(); i++) {
                    Landmark current = ranked.get(i).peak;
                    Integer currentCount = pending.get(current);
                    if (ranked.get(i).getRank() == null) {
                        continue;
                    }
                    //candidates aren't guaranteed to have an associated count in pending
                    if (currentCount == null) {
                        continue;
                    }
                    // A count of 0 wraps to the last position. With 4 pending peaks, the check
                    // reads orderBased.get(3). Counts outside 0..pending.size() throw from get().
                    if (currentCount == 0) {
                        currentCount = pending.size();
                    }
                    //the peak ordered before the current one must be the previously matched peak
                    if (!orderBased.get(currentCount - 1).id.equals(peak.id)) {
                        matched = false;
                        break;
                    }
                    peak = ranked.get(i).peak;
                }
            }
        }
        if (matched) {
            session.applyResults(candidates);
        }
        // Released on every path, whether or not the results were applied.
        session.permit.release();
        return matched;
    }

    public abstract void releaseFrame(Frame frame);

    public void afterFrame() {
    }

    public void signalReady() {
        // Marks the processor active before the session is told the frame slot is ready. stopped
        // is cleared by start, so a stop() that comes before this still ends the loop.
        setActive(true);
        session.signalFrameReady();
    }

    public synchronized boolean isActive() {
        return active;
    }

    public void start() {
        stopped = false;
        thread = new Thread(this);
        thread.start();
        ResetVisitor reset = new ResetVisitor();
        setChanged();
        notifyObservers(reset);
    }

    public void stop() {
        try {
            // Set first so run() leaves its loop once take() is interrupted.
            stopped = true;
            if (!isActive() && thread != null && thread.isAlive()) {
                // While the worker is not active (busy with a frame, or not yet ready) this waits
                // for the permit run() releases after its loop. Without a running worker there is
                // nothing to wait for.
                frameLock.acquire();
            }
            try {
                if (thread != null) {
                    setActive(false);
                    frames.clear();
                    // Interrupting unblocks a take() waiting on an empty queue.
                    thread.interrupt();
                    thread.join();
                }
            } catch (InterruptedException ex) {
                logger.log(Level.SEVERE, "Failed while interrupting thread", ex);
            }
        } catch (InterruptedException ex) {
            logger.log(Level.SEVERE, "Failed to wait for lock");
        }
        FinishVisitor finish = new FinishVisitor();
        setChanged();
        notifyObservers(finish);
        session.signalFrameReady();
    }

    @Override
    public void run() {
        this.signalReady();
        while (!stopped) {
            Frame frame = null;
            try {
                frame = frames.take();
                matchFrame(frame);
                // A stop during matchFrame skips retaining and enqueueing, but the frame is still
                // released below.
                if (!stopped) {
                    frame.retain();
                    if (!frame.valid) {
                        FrameEnqueueVisitor enqueue = new FrameEnqueueVisitor(frame);
                        setChanged();
                        notifyObservers(enqueue);
                    }
                    setActive(true);
                }
                releaseFrame(frame);
                afterFrame();
            } catch (InterruptedException ex) {
                // Restores the interrupt flag. The loop ends only if stop() has set stopped.
                Thread.currentThread().interrupt();
                logger.log(Level.INFO, getClass().getSimpleName() + " thread was interrupted");
            } catch (Exception ex) {
                StringWriter writer = new StringWriter();
                ex.printStackTrace(new PrintWriter(writer));
                String message = new StringBuilder()
                        .append("Failed to process frame in ").append(getClass().getSimpleName())
                        .toString();
                logger.log(Level.SEVERE, message, ex);
                session.setFailureMessage(message + ". " + writer.toString());
                // Any failure in matching ends this processor's loop, after recording the stack
                // trace in the session's failure message. A candidate permit taken by the failed
                // match is given back. The processor stays active, so the camera keeps sending
                // frames, which now meet the failure.
                if (session.permit.availablePermits() == 0) {
                    session.permit.release();
                }
                if (frame != null) {
                    releaseFrame(frame);
                }
                stopped = true;
                setActive(true);
            }
        }
        frameLock.release();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Observers must pass an EventVisitor as arg, or the cast throws.
        if (notifyOnUpdate) {
            ((EventVisitor) arg).visit(this);
        }
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Reflects the angle across the vertical axis and keeps its sign. For example, 0.5 gives about
     * 2.64, -0.5 gives about -2.64, and 0 stays 0.
     */
    public static float mirrorAngle(float radians) {
        return (float) (Math.signum(radians) * Math.PI - radians);
    }
}
