/*
 * Exercises the SessionController singleton with sessions whose downloads or renders are made to
 * fail. The UI handler is replaced so every message code the controller sends lands in a blocking
 * queue instead of being dispatched. The tests poll that queue while the controller's work runs on
 * other threads. Afterwards the singleton's panoramas, handler and state are reset so each test
 * starts from a clean controller.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welbetia.ar.AppTestRunner;
import com.welbetia.ar.control.WelbeTia;
import com.welbetia.cv.exception.PanoramaDownloadException;
import com.welbetia.cv.exception.PanoramaDownloadException.FailureKind;

import app.capture.CaptureSession;
import app.capture.Location2;
import app.capture.SearchConfig;
import app.capture.Skyline;
import app.peaks.FieldOfView;
import app.peaks.PreviewSize;
import app.model.geo.PanoramaLoader;
import app.skyline.render.JsonSkylineParser;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The AR view's panorama session: download failures become the error dialogs 100-103, updates wait while one runs, and a failed build is reported. */
@RunWith(AppTestRunner.class)
public class SessionControllerTest {

    private final SessionController controller = SessionController.INSTANCE;
    /**
     * Blocking, because codes arrive from the controller's worker threads; poll with a timeout
     * waits for them.
     */
    private final LinkedBlockingQueue<Integer> sent = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        WelbeTia.appContext = RuntimeEnvironment.getApplication();
        // Analytics are built from the application context, so that is set first.
        WelbeTia.analytics = FirebaseAnalytics.getInstance(WelbeTia.appContext);
        // records the codes the controller sends to the screen
        controller.uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                sent.add(msg.what);
                return true;
            }
        };
        controller.connectivity = new PanoramaLoader(false);
        // A state other than the busy ones, so updatePanorama gets to run.
        controller.state = SessionController.UpdateState.INITIALIZED;
    }

    @After
    public void tearDown() {
        controller.uiHandler = null;
        controller.currentPanorama = null;
        controller.committedPanorama = null;
        controller.state = SessionController.UpdateState.NULL;
    }

    /** A session whose download always fails for the given reason, counting its attempts. */
    private CaptureSession failingSession(final FailureKind reason, final int[] attempts) {
        return new CaptureSession(SearchConfig.Mode.SENSOR, new JsonSkylineParser(controller.connectivity), 60f, 45f, 640, 480, 2, false) {
            @Override
            public void loadLocation(Location2 location, float heading, String language) throws PanoramaDownloadException {
                attempts[0]++;
                PanoramaDownloadException e = new PanoramaDownloadException();
                e.failureReason = reason;
                throw e;
            }
        };
    }

    /**
     * Starts an update on a failing session and returns the code sent after the first one, which
     * must be 1.
     */
    private int download(FailureKind reason, int[] attempts) throws InterruptedException {
        controller.currentPanorama = failingSession(reason, attempts);
        controller.updatePanorama(false, new Location2(1000f, 7.5f, 46.5f), null, false);
        assertEquals(1, (int) sent.poll(5, TimeUnit.SECONDS));
        Integer code = null;
        // retries wait 1 s of the paused clock
        for (int i = 0; i < 50 && code == null; i++) {
            code = sent.poll(100, TimeUnit.MILLISECONDS);
            // Each 500 ms advance lets the paused clock reach a pending retry delay; 50 rounds
            // give up to 25 s of simulated time.
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        }
        // Whatever the reason, a failed download leaves the controller in WAITING.
        assertEquals(SessionController.UpdateState.WAITING, controller.state);
        return code;
    }

    @Test
    public void eachFailureReasonShowsItsErrorAndOnlyUnspecifiedIsRetried() throws Exception {
        int[] attempts = {0};
        assertEquals(102, download(FailureKind.TIMEOUT, attempts));
        assertEquals(103, download(FailureKind.SERVER, attempts));
        assertEquals(100, download(FailureKind.NETWORK_NO, attempts));
        // Timeout, server and no-network each made one attempt, three in total, so none of them
        // was retried.
        assertEquals(3, attempts[0]);
        attempts[0] = 0;
        assertEquals(101, download(FailureKind.UNSPECIFIED, attempts));
        // UNSPECIFIED alone makes three attempts for a single download, the first plus two
        // retries, before code 101.
        assertEquals(3, attempts[0]);
    }

    @Test
    public void updatesAreIgnoredWhileOneRuns() {
        for (SessionController.UpdateState busy : new SessionController.UpdateState[]{
                SessionController.UpdateState.UPDATING, SessionController.UpdateState.DOWNLOADING}) {
            // In either busy state, an update neither sends a code nor changes the state.
            controller.state = busy;
            controller.updatePanorama(true, new Location2(0f, 0f, 0f), null, false);
            assertTrue(sent.isEmpty());
            assertEquals(busy, controller.state);
        }
    }

    @Test
    public void aFailedBuildIsReportedInsteadOfStartingAnUpdate() throws Exception {
        // no field of view yet, as when the camera fails before the AR view has read it
        WelbeTia.fieldOfView = null;
        // The state starts at NULL and must still be NULL after each failed build is reported.
        controller.state = SessionController.UpdateState.NULL;
        // a reload's build (transitional, over the staged skyline) fails the same way
        controller.stagedPanorama = new Skyline(new Mat(), new ArrayList<>(), new Location2(1000f, 7.5f, 46.5f));
        for (boolean transitional : new boolean[]{false, true}) {
            controller.loadPanorama(SearchConfig.Mode.SENSOR, transitional, false);
            for (int i = 0; i < 50 && sent.isEmpty(); i++) {
                Thread.sleep(100);
                // Runs whatever the background work posted to the main looper, since the paused
                // looper does not run it by itself.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Code 5 reports the failed build for both the plain and the transitional load.
            assertEquals(5, (int) sent.poll());
            assertEquals(SessionController.UpdateState.NULL, controller.state);
        }
    }

    @Test
    public void aFailedReRenderLetsTheNextUpdateRun() throws Exception {
        // A committed skyline is present, and the session's setCurrentSet is overridden to fail.
        controller.committedPanorama = new Skyline(new Mat(), new ArrayList<>(), new Location2(1000f, 7.5f, 46.5f));
        controller.currentPanorama = new CaptureSession(SearchConfig.Mode.SENSOR, new JsonSkylineParser(controller.connectivity), 60f, 45f, 640, 480, 2, false) {
            @Override
            public void setCurrentSet(Skyline skyline) throws PanoramaDownloadException {
                throw new PanoramaDownloadException("render failed");
            }
        };
        controller.updatePanorama(false, new Location2(1000f, 7.5f, 46.5f), null, false);
        assertEquals(2, (int) sent.poll(5, TimeUnit.SECONDS));
        for (int i = 0; i < 50 && controller.state == SessionController.UpdateState.UPDATING; i++) {
            Thread.sleep(100);
        }
        // The failed re-render must release UPDATING; otherwise every later update would be
        // ignored, as updatesAreIgnoredWhileOneRuns shows.
        assertEquals(SessionController.UpdateState.WAITING, controller.state);
    }

    @Test
    public void aReloadAfterAFailedUpdateInstallsTheNewSession() throws Exception {
        JSONArray skyline = new JSONArray();
        // A flat skyline: 3600 columns all at row 900, half of the 1800-pixel height, with one
        // peak at x 30.
        for (int i = 0; i < 3600; i++) skyline.put(900);
        JSONObject bundle = new JSONObject().put("width", 3600).put("height", 1800).put("skyline", skyline)
                .put("peaks", new JSONArray().put(new JSONObject().put("id", "A").put("name", "A").put("x", 30)
                        .put("y", 900).put("height", 3000).put("distance", 5000)));
        CaptureSession old = new CaptureSession(SearchConfig.Mode.SENSOR,
                new JsonSkylineParser((lat, lon, alt, w, off, flag, lang) -> bundle), 60f, 45f, 640, 480, 2, false);
        // Loaded now, so the old session already holds the skyline in memory before the reload.
        old.loadLocation(new Location2(1000f, 7.5f, 46.5f), 7.5f, "en");
        controller.currentPanorama = old;
        // a failed update has cleared the committed skyline
        controller.committedPanorama = null;
        WelbeTia.fieldOfView = new FieldOfView(60f, 45f);
        WelbeTia.cameraView = new PreviewSize(640, 480);
        controller.reloadPanorama(true);
        // Waits until the controller has swapped in a session other than old and has no pending
        // one left.
        for (int i = 0; i < 50 && (controller.getCurrentPanorama() == old || controller.pendingPanorama != null); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the new session holds the skyline in memory; nothing was downloaded again
        assertTrue(controller.getCurrentPanorama() != old);
        assertEquals(46.5f, controller.getCurrentPanorama().currentSet.location.latitude, 0f);
        assertTrue(sent.isEmpty());
    }
}
