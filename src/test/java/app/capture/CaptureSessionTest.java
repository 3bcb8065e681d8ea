/*
 * Exercises CaptureSession on a synthetic 3600 by 1800 bundle: loading through JsonSkylineParser,
 * grouping the four peaks, placing them in the camera image from sensor orientation alone,
 * GlobalMatcher's column-order check, and threaded frame matching with its shutdown. loadedSession
 * builds the bundle in memory and hands it to the parser through a loader lambda. The lambda
 * throws the failure field when it is set, so one test can make the load fail. Tests that start
 * matcher threads end with flushWhenComplete, after which frameCounter is 0 and one permit is
 * available again.
 */
package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.matching.GlobalMatcher;
import app.matching.ParallelPatchMatcher;
import app.skyline.render.JsonSkylineParser;
import com.welbetia.ar.AppTestRunner;
import com.welbetia.cv.exception.PanoramaDownloadException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;

@RunWith(AppTestRunner.class)
public class CaptureSessionTest {

    /**
     * When set, the loader lambda throws this instead of returning the bundle; JUnit makes a new
     * instance for each test, so it is null unless a test sets it.
     */
    private PanoramaDownloadException failure;

    /** A 3600 x 1800 bundle with a flat skyline on the horizon and four peaks on it. */
    private CaptureSession loadedSession() throws Exception {
        // Sensor-only mode with a stable count of 3, used by the tests that never feed camera
        // frames.
        return loadedSession(SearchConfig.Mode.SENSOR, 3);
    }

    private CaptureSession loadedSession(SearchConfig.Mode mode, int stableCount) throws Exception {
        JSONArray skyline = new JSONArray();
        // Every column sits at row 900, the middle of 1800 rows, so the skyline lies flat on the
        // horizon.
        for (int i = 0; i < 3600; i++) skyline.put(900);
        JSONArray peaks = new JSONArray();
        // Each entry is id, column and height; at 10 columns per degree A is 3 degrees and B 6
        // degrees east of north, C is due south at 180 and D at 300 degrees.
        String[][] p = {{"A", "30", "3000"}, {"B", "60", "2000"}, {"C", "1800", "2500"}, {"D", "3000", "2400"}};
        for (String[] q : p) {
            peaks.put(new JSONObject().put("id", q[0]).put("name", q[0]).put("x", Integer.parseInt(q[1]))
                    .put("y", 900).put("height", Integer.parseInt(q[2])).put("distance", 5000));
        }
        JSONObject bundle = new JSONObject().put("width", 3600).put("height", 1800).put("skyline", skyline).put("peaks", peaks);
        // The lambda ignores all seven arguments, so every location receives the same bundle.
        JsonSkylineParser parser = new JsonSkylineParser((lat, lon, alt, w, off, flag, lang) -> {
            if (failure != null) throw failure;
            return bundle;
        });
        CaptureSession session = new CaptureSession(mode, parser, 60f, 45f, 640, 480, stableCount, false);
        session.loadLocation(new Location2(500f, 7.5f, 46f), 7.5f, "en");
        return session;
    }

    /**
     * Formats each ranked peak as id@rank,index:label; the expected values put rank as the x and
     * index as the y pixel of the 640 by 480 frame.
     */
    private static List<String> labels(PeakSelection selection) {
        List<String> out = new ArrayList<>();
        for (RankedPeak r : selection.peaks) out.add(r.id + "@" + r.rank + "," + r.index + ":" + r.label);
        return out;
    }

    @Test
    public void loadedSkylineIsTheCurrentSetWithASeparateBackup() throws Exception {
        CaptureSession session = loadedSession();
        assertEquals(1800, CaptureSession.outputScale);
        // A and B are only 3 degrees apart, so they land in different groups: A with C and D, B
        // alone.
        assertEquals(2, session.currentSet.groups.size());
        assertNotSame(session.currentSet, session.backupSet);
        assertSame(session.currentSet.sketch, session.getSketch());
    }

