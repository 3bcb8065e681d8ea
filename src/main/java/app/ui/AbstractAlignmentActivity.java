/*
 * Drives detection of peaks and manual alignment of a sketch over a panorama skyline, for
 * activities that supply their own control states through the abstract hooks. A main-looper
 * handler turns numbered messages into progress or error dialogs. On the peaks-ready message it
 * annotates copies of the skyline and match images, builds the capture controls and may start
 * manual alignment. A background task loads the panorama and then installs that handler as the
 * session controller's uiHandler before starting the update. Most state lives in public fields
 * that the handler, click methods and refreshPeaks read and write on the UI thread. releaseSession
 * undoes the wiring when the activity is destroyed.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.welbetia.ar.R;
import com.welbetia.ar.control.MainActivity;
import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.imageGallery.view.TouchImageView;
import com.welbetia.ar.services.MoveAreasService;

import app.camera.OverlayDrawer;
import app.camera.PeakOverlayView;
import app.capture.CaptureSession;
import app.capture.LinearSkyline;
import app.capture.Location2;
import app.capture.Orientation;
import app.capture.Peak;
import app.capture.RankedPeak;
import app.capture.Skyline;
import app.model.geo.PanoramaLoader.ConnectionMode;
import app.peaks.CaptureControls;
import app.peaks.OfflineStorage;
import app.peaks.PreviewSize;
import app.peaks.SvgTraceTask;
import app.peaks.TaskType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mbanje.kurt.fabbutton.FabButton;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import app.util.AppUtils;

/**
 * The subclass must assign handler, peakOverlay, imageView, alignButton and location before the
 * click methods or handler messages use them, because none of these paths checks them for null.
 */
