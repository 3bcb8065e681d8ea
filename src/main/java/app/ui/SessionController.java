/*
 * Process-wide singleton that owns the active capture session and drives how its skyline is loaded
 * and refreshed. loadPanorama builds a CaptureSession on the thread pool, either as the current
 * session or as a pending one. updatePanorama then works on a new HandlerThread: it swaps a
 * pending session in, re-renders the committed skyline, or downloads data for a location. Progress
 * and error codes go to uiHandler, and no update starts while uiHandler is null. state stops
 * updates from overlapping, and committedPanorama keeps the last good skyline so that later
 * updates can avoid a download.
 */
package app.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.control.WelbeTia;
import com.welbetia.cv.exception.PanoramaDownloadException;

import app.capture.CaptureSession;
import app.capture.Location2;
import app.capture.RenderContext;
import app.capture.SearchConfig;
import app.capture.Skyline;
import app.model.geo.PanoramaLoader;
import app.peaks.FieldOfView;
import app.peaks.PreviewSize;
import app.skyline.render.JsonSkylineParser;
import app.util.AppUtils;

public enum SessionController {
    INSTANCE;

    public Handler uiHandler;
    public CaptureSession currentPanorama;
    /**
     * Built by a transitional load; updatePanorama later makes it current and clears this field.
     */
    public CaptureSession pendingPanorama;
    public PanoramaLoader connectivity;
    /**
     * UPDATING and DOWNLOADING make updatePanorama ignore new calls; background work moves the
     * state on to UPDATED or WAITING.
     */
    public UpdateState state = UpdateState.NULL;
    /**
     * A clone of the current session's backupSet, taken after each successful update. When it is
     * null, the next non-rollback update without a parsed skyline has to download.
     */
    public Skyline committedPanorama;
    /**
     * Snapshot taken by reloadPanorama and installed into the pending session once the
     * transitional load succeeds.
     */
    public Skyline stagedPanorama;

    /**
     * Synchronized on the singleton, like getCurrentPanorama, because the background load writes
     * this field.
     */
    public synchronized void setCurrentPanorama(CaptureSession session) {
        this.currentPanorama = session;
    }