    @Test
    public void loaderFailureKeepsItsReason() throws Exception {
        // The same exception object travels out of loadLocation, so the failure kind set here is
        // what the catch block sees.
        failure = new PanoramaDownloadException("503");
        failure.failureReason = PanoramaDownloadException.FailureKind.SERVER;
        try {
            loadedSession();
            fail();
        } catch (PanoramaDownloadException e) {
            assertEquals(PanoramaDownloadException.FailureKind.SERVER, e.failureReason);
        }
    }

    @Test(expected = PanoramaDownloadException.class)
    public void noBundleForThePlaceFailsTheLoad() throws Exception {
        // A loader that returns null for the place makes loadLocation throw.
        JsonSkylineParser parser = new JsonSkylineParser((lat, lon, alt, w, off, flag, lang) -> null);
        new CaptureSession(SearchConfig.Mode.SENSOR, parser, 60f, 45f, 640, 480, 3, false)
                .loadLocation(new Location2(500f, 7.5f, 46f), 7.5f, "en");
    }

    @Test
    public void aNewOutputImageReleasesThePreviousOne() throws Exception {
        CaptureSession session = loadedSession();
        session.setOutputImage(new Mat(4, 4, CvType.CV_8UC1));
        Mat first = session.outputImage;
        session.setOutputImage(new Mat(4, 4, CvType.CV_8UC1));
        // An empty first Mat shows it was released when the second image replaced it.
        assertTrue(first.empty());
    }

    @Test
    public void sensorsLabelTheCurrentGroupAtItsPixels() throws Exception {
        CaptureSession session = loadedSession();
        // upright, facing north: A is 3 degrees and B 6 degrees right of the centre; C is behind
        Orientation north = new Orientation(new float[]{0f, 0f, (float) Math.PI});
        PeakSelection selection = session.matchOrientation(north);
        // A at 3 degrees lands at x = 320 + 320 · tan 3° / tan 30° ≈ 320 + 29 = 349, on the centre
        // row 240 because the skyline is on the horizon; B belongs to the other group and is not
        // listed.
        assertEquals(List.of("A@349,240:DefaultRenderData"), labels(selection));
        assertTrue(selection.circular);
        // advanceGroup returns the index of the group it moved to.
        assertEquals(1, session.advanceGroup());
        // B at 6 degrees: 320 + 320 · tan 6° / tan 30° ≈ 320 + 58 = 378.
        assertEquals(List.of("B@378,240:DefaultRenderData"), labels(session.matchOrientation(north)));
        // facing south only C of the other group is in view
        selection = session.matchOrientation(new Orientation(new float[]{(float) Math.PI, 0f, (float) Math.PI}));
        assertTrue(selection.peaks.isEmpty());
        assertTrue(selection.circular);
    }

    @Test
    public void matchesApplyOnlyInTheGroupsColumnOrder() throws Exception {
        CaptureSession session = loadedSession();
        GlobalMatcher matcher = new GlobalMatcher(session, session.config, 3, false);
        List<Peak> group = session.acquireCandidates(false); // A, C, D by column
        // Ranks 100, 300, 200 for A, C and D put C to the right of D although C's column comes
        // first, so the selection is refused and A keeps its default state.
        assertFalse(matcher.selectMatches(candidates(group, 100, 300, 200)));
        assertEquals("DefaultRenderData", group.get(0).matcherState.getLabel());
        session.acquireCandidates(false);
        // Ranks that rise with the group's column order are accepted and A takes the global
        // matcher's state.
        assertTrue(matcher.selectMatches(candidates(group, 100, 200, 300)));
        assertEquals("GlobalMatcherState", group.get(0).matcherState.getLabel());
        // The permit count is back at one after the selection.
        assertEquals(1, session.permit.availablePermits());
    }