public abstract class AbstractAlignmentActivity extends AppCompatActivity
        implements PeakOverlayView.Callback {
    /**
     * Handler for alignment processing events.
     */
    public static class AlignmentHandler extends Handler {
        /**
         * Weak reference so that the activity can be released once destroyed.
         */
        public final WeakReference<AbstractAlignmentActivity> activityRef;

        public AlignmentHandler(AbstractAlignmentActivity activity) {
            // Messages are handled on the UI thread.
            super(Looper.getMainLooper());
            // Holding the activity weakly lets a destroyed activity be collected while messages
            // for it are still queued.
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AbstractAlignmentActivity activity = activityRef.get();
            // Once the activity has been collected, every message, including the delayed ones, is
            // dropped without effect.
            if (activity == null) return;
            switch (msg.what) {
                case 100:
                    activity.showErrorDialog(R.string.error_title, R.string.error_no_network);
                    break;
                case 101:
                    // When storage is writable and no area move is running, the generic file-write
                    // error is shown; the two earlier branches break out before reaching it.
                    OfflineStorage.StorageOption option = OfflineStorage.getStorageOption(activity);
                    if (OfflineStorage.StorageOption.EXTERNAL_STORAGE_MISSING.equals(option)) {
                        activity.showErrorDialog(R.string.error_title, R.string.file_write_error_external_storage);
                        break;
                    } else if (MoveAreasService.running){
                        activity.showErrorDialog(R.string.error_title, R.string.file_write_error_move_in_progress);
                        break;
                    }
                    activity.showErrorDialog(R.string.error_title, R.string.file_write_error);
                    break;
                case 102:
                    activity.showErrorDialog(R.string.error_title, R.string.error_timeout);
                    break;
                case 103:
                    activity.showErrorDialog(R.string.error_title, R.string.error_server);
                    break;

                case 104:
                    // The progress ring is closed first so the info dialog is not covered by it;
                    // the dialog's button calls dismissAlertDialog, which also resets the
                    // alignment.
                    activity.dismissProgress();
                    // The previous alertDialog is passed in and the returned one is stored, so the
                    // field tracks the dialog currently on screen.
                    activity.alertDialog = AppUtils.showInfoDialog(activity, view -> activity.dismissAlertDialog(view),
                            activity.alertDialog, R.string.no_peaks_detected_error);
                    break;

                case 1:
                    // The progress message depends on the connection mode.
                    final ConnectionMode mode = WelbeTia.sessionController.getConnectivityMode();
                    // A mode that is neither ONLINE nor OFFLINE shows no progress at all.
                    if ( mode == ConnectionMode.ONLINE) {
                        activity.showProgress(TaskType.DOWNLOAD);
                    } else if ( mode == ConnectionMode.OFFLINE) {
                        activity.showProgress(TaskType.RENDER);
                    }
                    break;
                case 3: {
                    // Detect peaks from the sketch on a background thread.
                    SessionController provider = WelbeTia.sessionController;
                    // The sketch is cloned so the background work never sees later edits to
                    // sketchMat; matchFrame gets a second clone so the runnable keeps an untouched
                    // copy.
                    Mat image = activity.sketchMat.clone();
                    boolean flipped = activity.flipped;
                    // Detection only starts when the session has finished updating and a UI
                    // handler is attached; otherwise the message is ignored and no thread is
                    // created.
                    if (provider.state.equals(SessionController.UpdateState.UPDATED) && provider.uiHandler != null) {
                        HandlerThread thread = new HandlerThread("ModulePeaksFromImage");
                        thread.start();
                        Handler threadHandler = new Handler(thread.getLooper());
                        try {
                            provider.getCurrentPanorama().reset();
                            // Matching runs with a zero orientation; it is called here on the UI
                            // thread, while only the follow-up runnable runs on the new thread.
                            provider.getCurrentPanorama().matchFrame(image.clone(), new Orientation(new float[]{0.0f, 0.0f, 0.0f}));
                        } catch (Exception e) {
                            e.printStackTrace();
                            // obtainMessage only builds the message; sending it through uiHandler
                            // retargets it, so message 5 arrives back in this handler. The delayed
                            // runnable is still posted after a failure.
                            provider.uiHandler.sendMessage(threadHandler.obtainMessage(5));
                        }
                        // The runnable receives the thread so it can finish the work started here
                        // one second later on the "ModulePeaksFromImage" looper.
                        threadHandler.postDelayed(
                                new DelayedPeaksRunnable(provider, threadHandler, image, flipped, thread), 1000L);
                    }
                    break;
                }
                case 5:
                    Toast.makeText(activity, "Exception during processing", Toast.LENGTH_LONG).show();
                    // Any processing failure shows a toast and forces the panorama to reload.
                    WelbeTia.sessionController.reloadPanorama(true);
                    break;
                case 503:
                    activity.showProgress(TaskType.IMAGE_SKYLINE_EXTRACTION);
                    break;
                case 504:
                    activity.showProgress(TaskType.IMAGE_FOV_ESTIMATION);
                    break;
                case 505:
                    activity.showProgress(TaskType.IMAGE_PEAKS_ANALYSIS);
                    break;
                case 506: {
                    activity.showProgress(TaskType.DRAWING_PEAKS);

                    // peaksReady being true makes onManualAlignmentClick take its alignment branch
                    // instead of starting another extraction.
                    activity.peaksReady = true;
                    activity.skylineMat = WelbeTia.sessionController.getCurrentPanorama().currentSet.image.clone();
                    // overlay and activity.linearSkyline refer to the same result object, and its
                    // image and overlay fields are replaced further down.
                    LinearSkyline overlay = activity.linearSkyline = WelbeTia.sessionController.getCurrentPanorama().getLastResult();
                    activity.overlayMat = overlay.image.clone();

                    final int[] gridSize = WelbeTia.sessionController.getCurrentPanorama().getGridSize();
                    // The grid size gives the left and top position of the matched window inside
                    // the full skyline image.
                    activity.leftOffset = gridSize[0];
                    activity.topOffset = gridSize[1];

                    activity.skylinePeaks = new ArrayList<>(WelbeTia.sessionController.getCurrentPanorama()
                        .currentSet.peaks);


                    // Both peak lists are copied, so later sorting or formatting does not change
                    // the session's own lists.
                    activity.linearPeaks = new ArrayList<>(WelbeTia.sessionController.getCurrentPanorama()
                        .getLastResult().peaks);

                    boolean finished = WelbeTia.sessionController.getCurrentPanorama().finished;

                    Bitmap skylineBitmap = Bitmap.createBitmap(activity.skylineMat.width(), activity.skylineMat.height(), Bitmap.Config.ARGB_8888);
                    Bitmap linearMatchesBitmap = Bitmap.createBitmap(activity.overlayMat.width(), activity.overlayMat.height(), Bitmap.Config.ARGB_8888);
                    Utils.matToBitmap(activity.skylineMat, skylineBitmap);
                    Utils.matToBitmap(activity.overlayMat, linearMatchesBitmap);

                    final int updatedHeight = activity.overlayMat.height() + activity.topOffset;
                    final int width = activity.overlayMat.width();
                    int updatedWidth = width + activity.leftOffset;

                    if (finished) {
                        // For a finished panorama the window may wrap past the right edge.
                        // Example: skyline width 3600, overlay width 800, leftOffset 3200 gives
                        // 4000, which becomes 400.
                        updatedWidth %= activity.skylineMat.width();
                    }

                    final Bitmap sketchBitmap = Bitmap.createBitmap(activity.sketchMat.width(), activity.sketchMat.height(), Bitmap.Config.ARGB_8888);
                    AppUtils.copyMatToBitmap(activity.sketchMat, sketchBitmap);
                    final Canvas sketchCanvas = new Canvas(sketchBitmap);
                    final Canvas skylineCanvas = new Canvas(skylineBitmap);
                    final Canvas linearMatchesCanvas = new Canvas(linearMatchesBitmap);

                    // The window box is drawn on the skyline canvas, which writes into
                    // skylineBitmap rather than into skylineMat itself.
                    OverlayDrawer.drawBox(activity.skylineMat, finished, activity.leftOffset, activity.topOffset, updatedWidth, updatedHeight, skylineCanvas);

                    try {
                        // A failure while formatting distances is only logged, so the peaks are
                        // still drawn.
                        WelbeTia.unitFormat.formatDistances(activity.skylinePeaks);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    for (Peak peak : activity.skylinePeaks) {
                        int column = peak.column;
                        int displayRow = peak.displayRow;
                        // Every peak gets a dot on the full skyline; only peaks inside the window
                        // are also copied onto the window image.
                        OverlayDrawer.drawDot(skylineCanvas, column, displayRow);
                        if (!AppUtils.isBetween(activity.leftOffset, updatedWidth, activity.topOffset, updatedHeight, column, displayRow, WelbeTia.sessionController.getCurrentPanorama().finished))
                            continue;
                        // Columns strictly right of leftOffset shift left; the others wrap around
                        // the panorama. Example: column 100, leftOffset 3200, width 3600 gives x =
                        // 500.
                        int x = column > activity.leftOffset ? column - activity.leftOffset : column + activity.skylineMat.width() - activity.leftOffset;
                        OverlayDrawer.drawDot(linearMatchesCanvas, x, displayRow - activity.topOffset);
                    }

                    OverlayDrawer.drawMatches(activity.linearSkyline, sketchCanvas, activity.scale);

                    // The annotated bitmaps are written back into the Mats, which then become the
                    // result's image and overlay.
                    Utils.bitmapToMat(linearMatchesBitmap, activity.overlayMat, false);
                    Utils.bitmapToMat(skylineBitmap, activity.skylineMat, false);
                    overlay.overlay = activity.skylineMat;
                    overlay.image = activity.overlayMat;

                    AppUtils.copyBitmapToMat(sketchBitmap, activity.sketchMat);
                    // The three bitmaps are recycled only after their pixels have been copied back
                    // into Mats.
                    sketchBitmap.recycle();
                    linearMatchesBitmap.recycle();
                    skylineBitmap.recycle();

                    new CaptureControls.ResetClickListener(activity, activity.originalMat, activity.scale);
                    activity.saveListener = new CaptureControls.SaveClickListener(activity,
                            activity.scale, activity.location, activity.imagePath);

                    new CaptureControls.DefaultControls(activity, activity.scale);

                    // The touch handler is kept because the confirm and reset methods use it
                    // later.
                    activity.touchHandler = new CaptureControls.SketchTouchHandler(activity, activity.scale);

                    // Show the alignment controls; updateButtons also looks up saveButton for saving
                    activity.setAlignmentControls(true);
                    activity.updateButtons();

                    // Start manual alignment right away if requested
                    final boolean preAligned = activity.shouldAutoAlign();
                    // In this branch the progress dialog stays up; the alignment click either
                    // shows the sketch or sets pendingAlignment, and case 600 dismisses the dialog
                    // later.
                    if (preAligned) {
                        activity.onManualAlignmentClick(activity.alignButton);
                    }
                    else {
                        activity.dismissProgress();

                        // An empty visiblePeaks list picks the no-visible-peaks toast.
                        if (activity.linearSkyline.visiblePeaks.isEmpty()) {
                            Toast.makeText(activity, R.string.toast_no_visible_peaks,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(activity, R.string.toast_peaks_found,
                                    Toast.LENGTH_LONG).show();
                        }

                        activity.updateControls();
                    }
                    break;
                }
                case 600:
                    try {
                        // This message comes from onReady. It marks the sketch as loaded and
                        // replays a manual alignment that was asked for before loading finished.
                        AbstractAlignmentActivity.refreshPeaks(activity);
                        activity.alignButton.setEnabled(true);
                        activity.sketchLoaded = true;

                        activity.dismissProgress();
                        if (activity.pendingAlignment) {
                            // pendingAlignment is cleared before the click call, so the replay
                            // happens once. With sketchLoaded now true, the click goes into the
                            // alignment branch.
                            activity.pendingAlignment = false;
                            activity.onManualAlignmentClick(activity.alignButton);
                        }
                        Toast.makeText(activity.getApplicationContext(), R.string.sketch_ready, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        // Any exception here is only logged, so the "sketch ready" toast is
                        // skipped but the handler keeps running.
                        e.printStackTrace();
                    }
                    break;
                case 601: {
                    // Trace the skyline contours for the sketch overlay, unless a trace is running.
                    Mat contours = WelbeTia.sessionController.getCurrentPanorama().currentSet.sketch;
                    PeakOverlayView overlayView = activity.peakOverlay;
                    Mat overlayMat = activity.overlayMat;
                    SvgTraceTask traceTask = overlayView.sketchOverlay;
                    // The first request creates the trace task. Later requests reuse it with a
                    // fresh sketch clone on a new thread, and a request that comes in while a
                    // trace is running is dropped.
                    if (traceTask == null) {
                        overlayView.sketchOverlay = new SvgTraceTask(contours.clone(), overlayMat, overlayView.listener);
                        new Thread(overlayView.sketchOverlay).start();
                    } else if (!traceTask.working) {
                        traceTask.srcMat = contours.clone();
                        new Thread(overlayView.sketchOverlay).start();
                    }
                    break;
                }
                // Each 200 pushes message 201 back by 2.5 s, so 201 only arrives once 200 has
                // stopped for that long. Example: 200 at 0 s and 1 s gives 201 at 3.5 s.
                case 200:
                    // Clear any pending timeout notifications
                    removeMessages(201);
                    // Resend the timeout message to occur after 2.5s
                    sendEmptyMessageDelayed(201, 2500);
                    break;
                default:
                    // Every unlisted code, 201 included, shows the generic loading progress before
                    // the base handler runs.
                    activity.showProgress(TaskType.LOADING);
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Loads the session in the background, then starts the capture.
     */
    public static class PeaksExtractionTask extends AsyncTask {
        public final Location2 location;
        public final Handler handler;

        public PeaksExtractionTask(Location2 location, Handler handler) {
            this.location = location;
            this.handler = handler;
        }

        @Override
        public Object doInBackground(Object[] voids) {
            // The panorama is loaded with the static image on the AsyncTask thread, away from the
            // UI thread.
            boolean useStaticImage = true;
            WelbeTia.sessionController.loadPanorama(AppUtils.toOrientationMode(WelbeTia.searchModeCode), false, useStaticImage);
            return null;
        }

        @Override
        @Deprecated
        public void onPostExecute(Object result) {
            final Location2 location = this.location;
            // The UI handler is installed only after loading, so the session's later messages,
            // such as 3 or 506, go to this activity's AlignmentHandler.
            WelbeTia.sessionController.uiHandler = handler;
            // Start the capture after a short delay.
            WelbeTia.sessionController.uiHandler.postDelayed(() -> {WelbeTia.sessionController.updatePanorama(true, location,
                    null, true);}, 500);
        }
    }

    public PreviewSize previewSize;
    /**
     * Holds the sketch image that case 3 matches against and case 506 draws matches onto.
     */
    public Mat sketchMat = new Mat();
    /**
     * Final and never reassigned; refreshPeaks uses its width and height as the coordinate space
     * for overlay peaks.
     */
    public final Mat originalMat = new Mat();
    public String imagePath;
    public AlertDialog progressDialog;
    public String deviceName = "Device name not detected.";

    public Location2 location;
    public AlertDialog alertDialog = null;
    // Handles alignment messages on the UI thread
    public AlignmentHandler handler;

    public Mat skylineMat;
    public TouchImageView imageView;
    public List<Peak> skylinePeaks;
    public LinearSkyline linearSkyline;
    /**
     * Passed to the capture controls and to match drawing, and used by sizeContainer to derive the
     * overlay's scale factor.
     */
    public float scale;
    public Button saveButton;
    public Mat overlayMat;
    public List<Peak> linearPeaks;
    public PeakOverlayView peakOverlay;
    public CaptureControls.SketchTouchHandler touchHandler;
    public CaptureControls.SaveClickListener saveListener;
    public boolean flipped;

    public Button alignButton;
    /**
     * Both offsets are copied from the session's grid size in case 506 and mark where the matched
     * window starts inside the skyline.
     */
    public int leftOffset;
    public int topOffset;

    /**
     * Set once in case 506; until then, asking for manual alignment starts peak extraction
     * instead.
     */
    public boolean peaksReady;
    public boolean manualAlignment;
    /**
     * Set in case 600. setSketchMode, the alignment click, resetting offsets and configuration
     * changes all depend on it.
     */
    public boolean sketchLoaded;

    // Manual alignment was requested before the sketch was loaded
    public boolean pendingAlignment = false;

    public boolean confirmed = false;

    public void onClickConfirmManualAlignment(View v) {
        // The crop is applied first, while the touch handler still holds the user's offsets and
        // zoom.
        touchHandler.applyCrop();

        // Disable manual alignment
        this.manualAlignment = false;
        // Turning sketch mode off hides the overlay and removes its touch listener.
        setSketchMode(false);
        setAlignmentControls(true);

        updateControls();
        updateButtons();

        // The subclass hook runs after the controls have been rebuilt for the non-manual state.
        this.onAlignmentConfirmed();

        alignButton.setVisibility(View.VISIBLE);
        findViewById(R.id.align_controls_container).setVisibility(View.GONE);

        // Restore the default controls
        new CaptureControls.DefaultControls(this, scale);
    }

    /**
     * Toggles the alignment controls based on given state.
     *
     * @param enabled - the state of the controls after transition
     */
    public abstract void setAlignmentControls(boolean enabled);

    /**
     * Called when the manual alignment is confirmed.
     */
    public abstract void onAlignmentConfirmed();

    /**
     * Resets the state after a dialog is dismissed or a task is aborted.
     */
    public abstract void resetAlignment();

    /**
     * Returns true iff manual alignment should start as soon as the peaks are drawn.
     *
     * @return true iff manual alignment should start automatically
     */
    public abstract boolean shouldAutoAlign();

    public abstract void updateControls();

    public void onClickResetOffsets(View v) {
        // Peaks are only recomputed once the sketch is loaded, because refreshPeaks writes into
        // the overlay's peak list.
        if (sketchLoaded) {
            refreshPeaks(AbstractAlignmentActivity.this);
        }
        // Reset the touch handler to the session's offsets and sketch
        final CaptureSession session = WelbeTia.sessionController.getCurrentPanorama();
        if (session != null) {
            final int[] gridSize = session.getGridSize();
            // Offsets go back to the session's grid size, undoing any dragging done through the
            // touch handler.
            touchHandler.offsetX = gridSize[0];
            touchHandler.offsetY = gridSize[1];
            touchHandler.overlay.setTopOffsetSketch(touchHandler.offsetY);
            touchHandler.overlay.setLeftOffsetSketch(touchHandler.offsetX);
            final Mat sketch = session.getSketch();
            // Separate clones give the touch handler and the trace task their own copies, so edits
            // in one do not reach the other.
            touchHandler.sketch = sketch.clone();
            touchHandler.overlay.getSketchOverlay().srcMat = sketch.clone();
            touchHandler.zoomLevel = 1.0f;
            // The transform is applied at zoom 1.0 before invalidate, so the next draw shows the
            // reset position.
            touchHandler.applyTransform();
            touchHandler.overlay.invalidate();
        }
        // The crop is applied even when there is no session, which then uses the touch handler's
        // current values.
        touchHandler.applyCrop();
        // During manual alignment the alignment controls stay as they are; otherwise the normal
        // controls come back and the alignment container is hidden.
        if (!manualAlignment) {
            updateControls();
            updateButtons();
            findViewById(R.id.align_controls_container).setVisibility(View.GONE);
        }
        findViewById(R.id.alignment_error_icon).setVisibility(View.GONE);
    }

    public void onClickSavePicture(View v) {
        // The align, reset and save buttons are disabled before the save listener runs; this
        // method does not enable them again.
        alignButton.setEnabled(false);

        findViewById(R.id.fab_reset_offsets).setEnabled(false);

        saveButton.setEnabled(false);
        saveListener.onClick(v);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setSketchMode(boolean enabled) {
        // Sketch mode cannot be turned on before the sketch is loaded; the request silently
        // becomes a disable.
        if (!sketchLoaded) {
            enabled = false;
        }

        if (enabled) {
            // The image is read again from imagePath each time. OpenCV reads it as BGR, so it is
            // converted to RGBA before matToBitmap.
            final Mat sketchMatTmp = Imgcodecs.imread(imagePath, Imgcodecs.IMREAD_COLOR);
            Imgproc.cvtColor(sketchMatTmp, sketchMatTmp, Imgproc.COLOR_BGR2RGBA);
            final TouchImageView imageView = this.imageView;
            final Bitmap sketch = Bitmap.createBitmap(sketchMatTmp.width(), sketchMatTmp.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(sketchMatTmp, sketch);
            imageView.setImageBitmap(sketch);
        }

        // Lock or unlock zoom
        imageView.setZoomLock(enabled);

        // Show or hide peak overlay
        peakOverlay.setDrawSketch(enabled);
        peakOverlay.setVisibility(enabled ? View.VISIBLE : View.GONE);

        // Enable or disable the touch controls
        peakOverlay.setOnTouchListener(enabled ? touchHandler : null);
    }

    public void onManualAlignmentClick(View view) {
        { // Toggle the application's control mode
            // The flag is toggled first; each branch below may undo the toggle when alignment
            // cannot start yet.
            this.manualAlignment = !this.manualAlignment;
        }

        // When peaks are missing, the toggle is undone and the button stays disabled until case
        // 600 enables it again after extraction.
        if (this.manualAlignment && !this.peaksReady) {
            // Peaks are not ready yet: extract them in the background first.
            manualAlignment = false;
            view.setEnabled(false);
            new PeaksExtractionTask(location, handler)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            // Adjust alignment controls state
            if (sketchLoaded) {
                // Reset the zoom and lock or unlock it
                imageView.zoom = 1.0f;
                imageView.resetZoom();
                imageView.setZoomLock(this.manualAlignment);

                // Show or hide the other alignment controls
                findViewById(R.id.align_button_confirm).setVisibility(View.INVISIBLE);
                findViewById(R.id.align_controls_container).setVisibility(View.VISIBLE);

                // Display or erase the sketch drawing based on the state
                setSketchMode(manualAlignment);
            }
            else {
                // Example: peaks ready, sketch not loaded, flag false. The toggle makes it true,
                // then it is reset to false with pendingAlignment set, so case 600 runs the click
                // again later.
                this.pendingAlignment = true;
                this.manualAlignment = !this.manualAlignment;
            }

            // The alignment controls are enabled exactly when manual alignment is off.
            setAlignmentControls(!this.manualAlignment);
        }
    }

    @Override
    public void onReady() {
        // Posting to the handler moves the work onto the main looper, even when the overlay calls
        // back from another thread; handler must already be assigned.
        handler.sendEmptyMessage(600);
    }

    public static void refreshPeaks(AbstractAlignmentActivity activity) {
        final CaptureSession session = WelbeTia.sessionController
                .getCurrentPanorama();
        // With no current session the overlay is left untouched.
        if (session == null) return;

        final int left = session.getGridSize()[0];
        final int top = session.getGridSize()[1];

        final Skyline skyline = session.currentSet;

        // Prefer the activity's annotated copies when present.
        final Mat skylineMat = (activity.skylineMat == null) ? skyline.image : activity.skylineMat;
        final Mat overlayMat = (activity.overlayMat == null) ? session.getLastResult().image : activity.overlayMat;
        final PeakOverlayView peakOverlay = activity.peakOverlay;
        final Mat templateMat = activity.originalMat;

        // The sketch offsets are set on the overlay even when the skyline check below fails.
        peakOverlay.setLeftOffsetSketch(left);
        peakOverlay.setTopOffsetSketch(top);

        // Proceed if properly initialized.
        if (skyline != null) {
            final String side = OverlayDrawer.renderer.getSide().label;
            final List<Peak> transformedPeaks = skyline.currentPeaks();

            final ArrayList<RankedPeak> drawerPeaks = new ArrayList<>(transformedPeaks.size());

            for (Peak peak : transformedPeaks) {
                int column = peak.column;
                int displayRow = peak.displayRow;

                // Only peaks inside the visible window, as checked by AppUtils for the renderer's
                // side, reach the overlay.
                if (AppUtils.isInWindow(overlayMat, skylineMat, left, top, column, displayRow, side)) {
                    // Column relative to the left offset, wrapping around the panorama
                    int x = column > left ? column - left : column + skylineMat.width() - left;
                    int y = displayRow - top;

                    float width = templateMat.width();
                    float height = templateMat.height();

                    // The ratios map window coordinates onto the original image. Example: template
                    // width 1600 and overlay width 800 give hRatio 2, so x = 500 becomes 1000.
                    float hRatio = width / overlayMat.width();
                    float vRatio = height / overlayMat.height();

                    x = Math.round(x * hRatio);
                    y = Math.round(y * vRatio);

                    drawerPeaks.add(new RankedPeak(peak, x, y));
                }
                // Sort peaks
                Collections.sort(drawerPeaks);
            }
            // Update the overlay
            peakOverlay.setPeaks(drawerPeaks);
        }
    }

    @Override
    public void onBackPressed() {
        // In manual alignment, Back confirms the alignment and the activity stays open.
        if (manualAlignment) {
            onClickConfirmManualAlignment(null);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Creates and initializes the peak overlay view.
     *
     * @param privateFilter - passed on to the peak overlay view
     */
    public void initOverlay(boolean privateFilter) {
        // peakOverlay is assigned before sizeContainer runs, because sizeContainer sets the
        // drawing ratios on it.
        peakOverlay = new PeakOverlayView(this, privateFilter);
        // The overlay is sized by comparing the preview size with the map view's size.
        sizeContainer(previewSize, WelbeTia.mapView).addView(peakOverlay);
        // Hidden until sketch mode is enabled
        peakOverlay.setVisibility(View.GONE);
        peakOverlay.setDrawSketch(false);
    }

    /**
     * Resizes and centers a container to fill the given bounds.
     *
     * @param bounds - the height and width to assign to the container
     */
    public final FrameLayout sizeContainer(PreviewSize src, PreviewSize bounds) {
        final FrameLayout container = findViewById(R.id.overlay_container);
        final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();

        layoutParams.width = bounds.width;
        layoutParams.height = bounds.height;

        // The ratios scale preview coordinates to the container. Example: src width 1280 and
        // bounds width 1920 give 1.5, and the scale factor becomes scale × 1.5.
        peakOverlay.setDrawerPreviewHorizontalRatio((float) bounds.width / src.width);
        peakOverlay.setDrawerPreviewVerticalRatio((float) bounds.height / src.height);
        peakOverlay.setScaleFactor(scale / src.width * bounds.width);

        // A bias of 0.5 on both axes centres the resized container within its constraints.
        layoutParams.horizontalBias = 0.5f;
        layoutParams.verticalBias = 0.5f;
        container.setLayoutParams(layoutParams);

        return container;
    }

    public void dismissProgress() {
        // Both a missing dialog and a hidden dialog are ignored.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    public void updateButtons() {
        this.saveButton = findViewById(R.id.button_save);

        final Button gridZoomInButton = findViewById(R.id.button_grid_zoom_in);
        final Button gridZoomOutButton = findViewById(R.id.button_grid_zoom_out);
        final Button resetButton = findViewById(R.id.button_reset);

        // Number of groups, or zero during manual alignment
        final int groupCount = linearSkyline != null && !manualAlignment
                ? linearSkyline.groups.size() : 0;

        // The first call marks the first group's button; the second shows one button per group.
        MainActivity.setModeButtonsEnabled(0, gridZoomInButton, gridZoomOutButton, resetButton);
        MainActivity.setModeButtonStates(groupCount, saveButton, gridZoomInButton,
                gridZoomOutButton, resetButton);
    }

    public void showErrorDialog(int messageTitleResource, int errorMessageResource) {
        // A progress dialog that is showing is closed and the alignment reset, unless the activity
        // is already finishing.
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
            resetAlignment();
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_GreyDialog);
        builder.setView(R.layout.dialog_message);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        AppUtils.setDialogTexts(dialog, messageTitleResource, errorMessageResource);

        // The lookups can return null, so each button is only changed when it is found.
        final Button abort = dialog.findViewById(R.id.button_abort);
        if ( abort != null) abort.setVisibility(View.GONE);

        final Button ok = dialog.findViewById(R.id.button_wait);
        if ( ok != null) {
            ok.setText(R.string.error_ok);
            // The OK button only closes this dialog and leaves the alignment state alone.
            ok.setOnClickListener(v -> dialog.dismiss());
        }

    }

    public void dismissAlertDialog(View view) {
        if (alertDialog != null) {
            // The alignment is reset only when an info dialog exists.
            alertDialog.dismiss();
            resetAlignment();
        }
    }

    public void showProgress(TaskType taskType) {
        // The dialog is built once and reused; releaseSession clears the field so that the next
        // call builds a new one.
        if (progressDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_GreyDialog);
            builder.setView(R.layout.dialog_progress);
            builder.setCancelable(false);
            progressDialog = builder.create();
            // creates the content, so the ring and the Hide button are found on the first call
            progressDialog.create();
        }

        final FabButton fab = progressDialog.findViewById(R.id.fab_progress);
        final TextView hideButton = progressDialog.findViewById(R.id.button_hide);
        // LOADING keeps this default message.
        int message = R.string.loading_message;
        boolean showHideButton;
        // RECORD_START, RECORD_PROGRESS and SAVE_FRAMES have no message here and throw
        // IllegalStateException.
        switch (taskType) {
            case SAVE_CAPTURE:
                message = R.string.save_capture_title;
                showHideButton = false;
                break;
            case DOWNLOAD:
            case RENDER:
                message = R.string.progress_download;
                showHideButton = true;
                break;
            case IMAGE_FOV_ESTIMATION:
                message = R.string.progress_fov_estimation;
                showHideButton = true;
                break;
            case IMAGE_FOV_FROM_CAMERA:
                message = R.string.progress_fov_from_camera;
                showHideButton = true;
                break;
            case IMAGE_PEAKS_ANALYSIS:
                message = R.string.progress_peaks_analysis;
                showHideButton = true;
                break;
            case IMAGE_SKYLINE_EXTRACTION:
                message = R.string.progress_skyline_extraction;
                showHideButton = true;
                break;
            case DRAWING_PEAKS:
                message = R.string.progress_drawing_peaks;
                showHideButton = true;
                break;
            case LOADING:
                showHideButton = true;
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + taskType);
        }
        if (fab != null) {
            fab.showProgress(true);
            // Replace the default fab icon
            fab.setIcon(R.drawable.ic_search_white_24dp, R.drawable.ic_done);
        }

        if (hideButton != null) {
            if (showHideButton) {
                hideButton.setText(R.string.dismiss_dialog);
                // Hide aborts the task: it resets the alignment, closes the dialog and releases
                // the session.
                hideButton.setOnClickListener(v -> {
                    resetAlignment();
                    // The dialog is closed before releaseSession, because releaseSession sets
                    // progressDialog to null.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_task_aborted),
                            Toast.LENGTH_LONG).show();
                    releaseSession();
                });
                hideButton.setVisibility(View.VISIBLE);
            } else {
                hideButton.setVisibility(View.GONE);
            }
        }

        // The task's message becomes the title text, and the second text is left empty.
        AppUtils.setDialogTexts(progressDialog, message,"");
    }

    public void releaseSession() {
        // Clearing the field makes the next showProgress build a fresh dialog.
        progressDialog = null;
        // Clear pending messages
        if ( handler != null) handler.removeCallbacksAndMessages(null);
        // Detaching uiHandler means no further session messages reach this activity.
        WelbeTia.sessionController.uiHandler = null;
        try {
            // The handler is detached before stopping. If stop is interrupted, the error is only
            // logged and lastLocation is still cleared.
            WelbeTia.sessionController.reset();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The stored location is cleared on every release, whether or not reset succeeded.
        WelbeTia.lastLocation = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Until the sketch is loaded there is no sketch view to resize.
        if (!sketchLoaded) {
            return; // Sketch not loaded yet.
        }

        final TouchImageView imageView = this.imageView;
        // Wait for the next layout pass
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ImageSizeLayoutListener(AbstractAlignmentActivity.this, imageView)
        );

    }

    @Override
    public void onDestroy() {
        // The session is released before the superclass tears the activity down, so no queued
        // message runs during or after destruction.
        releaseSession();
        super.onDestroy();
    }
}