    public void loadPanorama(SearchConfig.Mode mode, final boolean isTransitional, final boolean isOnline) {
        // Dereferencing mode makes a null mode fail here, on the caller's thread, before any
        // background work starts.
        mode.toString();
        // The angles and camera size are captured at call time, so the background build uses those
        // values even if the globals change meanwhile.
        final FieldOfView fov = WelbeTia.getFieldOfView();
        final PreviewSize dim = WelbeTia.getCameraView();
        // Each load replaces the loader, which getConnectivityMode and the download branch of
        // updatePanorama then use.
        this.connectivity = new PanoramaLoader(isOnline);
        new AsyncTask<Void, Void, Void>() {
            // Set when the build throws; a failed build starts no update.
            public boolean failed;

            @Override
            protected Void doInBackground(Void... pParams) {
                try {
                    if (isTransitional) {
                        pendingPanorama = new CaptureSession(mode, new JsonSkylineParser(connectivity), fov.horizontalAngle, fov.verticalAngle, dim.width, dim.height, WelbeTia.maxVisiblePeaks, false);
                    } else {
                        setCurrentPanorama(new CaptureSession(mode, new JsonSkylineParser(connectivity), fov.horizontalAngle, fov.verticalAngle, dim.width, dim.height, WelbeTia.maxVisiblePeaks, false));
                    }
                } catch (Exception e) {
                    this.failed = true;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void voidP) {
                // stagedPanorama is passed as parsedModule, so updatePanorama takes its
                // swap-in-pending branch. A failed build of either kind is reported instead.
                if (isTransitional && !this.failed) {
                    Skyline masterSet = SessionController.this.stagedPanorama;
                    SessionController.this.updatePanorama(false, masterSet.location, masterSet, isOnline);
                } else if (this.failed) {
                    // Reported as a processing error (5) instead of an update that would fail and
                    // load again.
                    if (SessionController.this.uiHandler != null) {
                        SessionController.this.uiHandler.sendEmptyMessage(5);
                    }
                } else {
                    // A plain load that succeeds only marks the controller INITIALIZED and sends
                    // code 0; it starts no update.
                    state = UpdateState.INITIALIZED;
                    if (SessionController.this.uiHandler != null) {
                        SessionController.this.uiHandler.sendEmptyMessage(0);
                    }
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public synchronized CaptureSession getCurrentPanorama() {
        return this.currentPanorama;
    }

    public PanoramaLoader.ConnectionMode getConnectivityMode() {
        // With no load yet, the mode counts as ONLINE, so analytics events log the online variant.
        return this.connectivity == null ? PanoramaLoader.ConnectionMode.ONLINE : this.connectivity.getMode();
    }

    public void updatePanorama(boolean rollback, final Location2 location, final Skyline parsedModule, final boolean isOnline) {
        // Each accepted call creates its own worker thread named ModuleUpdater; the branches below
        // quit it when their work ends.
        if (!this.state.equals(UpdateState.UPDATING) && !this.state.equals(UpdateState.DOWNLOADING) && this.uiHandler != null) {
            final HandlerThread thread = new HandlerThread("ModuleUpdater");
            thread.start();
            final Handler handler = new Handler(thread.getLooper());
            // In-memory paths need no rollback; re-rendering also needs a committed skyline,
            // while swapping in the pending session brings its own. Anything else falls through
            // to a download.
            if (!rollback && (this.committedPanorama != null || parsedModule != null)) {
                if (parsedModule != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The pending session is made current before the old one is
                                // flushed. This branch changes neither state nor sends any
                                // message. A null pending or current session ends up in the
                                // NullPointerException catch.
                                SessionController.this.pendingPanorama.setCurrentSet(parsedModule);
                                CaptureSession oldPM = SessionController.this.currentPanorama;
                                SessionController.this.setCurrentPanorama(SessionController.this.pendingPanorama);
                                oldPM.flushWhenComplete();

                                SessionController.this.pendingPanorama = null;
                                thread.quit();
                            } catch (PanoramaDownloadException | InterruptedException | NullPointerException e) {
                                thread.quit();
                            } catch (OutOfMemoryError oome) {
                                FirebaseCrashlytics.getInstance().recordException(new Exception("out of memory when generating panorama"));
                                thread.quit();
                            }

                        }
                    });
                } else {
                    // UPDATING is set before the runnable is posted, so calls arriving in the
                    // meantime are refused.
                    this.state = UpdateState.UPDATING;
                    this.uiHandler.sendMessage(handler.obtainMessage(2));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SessionController.this.currentPanorama.setCurrentSet(committedPanorama);
                                SessionController.this.state = UpdateState.UPDATED;
                                committedPanorama.resetPeaks();
                                // The committed skyline is replaced by a fresh clone of backupSet,
                                // and its groups are computed for the next re-render.
                                SessionController.this.committedPanorama = (Skyline) SessionController.this.currentPanorama.backupSet.clone();
                                SessionController.this.committedPanorama.computeGroups(new RenderContext(), WelbeTia.viewRange);
                                SessionController.this.uiHandler.sendMessage(handler.obtainMessage(3));
                                thread.quit();
                            } catch (PanoramaDownloadException | CloneNotSupportedException | NullPointerException e) {
                                // Clearing it makes the next non-rollback update download again;
                                // WAITING lets that update run.
                                SessionController.this.committedPanorama = null;
                                SessionController.this.state = UpdateState.WAITING;
                                thread.quit();
                            } catch (OutOfMemoryError oome) {
                                FirebaseCrashlytics.getInstance().recordException(new Exception("out of memory when generating panorama"));
                                SessionController.this.committedPanorama = null;
                                SessionController.this.state = UpdateState.WAITING;
                                thread.quit();
                            }

                        }
                    });
                }
            } else {
                // DOWNLOADING blocks other updates until reportUpdateError or a success changes
                // the state; a rollback also sends code 333 before code 1.
                this.state = UpdateState.DOWNLOADING;
                if (rollback) {
                    this.uiHandler.sendMessage(handler.obtainMessage(333));
                }

                this.uiHandler.sendMessage(handler.obtainMessage(1));
                // Needs connectivity to be set, which means loadPanorama must have run first.
                this.connectivity.setListener(new OfflineFallbackListener(this, handler));
                handler.post(new Runnable() {
                    // Lives in this runnable instance, and postDelayed re-posts the same instance,
                    // so the count carries over between retries.
                    public int downloadErrors;

                    @Override
                    public void run() {
                        try {
                            currentPanorama.loadLocation(location, WelbeTia.viewRange, AppUtils.getLanguageCode(WelbeTia.appContext));
                            // An empty candidate list counts as a failure and is reported as code
                            // 104.
                            if (!SessionController.this.currentPanorama.listCandidates(true).isEmpty()) {
                                SessionController.this.state = UpdateState.UPDATED;
                                PanoramaLoader.ConnectionMode mode = SessionController.this.getConnectivityMode();
                                if (mode == PanoramaLoader.ConnectionMode.ONLINE) {
                                    WelbeTia.analytics.logEvent("render_online_success", new Bundle());
                                } else {
                                    WelbeTia.analytics.logEvent("render_offline_success", new Bundle());
                                }

                                // Saving backupSet here lets the next update take the in-memory
                                // re-render path.
                                SessionController.this.committedPanorama = (Skyline) SessionController.this.currentPanorama
                                        .backupSet.clone();
                                SessionController.this.uiHandler.sendMessage(handler
                                        .obtainMessage(3));
                                thread.quit();
                            } else {
                                SessionController.this.reportUpdateError(thread, handler, 104);
                            }
                        } catch (PanoramaDownloadException e) {
                            // Crash reporting has its own try, so a failure there still reaches
                            // the error mapping below.
                            try {
                                FirebaseCrashlytics.getInstance().log(e.getMessage());
                                FirebaseCrashlytics.getInstance().recordException(e.getCause());
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }

                            // Each failure reason maps to its own error message; the third one is retried up to twice.
                            switch (e.failureReason) {
                                case TIMEOUT:
                                    SessionController.this.reportUpdateError(thread, handler, 102);
                                    break;
                                case SERVER:
                                    SessionController.this.reportUpdateError(thread, handler, 103);
                                    break;
                                case UNSPECIFIED:
                                    // The first and second failures post a retry 1 s later; the
                                    // third failure reports code 101.
                                    ++this.downloadErrors;
                                    if (this.downloadErrors <= 2) {
                                        handler.postDelayed(this, 1000L);
                                    } else {
                                        SessionController.this.reportUpdateError(thread, handler, 101);
                                    }
                                    break;
                                case NETWORK_NO:
                                    SessionController.this.reportUpdateError(thread, handler, 100);
                                    break;
                                default:
                                    break;
                            }
                        } catch (CloneNotSupportedException | NullPointerException e) {
                            // Falls back to a fresh non-transitional load, using the mode derived
                            // from searchModeCode.
                            SessionController.this.loadPanorama(AppUtils.toOrientationMode(WelbeTia.searchModeCode), false, isOnline);
                        }

                    }
                });
            }
        }
    }

    /**
     * Puts the state back to WAITING so a later update can run. It logs the code under task_msg
     * and clears committedPanorama, so the next update downloads again. It then forwards the code
     * to uiHandler and stops the worker thread.
     */
    public final void reportUpdateError(HandlerThread thread, Handler handler, int msg) {
        this.state = UpdateState.WAITING;
        Bundle bb = new Bundle();
        bb.putInt("task_msg", msg);
        PanoramaLoader.ConnectionMode mode = this.getConnectivityMode();
        if (mode == PanoramaLoader.ConnectionMode.ONLINE) {
            WelbeTia.analytics.logEvent("render_online_error", bb);
        } else {
            WelbeTia.analytics.logEvent("render_offline_error", bb);
        }

        this.committedPanorama = null;
        if (this.uiHandler != null) {
            this.uiHandler.sendMessage(handler.obtainMessage(msg));
        }

        thread.quit();
    }

    /**
     * Snapshots the current skyline and starts a transitional load in the same mode; its
     * onPostExecute then passes the snapshot to updatePanorama. If there is no current session,
     * the exception is logged and nothing loads.
     */
    public void reloadPanorama(boolean online) {
        try {
            this.stagedPanorama = (Skyline) this.getCurrentPanorama().getCurrentSet().clone();
            this.loadPanorama(this.currentPanorama.getConfig().getMode(), true, online);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Flushes the current session before dropping the reference, and resets the state to NULL so
     * the next update is accepted.
     */
    public void reset() throws InterruptedException {
        this.state = UpdateState.NULL;
        if (this.currentPanorama != null) {
            this.currentPanorama.flushWhenComplete();
        }

        this.currentPanorama = null;
    }

    public static enum UpdateState {
        NULL,
        INITIALIZED,
        UPDATING,
        DOWNLOADING,
        UPDATED,
        WAITING;

        private UpdateState() {
        }
    }
}