    @Test(timeout = 60000)
    public void cameraFramesAlignThePeaksOnTheWorkerThreads() throws Exception {
        // loading starts the global, local and patch matchers' threads and returns once all are ready
        CaptureSession session = loadedSession(SearchConfig.Mode.LOCAL_FOLLOWING, 0);
        assertTrue(ParallelPatchMatcher.largeKernel > ParallelPatchMatcher.smallKernel);
        session.ready = true;
        Orientation north = new Orientation(new float[]{0f, 0f, (float) Math.PI});
        // A is the peak whose state is polled until it reaches the patch-following stage.
        Peak a = session.currentSet.peaks.get(0);
        // aligned globally, refined locally, then followed by its patch
        while (!"FollowingPatchMatcherState".equals(a.matcherState.getLabel())) {
            // bright sky over dark land, the horizon across the middle
            Mat frame = new Mat(480, 640, CvType.CV_8UC3, new Scalar(230, 220, 210));
            // Rows 240 to 479 are land, so the sky edge lies on row 240, where the flat skyline
            // projects when facing north.
            frame.submat(new Rect(0, 240, 640, 240)).setTo(new Scalar(40, 80, 60));
            // A frame is passed only while useSensor is set; otherwise the loop just sleeps and
            // polls again.
            if (session.useSensor) {
                session.matchFrame(frame, north);
            }
            Thread.sleep(50);
        }
        RankedPeak shown = session.matchOrientation(north).peaks.get(0);
        // After matching, A must be within 3 pixels of the position the sensors alone gave, x 349
        // and y 240.
        assertTrue(Math.abs(shown.rank - 349) <= 3 && Math.abs(shown.index - 240) <= 3);
        assertEquals(CvType.CV_8UC4, session.mat.type()); // the debug overlay
        // the flush stops the threads: it returns only after each has signalled
        session.flushWhenComplete();
        // After the flush no frame is counted as in flight.
        assertEquals(0, session.frameCounter);
    }

    @Test(timeout = 60000)
    public void aFailedMatchFailsTheNextFrame() throws Exception {
        CaptureSession session = loadedSession(SearchConfig.Mode.GLOBAL, 0);
        Orientation north = new Orientation(new float[]{0f, 0f, (float) Math.PI});
        // a grey frame has no colour channels to extract the skyline from
        session.matchFrame(new Mat(480, 640, CvType.CV_8UC1, new Scalar(0)), north);
        // Waits until the session has switched to FailingStrategy and useSensor is set, so the
        // next call reaches the failing strategy.
        while (!(session.strategy instanceof FailingStrategy) || !session.useSensor) {
            Thread.sleep(20);
        }
        try {
            // Even a valid three-channel frame now throws, carrying the GlobalMatcher failure
            // message.
            session.matchFrame(new Mat(480, 640, CvType.CV_8UC3), north);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Failed to process frame in GlobalMatcher"));
        }
        session.flushWhenComplete();
        assertEquals(0, session.frameCounter);
        // The failure did not leave the permit taken.
        assertEquals(1, session.permit.availablePermits());
    }

    @Test
    public void aMatcherStopsWhenNeverStartedOrBeforeItsWorkerIsReady() throws Exception {
        CaptureSession session = loadedSession();
        // idle is never started; matcher is started and stopped straight away.
        GlobalMatcher idle = new GlobalMatcher(session, session.config, 0, false);
        GlobalMatcher matcher = new GlobalMatcher(session, session.config, 0, false);
        // The calls run on a daemon thread, so if stop never returns the test thread still gets
        // past the 20 second join and fails on isAlive.
        Thread caller = new Thread(() -> {
            idle.stop();
            matcher.start();
            matcher.stop();
        });
        caller.setDaemon(true);
        caller.start();
        caller.join(20000);
        assertFalse(caller.isAlive());
        // After stop the matcher's worker thread has ended.
        assertFalse(matcher.thread.isAlive());
    }

    /**
     * Pairs the first ranks.length peaks of the group with the given ranks, each already applied
     * with a GlobalMatcherState and the peak's own bearing; the group must hold at least that many
     * peaks, or get throws.
     */
    private static List<Candidate> candidates(List<Peak> group, int... ranks) {
        List<Candidate> out = new ArrayList<>();
        for (int i = 0; i < ranks.length; i++) {
            Peak p = group.get(i);
            Candidate c = new Candidate(p, ranks[i], 0, 0f, true);
            c.apply(ranks[i], 0, 0f, true, p.bearing, new app.callback.GlobalMatcherState(), false, null);
            out.add(c);
        }
        return out;
    }
}
