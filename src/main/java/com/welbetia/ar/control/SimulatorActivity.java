/*
 * Replays a recorded camera sequence through the peak-matching session and saves the matched peaks
 * of every frame as a JSON result. onCreate reads the metadata file, sorts its frame entries by
 * timestamp and starts reading frame 0 in the background. onPostCreate sizes the preview, creates
 * the main-thread FrameHandler and a low-priority save thread, resets the shared session
 * controller and loads a panorama on a worker thread. GENERATE_PEAKS_MSG queues the peak lists on
 * the save thread and starts a SHOW_FRAME_MSG chain that shows one frame per message, paced by the
 * recorded gaps. Each shown frame queues its own record, and after the last frame SaveSequenceTask
 * writes the file and posts SHOW_OUTPUT_MSG, which resets and finishes the activity. The public
 * fields are shared by the main thread, the save thread and background read tasks, and frameLock
 * coordinates the frame reads.
 */
package com.welbetia.ar.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbetia.ar.R;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.camera.ArrowLabelRenderer;
import app.camera.OverlayDrawer;
import app.camera.PeakOverlayView;
import app.capture.CaptureSession;
import app.capture.Location2;
import app.capture.Orientation;
import app.capture.Peak;
import app.capture.PeakSelection;
import app.capture.RankedPeak;
import app.peaks.DialogDismissClickListener;
import app.peaks.FieldOfView;
import app.peaks.Preferences;
import app.peaks.PreviewSize;
import app.peaks.StorageUtils;
import app.ui.LabeledRenderSaveTask;
import app.ui.SessionController;
import app.ui.ToastCountdownTimer;
import app.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Activity class to test WelbeTia algorithm functionality through the use of captured sequences.
 */
public class SimulatorActivity extends AppCompatActivity {

    /**
     * Static so that SaveSequenceTask, a static nested class holding only the activity, can post
     * SHOW_OUTPUT_MSG here; it is created in onPostCreate and set back to null by release.
     */
    public static FrameHandler frameHandler;
    /**
     * Bound to saveThread's looper, so FrameRecordTask and SaveSequenceTask run one at a time in
     * the order they were posted, which keeps the output JSON built in sequence and off the main
     * thread.
     */
    public static Handler saveHandler;
    /**
     * Started in onPostCreate at minimum priority and quit in release.
     */
    public static HandlerThread saveThread;
    /**
     * Resized in onPostCreate to the largest area with the camera frame's aspect ratio that fits
     * the screen.
     */
    public FrameLayout previewContainer;
    public PeakOverlayView previewView;
    /**
     * The recorded position comes from the sequence metadata, is passed to Location2 when
     * INITIALIZED_MSG arrives and is copied into the output header.
     */
    public float altitude;
    public float latitude;
    public float longitude;
    public int frameCount;
    /**
     * Stays -1 when the metadata has no cameraOrientation key; only the value 180 changes
     * behaviour, by flipping each frame and using the opposite axis remap.
     */
    public int cameraRotation = -1;
    /**
     * Index of the frame the next SHOW_FRAME_MSG will show; it advances by one after each message
     * and is reset to 0 by release.
     */
    public int frameIndex = 0;
    /**
     * Counts finished background reads. Starting at -1 lets waitForFrame(-1) return at once, so
     * loadFrame(-1) only starts reading frame 0.
     */
    public int loadedFrameIndex = -1;
    public Button morePeaksButton;
    public Button alignmentButton;
    public Button peakCountButton;
    public ImageView modeZeroView;
    public ImageView modeOneView;
    public ImageView modeTwoView;
    public ImageView frameView;
    public ImageView skylineView;
    public ImageView alignmentView;
    public RelativeLayout rootLayout;
    /**
     * Holds one read-ahead frame; a background read fills it and loadFrame takes it and sets it
     * back to null.
     */
    public Mat currentFrame;
    public String sequenceDirectory;
    public String sequenceName;
    public String recordingDevice = "unspecified";
    public String recordingOs = "unspecified";
    /**
     * Sorted by ascending timestamp in onCreate, so an array index is a playback position.
     */
    public JSONObject[] frameMetadata;
    /**
     * Created by the ALL_PEAKS record on the save thread; SaveSequenceTask adds the peak lists and
     * frame records to it before writing.
     */
    public JSONObject outputJson;
    /**
     * Receives one record per processed frame from PROCESS tasks on the save thread.
     */
    public JSONArray frames;
    /**
     * Both lists are filled on the save thread from the lists GENERATE_PEAKS_MSG builds, and read
     * there by SaveSequenceTask.
     */
    public final ArrayList<RankedPeak> allPeaks = new ArrayList<>();
    public final ArrayList<RankedPeak> peaks = new ArrayList<>();
    /**
     * Work buffers reused for every frame. Sixteen-element matrices make SensorManager treat them
     * as 4x4, so a recorded rotMatrix string may hold at most sixteen values.
     */
    public final float[] orientation = new float[3];
    public final float[] rotationMatrix = new float[16];
    public final float[] rawRotation = new float[16];
    /**
     * Monitor shared by waitForFrame and notifyFrameLoaded.
     */
    public final Object frameLock = new Object();
    /**
     * Wall-clock milliseconds at which the previous frame was shown, used to take processing time
     * off the recorded gap before sleeping.
     */
    public long lastFrameTime = 0;
    /**
     * Not cancelable; it is cancelled when peaks are ready or on an error code, and shown again
     * with completion text on SHOW_OUTPUT_MSG.
     */
    public AlertDialog progressDialog;

    static {
        // A missing native library is only logged, so the activity still starts.
        try {
            System.loadLibrary("welbetia_dnn");
            System.loadLibrary("welbetia_render");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        // Loads OpenCV's native code before this class creates any Mat.
        OpenCVLoader.initDebug();
    }

    /**
     * Yields 0 when the key is missing or not a number, so such a frame sorts ahead of frames with
     * positive timestamps and produces no pacing delay.
     */
    public static long getTimestamp(final JSONObject metadata) {
        try {
            return metadata.getLong("timestamp");
        } catch (final JSONException error) {
            error.printStackTrace();
        }
        return 0;
    }

    /**
     * Show the normalized output image of the current panorama as a red overlay in the skyline
     * view, using the normalized values as the alpha channel.
     *
     * @param activity The activity owning the skyline view.
     */
    public static void showHeatmap(final SimulatorActivity activity) {
        // While the controller state is NULL there is no current panorama to read, so nothing is
        // drawn.
        if (!WelbeTia.sessionController.state.equals(SessionController.UpdateState.NULL)) {
            // The map is normalized in place and released below, so this method uses up the Mat it
            // receives.
            final Mat map = WelbeTia.sessionController.getCurrentPanorama().getOutputImage();
            final int height = map.rows();
            final int width = map.cols();
            if (!map.empty() && width > 0 && height > 0) {
                // NORM_MINMAX stretches the range linearly, so values 0.2, 0.4 and 0.6 become 0,
                // about 128 and 255. Core.merge needs all planes of one depth and size, so the map
                // must already be 8-bit single-channel like the three constant planes.
                Core.normalize(map, map, 0, 255, Core.NORM_MINMAX);

                // The planes fill red, green, blue and alpha in that order, giving full red whose
                // opacity follows the map.
                final List<Mat> maps = new ArrayList<>();
                final Mat channelOne = new Mat(height, width, CvType.CV_8UC1, new Scalar(255));
                final Mat channelTwo = new Mat(height, width, CvType.CV_8UC1, new Scalar(0));
                final Mat channelThree = new Mat(height, width, CvType.CV_8UC1, new Scalar(0));
                maps.add(channelOne);
                maps.add(channelTwo);
                maps.add(channelThree);
                maps.add(map);
                final Mat mask = new Mat(height, width, CvType.CV_8UC4);
                Core.merge(maps, mask);
                channelOne.release();
                channelTwo.release();
                channelThree.release();

                map.release();

                final ImageView view = activity.skylineView;
                ((BitmapDrawable) view.getDrawable()).getBitmap().recycle();

                final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // Passing true premultiplies colour by alpha, as ARGB_8888 bitmaps store it, so a
                // map value of 128 stores a red of about 128.
                Utils.matToBitmap(mask, bitmap, true);
                mask.release();

                view.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Show the current panorama's pending alignment image in the alignment view, if one is
     * available.
     *
     * @param activity The activity owning the alignment view.
     */
    public static void updateAlignmentView(final SimulatorActivity activity) {
        // Takes the panorama's pending image and clears the field, so each image is shown once;
        // with none pending the view keeps its last bitmap.
        final CaptureSession panorama = WelbeTia.sessionController.getCurrentPanorama();
        final Mat frame = panorama.mat;
        panorama.mat = null;

        if (frame != null) {
            final Bitmap bitmap = Bitmap.createBitmap(frame.cols(), frame.rows(), Bitmap.Config.RGB_565);

            // Treats the image as BGR and swaps it to RGB in place, the order matToBitmap writes
            // into the bitmap.
            Imgproc.cvtColor(frame, frame, Imgproc.COLOR_BGR2RGB);
            Utils.matToBitmap(frame, bitmap, true);
            frame.release();

            final ImageView view = activity.alignmentView;
            view.setImageBitmap(bitmap);
        }
    }

    /**
     * Shared by onBackPressed and the finish callback so both leave the handlers and session
     * controller in the same state.
     */
    public static void resetSimulator(SimulatorActivity activity) {
        activity.release();
    }

    /**
     * Blocks until the read for frameIndex has finished, takes that frame, then queues a read of
     * the next one so it is likely ready by the next call. Called with -1 it only starts reading
     * frame 0. The caller owns the returned Mat and must release it; null comes back for -1 or
     * when no image was read.
     */
    public final Mat loadFrame(final int frameIndex) {
        Mat frame = null;
        final int nextIndex = frameIndex + 1;
        try {
            waitForFrame(frameIndex);
            frame = currentFrame;
            currentFrame = null;

            // With frameCount 3 and frameIndex 2, nextIndex 3 exceeds 2, so no read is queued
            // after the last frame.
            if (nextIndex <= frameCount - 1) {
                // execute() uses AsyncTask's serial executor, so these reads run one at a time in
                // the order they were queued.
                new AsyncTask<Integer, Void, Integer>() {

                    @Override
                    protected Integer doInBackground(final Integer... index) {
                        final JSONObject metadata = frameMetadata[nextIndex];
                        try {
                            final String filename = metadata.getString("imageName");
                            final String path = sequenceDirectory + File.separator + filename;
                            // imread gives an empty Mat for a file it cannot read, and
                            // SHOW_FRAME_MSG skips empty frames.
                            currentFrame = Imgcodecs.imread(path);
                        } catch (final JSONException error) {
                            error.printStackTrace();
                        }
                        // Increments rather than assigns, so it matches the prefetched index
                        // only while each call queues exactly one read. A frame without an image
                        // name counts as read too, so the frame loop skips it instead of waiting.
                        loadedFrameIndex += 1;
                        notifyFrameLoaded();
                        return 0;
                    }
                }.execute();
            }
        } catch (final Exception error) {
            error.printStackTrace();
        }
        return frame;
    }

    /**
     * Only the main thread waits on frameLock, through waitForFrame, so waking a single waiter is
     * enough.
     */
    public void notifyFrameLoaded() {
        synchronized (frameLock) {
            frameLock.notify();
        }
    }

    /**
     * Drops every queued message on both handlers, discards the partial output, stops the save
     * thread and detaches the session controller before resetting it. Both static handlers are
     * null afterwards until onPostCreate runs again.
     */
    public final void release() {
        frameHandler.removeCallbacksAndMessages(null);
        saveHandler.removeCallbacksAndMessages(null);
        frameIndex = 0;
        outputJson = null;
        frames = null;
        // quit discards messages still queued on the save thread; a task already running still
        // completes.
        if (saveThread.isAlive()) {
            saveThread.quit();
            saveThread = null;
        }
        frameHandler = null;
        saveHandler = null;

        final SessionController controller = WelbeTia.sessionController;
        // Clearing uiHandler leaves the controller with no reference to this activity's handler.
        controller.committedPanorama = null;
        controller.uiHandler = null;
        try {
            controller.reset();
        } catch (final InterruptedException error) {
            // An interrupted reset is ignored, so release always returns normally.
            error.getMessage();
        }
    }

    /**
     * Blocks the calling thread, the main thread in this class, until the finished-read count
     * reaches frameIndex. An interrupt ends the wait early, and loadFrame then takes whatever
     * currentFrame holds, possibly null.
     */
    public final void waitForFrame(final int frameIndex) {
        synchronized (frameLock) {
            try {
                // Checked under the lock, so a read finishing just before the wait is not missed.
                while (loadedFrameIndex < frameIndex) frameLock.wait();
            } catch (final InterruptedException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Showing the view marks the panorama ready and starts a refresh loop that
     * GENERATE_ALIGNMENT_MSG keeps alive every 500 ms; hiding removes the pending message, which
     * ends the loop.
     */
    public void onAlignmentButtonClicked(final View v) {
        if (alignmentView.getVisibility() == View.GONE) {
            alignmentButton.setActivated(true);
            alignmentView.setVisibility(View.VISIBLE);
            WelbeTia.sessionController.getCurrentPanorama().ready = true;
            frameHandler.sendEmptyMessage(FrameHandler.GENERATE_ALIGNMENT_MSG);
            Toast.makeText(this, R.string.show_ar_alignment, Toast.LENGTH_SHORT).show();
        } else {
            alignmentButton.setActivated(false);
            alignmentView.setVisibility(View.GONE);
            frameHandler.removeMessages(FrameHandler.GENERATE_ALIGNMENT_MSG);
        }
    }

    /**
     * Listen for back arrow clicks and reset the simulator system before ending Activity.
     */
    @Override
    public void onBackPressed() {
        // The simulator is reset before finishing so no handler message reaches a finishing
        // activity; an IllegalStateException from the back handling is ignored.
        try {
            resetSimulator(this);
            finish();
            super.onBackPressed();
        } catch (final IllegalStateException error) {
            error.getMessage();
        }
    }

    /**
     * Listener method for more peaks button.
     *
     * @param v The clicked button.
     */
    public void onClickMorePeaks(final View v) {
        // Handled on the main thread, where SHOW_MORE_PEAKS_MSG clears the overlay and moves to
        // the next peak group.
        frameHandler.sendEmptyMessage(FrameHandler.SHOW_MORE_PEAKS_MSG);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simulator_main);
        // The loading dialog stays up until GENERATE_PEAKS_MSG, an error code or a malformed
        // sequence dismisses it.
        progressDialog = new AlertDialog.Builder(this).create();
        final View loadingView = View.inflate(this, R.layout.dialog_progress, null);
        ((TextView) loadingView.findViewById(R.id.message)).setText(R.string.action_load);
        progressDialog.setCancelable(false);
        progressDialog.setView(loadingView);
        progressDialog.show();

        // The alignment and more-peaks buttons are shown only in debug mode.
        if (WelbeTia.debugMode) {
            findViewById(R.id.alignment_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.more_peak_btn).setVisibility(View.VISIBLE);
        }

        // Assigns a static field, so the choice applies to every OverlayDrawer in the process.
        OverlayDrawer.renderer = ArrowLabelRenderer.INSTANCE;

        final Intent intent = getIntent();
        // The extras give the sequence folder, the base name of the output file and the path of
        // the metadata JSON.
        sequenceDirectory = intent.getStringExtra("SelectedDirectory");
        sequenceName = intent.getStringExtra("SequenceName");
        final String metadataFilename = intent.getStringExtra("MetadataPath");
        boolean valid = false;

        // Load Sequence:
        final File file = new File(metadataFilename);
        // The whole file is read into one string; dropping the line breaks does not affect JSON
        // parsing.
        if (file.exists()) {
            try {
                final BufferedReader reader = new BufferedReader(new FileReader(metadataFilename));
                final StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                final JSONObject metadata = new JSONObject(builder.toString());
                reader.close();

                // Shared frame size, used for the preview aspect ratio, the overlay scale and the
                // output header.
                WelbeTia.cameraView = new PreviewSize(
                        metadata.getInt("frameWidth"),
                        metadata.getInt("frameHeight")
                );

                final JSONArray frameArray = metadata.getJSONArray("images");
                final List<JSONObject> frames = new ArrayList<>();
                JSONObject frame;
                for (int index = 0; index < frameArray.length(); index++) {
                    frame = frameArray.getJSONObject(index);
                    frames.add(frame);
                }

                // sort frame metadata by time stamps:
                Collections.sort(frames, new TimestampComparator());
                // After sorting, array position equals playback order.
                frameMetadata = frames.toArray(new JSONObject[frames.size()]);

                final float horizontalAngle = (float) metadata.getDouble("hFov");
                final float verticalAngle = (float) metadata.getDouble("vFov");
                // The field of view is stored globally for the session code to use.
                WelbeTia.fieldOfView = new FieldOfView(horizontalAngle, verticalAngle);

                altitude = (float) metadata.getDouble("altitude");
                latitude = (float) metadata.getDouble("latitude");
                longitude = (float) metadata.getDouble("longitude");

                recordingDevice = metadata.getString("device");
                recordingOs = metadata.getString("os");

                // cameraOrientation is optional; without it cameraRotation stays -1 and frames are
                // not flipped.
                if (metadata.has("cameraOrientation")) {
                    cameraRotation = metadata.getInt("cameraOrientation");
                }
            } catch (final IOException error) {
                error.printStackTrace();
            } catch (final JSONException error) {
                // A JSON error after the images array was read still leaves frameMetadata set, so
                // the sequence counts as valid with default values for later fields.
                error.getMessage();
            }

            // A sequence is usable once its frames were read, even if later fields are missing.
            if (frameMetadata != null) {
                valid = true;
            }
        }
        // Calling finish inside onCreate skips the rest of the lifecycle, so onPostCreate, which
        // needs the frame size, never runs for a bad sequence.
        if (!valid) {
            Toast.makeText(this, "Malformed sequence metadata", Toast.LENGTH_LONG).show();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            finish();
            return;
        }

        frameCount = frameMetadata.length;

        // Start loading the first frame in the background:
        loadFrame(-1);
        previewContainer = findViewById(R.id.framer_frame_container);
        rootLayout = findViewById(R.id.activity_simulator_root);

        frameView = findViewById(R.id.framer_base);
        // A 1x1 placeholder so the first SHOW_FRAME_MSG has a BitmapDrawable to recycle.
        frameView.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565));

        morePeaksButton = findViewById(R.id.more_peak_btn);
        alignmentView = findViewById(R.id.framer_align_base);

        skylineView = findViewById(R.id.framer_skyline_base);
        // Same placeholder role for showHeatmap, in ARGB_8888 since the overlay needs alpha.
        skylineView.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

        alignmentButton = findViewById(R.id.alignment_btn);
        peakCountButton = findViewById(R.id.peak_count_btn);

        modeZeroView = findViewById(R.id.peak_id_mode_0);
        modeOneView = findViewById(R.id.peak_id_mode_1);
        modeTwoView = findViewById(R.id.peak_id_mode_2);

        // Hidden until GENERATE_PEAKS_MSG knows how many peak groups exist.
        peakCountButton.setVisibility(View.INVISIBLE);
        modeZeroView.setVisibility(View.INVISIBLE);
        modeOneView.setVisibility(View.INVISIBLE);
        modeTwoView.setVisibility(View.INVISIBLE);

        // Added to the preview container in onPostCreate once its scale ratios are set.
        previewView = new PeakOverlayView(this, true);
    }

    public void onFakeButtonClicked(final View v) {
        // Placeholder action that only reports the feature as unavailable.
        Toast.makeText(this, R.string.not_available_error_message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Remove queued Handler events when the activity is paused.
     */
    @Override
    public void onPause() {
        // Each SHOW_FRAME_MSG queues the next, so removing it halts playback at frameIndex;
        // onResume's GENERATE_PEAKS_MSG restarts the chain from there. The heatmap loop and any
        // frame read in progress keep running.
        super.onPause();
        if (frameHandler != null) {
            frameHandler.removeMessages(FrameHandler.SHOW_FRAME_MSG);
            frameHandler.removeMessages(FrameHandler.GENERATE_ALIGNMENT_MSG);
            frameHandler.removeMessages(FrameHandler.DRAW_OVERLAY_MSG);
        }
    }

    @Override
    public void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Run for error codes and after the output is saved: it resets the simulator, reports
        // RESULT_OK and finishes.
        frameHandler = new FrameHandler(this, new Runnable() {
            @Override
            public void run() {
               SimulatorActivity.resetSimulator(SimulatorActivity.this);
                final Intent resetIntent = new Intent();
                setResult(Activity.RESULT_OK, resetIntent);
                finish();
            }
        });

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Width is made the longer side, so the fit below always treats the screen as landscape.
        if (height > width) {
            width = metrics.heightPixels;
            height = metrics.widthPixels;
        }
        // Fits the frame's aspect ratio inside the screen. For a 1920x1080 screen and a 640x480
        // frame, the ratios are 3.0 and 2.25, so width becomes 640*1080/480 = 1440 and the
        // container is 1440x1080; equal ratios leave the screen size unchanged.
        final double targetRatio = (double) width / WelbeTia.cameraView.width;
        final double currentRatio = (double) height / WelbeTia.cameraView.height;
        if (targetRatio < currentRatio) {
            // Multiplying before dividing keeps integer precision.
            height = WelbeTia.cameraView.height * width / WelbeTia.cameraView.width;
        } else if (targetRatio > currentRatio) {
            width = WelbeTia.cameraView.width * height / WelbeTia.cameraView.height;
        }

        final PreviewSize container = new PreviewSize(width, height);
        final FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) previewContainer.getLayoutParams();
        layout.width = container.width;
        layout.height = container.height;
        layout.gravity = Gravity.CENTER;
        previewContainer.setLayoutParams(layout);
        // Scale factors from frame pixels to container pixels, 1440/640 = 2.25 in the example
        // above.
        previewView.setDrawerPreviewHorizontalRatio((float) container.width / WelbeTia.cameraView.width);
        previewView.setDrawerPreviewVerticalRatio((float) container.height / WelbeTia.cameraView.height);
        previewContainer.addView(previewView);

        outputJson = null;
        // A new array per run, so records from an earlier run are not mixed in.
        frames = new JSONArray();

        saveThread = new HandlerThread("SeqRecord Save Thread");
        saveThread.setPriority(Thread.MIN_PRIORITY);
        saveThread.start();
        saveHandler = new Handler(saveThread.getLooper());

        // The controller is reset before it gets this handler and before a panorama is loaded, so
        // no state from an earlier session remains.
        try {
            WelbeTia.sessionController.reset();
        } catch (final InterruptedException error) {
            error.printStackTrace();
        }
        WelbeTia.sessionController.uiHandler = frameHandler;
        // Run on the thread pool rather than the serial executor that loadFrame uses, so loading
        // the panorama does not wait behind frame reads.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(final Void... param) {
                WelbeTia.sessionController.loadPanorama(AppUtils.toOrientationMode(WelbeTia.searchModeCode), false, false);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Post an event to the frame handler to start the simulation if the current session has
     * candidate peaks.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Requires a loaded state, a current peak set and at least one candidate before starting;
        // frameHandler exists here because onPostCreate runs before onResume.
        if (!WelbeTia.sessionController.state.equals(SessionController.UpdateState.NULL)) {
            final CaptureSession session = WelbeTia.sessionController.getCurrentPanorama();
            if (session.currentSet != null) {
                if (!session.listCandidates(true).isEmpty()) {
                    frameHandler.sendEmptyMessage(FrameHandler.GENERATE_PEAKS_MSG);
                }
            }
        }
    }

    public void onSettingsButtonClicked(final View view) {
        // Each setting is shown from the stored preference, and on save it is written only if the
        // user changed it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_SearchDialog);
        builder.setView(R.layout.dialog_advanced_settings);
        final AlertDialog dialog = builder.create();
        AppUtils.showDialog(dialog);

        final boolean eeuuOption = Preferences.isMetricsEEUUOption(getApplicationContext());
        final RadioButton eeuuRB = dialog.findViewById(R.id.metricsOn);
        final RadioButton metricRB = dialog.findViewById(R.id.metricsOff);
        // Every view is null-checked because findViewById on the dialog returns null for any id
        // its layout lacks or before its content exists.
        if (eeuuRB != null) eeuuRB.setChecked(eeuuOption);
        if (metricRB != null) metricRB.setChecked(!eeuuOption);

        final boolean peaksDistanceOverAltitude = Preferences.isPeaksDistanceOverAltitude(getApplicationContext());
        final RadioButton argumentDistanceRB = dialog.findViewById(R.id.distanceOn);
        if (argumentDistanceRB != null) argumentDistanceRB.setChecked(peaksDistanceOverAltitude);
        final RadioButton argumentAltRB = dialog.findViewById(R.id.distanceOff);
        if (argumentAltRB != null) argumentAltRB.setChecked(!peaksDistanceOverAltitude);

        // Any stored label size other than PEAKS_LS_NORMAL counts as big.
        final boolean labelSizeNormal = "PEAKS_LS_NORMAL".equals(Preferences.getLabelSize(getApplicationContext()));
        final RadioButton normalLabelSizeRB = dialog.findViewById(R.id.labelNormal);
        if (normalLabelSizeRB != null) normalLabelSizeRB.setChecked(labelSizeNormal);
        final RadioButton bigLabelSizeRB = dialog.findViewById(R.id.labelBig);
        if (bigLabelSizeRB != null) bigLabelSizeRB.setChecked(!labelSizeNormal);

        final Button cancelBtn =  dialog.findViewById(R.id.more_options_cancel_btn);
        if (cancelBtn != null) cancelBtn.setOnClickListener(new DialogDismissClickListener(dialog));
        final Button saveBtn =  dialog.findViewById(R.id.save_btn);
        if (saveBtn != null) saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (eeuuRB != null) {
                    final boolean newEEUUOption = eeuuRB.isChecked();
                    if (newEEUUOption != eeuuOption) {
                        //Saving settings
                        final SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("preference_file_key", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = sharedPref.edit();

                        editor.putBoolean("metricsEEUUOption", newEEUUOption);
                        editor.apply();

                        WelbeTia.setAltitudeMode(newEEUUOption);
                        try {
                            // Reformats distances of the peaks already loaded; any failure, such
                            // as no current set, is ignored.
                            WelbeTia.unitFormat.formatDistances(WelbeTia.sessionController.getCurrentPanorama().currentSet.peaks);
                        } catch (Exception e) {}
                    }
                }
                if (argumentDistanceRB != null) {
                    final boolean newPeaksDistanceOverAltitude = argumentDistanceRB.isChecked();
                    if (peaksDistanceOverAltitude != newPeaksDistanceOverAltitude) {
                        //Saving settings
                        final SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("preference_file_key", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = sharedPref.edit();

                        editor.putBoolean("peaksDistanceOverAltitude", newPeaksDistanceOverAltitude);
                        editor.apply();

                        WelbeTia.setDistanceMode(newPeaksDistanceOverAltitude);
                    }
                }
                if (normalLabelSizeRB != null) {
                    final boolean newNormalLabelSize = normalLabelSizeRB.isChecked();
                    if (newNormalLabelSize != labelSizeNormal) {
                        if (newNormalLabelSize) {
                            // The label size is saved and applied to the live overlay at once.
                            Preferences.setLabelSize(getApplicationContext(), "PEAKS_LS_NORMAL");
                            WelbeTia.peakOverlay.setLabelSize("PEAKS_LS_NORMAL");
                        } else {
                            Preferences.setLabelSize(getApplicationContext(), "PEAKS_LS_BIG");
                            WelbeTia.peakOverlay.setLabelSize("PEAKS_LS_BIG");
                        }
                    }
                }
            }
        });
    }

    /**
     * Showing the skyline starts a heatmap refresh every 500 ms through SHOW_HEATMAP_MSG; hiding
     * removes the pending message to end the loop.
     */
    public void onSkylineBtnClicked(final View v) {
        if (skylineView.getVisibility() == View.GONE) {
            v.setActivated(true);
            skylineView.setVisibility(View.VISIBLE);
            frameHandler.sendEmptyMessage(FrameHandler.SHOW_HEATMAP_MSG);
            Toast.makeText(this, R.string.show_sky_segmentation, Toast.LENGTH_SHORT).show();
        } else {
            v.setActivated(false);
            skylineView.setVisibility(View.GONE);
            frameHandler.removeMessages(FrameHandler.SHOW_HEATMAP_MSG);
        }
    }

    /**
     * Update Peak Identification mode buttons based on the current level of peak identification.
     *
     * @param activity The activity which owns the mode buttons.
     */
    public static void updateModeButtons(final SimulatorActivity activity) {
        // Enables only the view matching the current group index 0, 1 or 2; any other index leaves
        // all three unchanged.
        final CaptureSession session = WelbeTia.sessionController.getCurrentPanorama();
        switch (session.currentSet.currentGroupIndex) {
            case 0:
                activity.modeZeroView.setEnabled(true);
                activity.modeOneView.setEnabled(false);
                activity.modeTwoView.setEnabled(false);
                break;
            case 1:
                activity.modeZeroView.setEnabled(false);
                activity.modeOneView.setEnabled(true);
                activity.modeTwoView.setEnabled(false);
                break;
            case 2:
                activity.modeZeroView.setEnabled(false);
                activity.modeOneView.setEnabled(false);
                activity.modeTwoView.setEnabled(true);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the output on the save thread. ALL_PEAKS writes the header and stores the full peak
     * list, PEAKS stores the visible list and PROCESS appends one frame record. ALL_PEAKS must run
     * before SaveSequenceTask, since that task writes into outputJson.
     */
    public static class FrameRecordTask implements Runnable {

        public enum Mode {
            ALL_PEAKS, PEAKS, PROCESS
        }

        /**
         * A weak reference lets a queued task skip its work once the activity has been collected.
         */
        public final WeakReference<SimulatorActivity> activityRef;
        public final Mode mode;
        public final List<RankedPeak> peaks;
        public final JSONObject frame;
        public final Orientation pose;

        public FrameRecordTask(final SimulatorActivity activity, final JSONObject imageFrame,
                        final List<RankedPeak> peaks, final Orientation pose, final Mode mode) {
            this.activityRef = new WeakReference<>(activity);
            this.peaks = peaks;
            this.frame = imageFrame;
            this.pose = pose;
            this.mode = mode;
        }

        /**
         * Reads the number between the last underscore and the first dot after it, so an image
         * name like frame_0042.jpg yields 42; that part must be digits.
         */
        public final int getFrameNumber() throws JSONException {
            final String imageName = frame.getString("imageName");
            final String[] fragments = imageName.split("_");
            final String[] parts = fragments[fragments.length - 1].split("\\.");
            return Integer.parseInt(parts[0]);
        }

        @Override
        public void run() {
            final SimulatorActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            try {
                switch (mode) {
                    case ALL_PEAKS:
                        activity.outputJson = new JSONObject();
                        activity.outputJson.put("recordingDevice", activity.recordingDevice);
                        // The testing device and OS describe the phone running the simulation,
                        // beside the recorded values.
                        activity.outputJson.put("testingDevice", Build.MANUFACTURER.toUpperCase() + " "
                                + Build.MODEL);
                        activity.outputJson.put("recordingOS", activity.recordingOs);
                        activity.outputJson.put("testingOS", "Android API " + Build.VERSION.SDK_INT);
                        activity.outputJson.put("frameWidth", WelbeTia.cameraView.width);
                        activity.outputJson.put("frameHeight", WelbeTia.cameraView.height);
                        activity.outputJson.put("altitude", activity.altitude);
                        activity.outputJson.put("latitude", activity.latitude);
                        activity.outputJson.put("longitude", activity.longitude);
                        activity.outputJson.put("hFov", WelbeTia.fieldOfView.horizontalAngle);
                        activity.outputJson.put("vFov", WelbeTia.fieldOfView.verticalAngle);

                        // Clearing first makes a repeated post replace the list rather than append
                        // to it.
                        activity.allPeaks.clear();
                        activity.allPeaks.addAll(peaks);
                        break;
                    case PEAKS:
                        activity.peaks.clear();
                        activity.peaks.addAll(peaks);
                        break;
                    case PROCESS:
                        final JSONObject frameRecord = new JSONObject();
                        frameRecord.put("frameNumber", getFrameNumber());
                        // rotation and timestamp are copied as recorded; a missing key throws
                        // JSONException and the frame's record is dropped.
                        frameRecord.put("rotation", frame.get("rotation"));
                        frameRecord.put("azimuth", pose.azimuth);
                        frameRecord.put("pitch", pose.pitch);
                        frameRecord.put("roll", pose.roll);
                        frameRecord.put("timestamp", frame.get("timestamp"));

                        final JSONArray peakArray = new JSONArray();
                        if (peaks != null && !peaks.isEmpty()) {
                            for (final RankedPeak rankedPeak : peaks) {
                                final JSONObject peakObject = new JSONObject();
                                peakObject.put("id", String.valueOf(rankedPeak.id));
                                peakObject.put("name", rankedPeak.name);
                                peakObject.put("visible", rankedPeak.visible);
                                peakObject.put("peakState", rankedPeak.label);

                                // format accepts a Date or a millisecond Number and uses the
                                // default locale and time zone.
                                final SimpleDateFormat formatter =
                                        new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");
                                peakObject.put("updatedAt", formatter.format(rankedPeak.timestamp));

                                peakObject.put("x", rankedPeak.rank);
                                peakObject.put("y", rankedPeak.index);

                                peakArray.put(peakObject);
                            }
                        }
                        // The record is appended only after all its fields are set, so a failure
                        // leaves frames without a partial entry.
                        frameRecord.put("peaks", peakArray);
                        activity.frames.put(frameRecord);
                        break;
                    default:
                        break;
                }
            } catch (final JSONException error) {
                // A JSON or null error discards the record quietly, for example once release has
                // cleared frames.
                error.getMessage();
            } catch (final NullPointerException error) {
                error.getMessage();
            }
        }
    }

    /**
     * Created on the main thread with the default constructor, so it runs there and may touch
     * views. Besides one-shot codes it drives three self-repeating loops: alignment and heatmap
     * every 500 ms and overlay redraws every 66 ms, about 15 per second.
     */
    public static class FrameHandler extends Handler {

        private final static int SHOW_FRAME_MSG = 500;
        private final static int DRAW_OVERLAY_MSG = 4;
        private final static int GENERATE_ALIGNMENT_MSG = 301;
        private final static int SHOW_HEATMAP_MSG = 300;
        private final static int SHOW_MORE_PEAKS_MSG = 502;
        private final static int SHOW_OUTPUT_MSG = 202;
        private final static int INITIALIZED_MSG = 0;
        private final static int ERROR_MSG = 103;
        private final static int GENERATE_PEAKS_MSG = 3;
        public final WeakReference<SimulatorActivity> activityRef;
        /**
         * Ends the simulation; run on error codes and after the output is written.
         */
        public final Runnable finishedCallback;

        public FrameHandler(final SimulatorActivity activity, final Runnable callback) {
            this.activityRef = new WeakReference<>(activity);
            this.finishedCallback = callback;
        }

        @Override
        public void handleMessage(final Message message) {
            final SimulatorActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (message.what) {
                case INITIALIZED_MSG:
                    // Passes the recorded position; Location2 takes altitude, longitude and
                    // latitude in that order.
                    WelbeTia.sessionController.updatePanorama(true,
                            new Location2(activity.altitude, activity.longitude, activity.latitude),
                            null, false);
                    break;
                // Codes 100 to 104 are all handled as a failure that ends the simulation.
                case 100:
                case 101:
                case 102:
                case ERROR_MSG:
                case 104:
                    Toast.makeText(activity, R.string.error_simulation, Toast.LENGTH_LONG).show();
                    if (activity.progressDialog != null) {
                        activity.progressDialog.cancel();
                    }
                    finishedCallback.run();
                    break;
                case GENERATE_ALIGNMENT_MSG:
                    updateAlignmentView(activity);
                    // Re-queued before ready is set, so the loop continues until the button
                    // removes the message.
                    sendEmptyMessageDelayed(GENERATE_ALIGNMENT_MSG, 500);
                    WelbeTia.sessionController.getCurrentPanorama().ready = true;
                    break;
                case SHOW_FRAME_MSG:
                    // The delay is the recorded gap to the previous frame; timestamps 1000 and
                    // 1200 give 200, treated as milliseconds by Thread.sleep. The first frame has
                    // no delay.
                    long frameDelay;
                    if (activity.frameIndex > 0) {
                        final long timestamp1 = getTimestamp(activity.frameMetadata[activity.frameIndex]);
                        final long timestamp2 =
                                getTimestamp(activity.frameMetadata[activity.frameIndex - 1]);
                        frameDelay = timestamp1 - timestamp2;
                    } else {
                        frameDelay = 0;
                    }
                    final int index = activity.frameIndex;

                    // An empty frame is skipped, but the simulation still moves on to the next one.
                    processFrame:
                    try {
                        final JSONObject metadata = activity.frameMetadata[index];
                        // Waits for this frame's read and starts reading the next.
                        final Mat frame = activity.loadFrame(index);
                        if (frame == null || frame.empty()) {
                            if (frame != null) {
                                frame.release();
                            }
                            break processFrame;
                        }
                        // Processing time since the last frame is subtracted: a 200 ms gap with
                        // 150 ms elapsed sleeps 50 ms and sets lastFrameTime to now plus 50. If
                        // more time passed than the gap, there is no sleep. The sleep blocks the
                        // main thread.
                        long timestamp = System.currentTimeMillis();
                        if (activity.frameIndex != 0) {
                            frameDelay -= (timestamp - activity.lastFrameTime);
                        }
                        if (frameDelay > 0) {
                            try {
                                Thread.sleep(frameDelay);
                            } catch (final InterruptedException e) {
                                e.printStackTrace();
                            }
                            timestamp += frameDelay;
                        }
                        activity.lastFrameTime = timestamp;

                        // Flipping both axes rotates the image by 180 degrees, matching the
                        // opposite remap below.
                        if (activity.cameraRotation == 180) {
                            Core.flip(frame, frame, -1);
                        }

                        ((BitmapDrawable) activity.frameView.getDrawable())
                                .getBitmap()
                                .recycle();

                        final Bitmap bitmap = Bitmap.createBitmap(frame.cols(), frame.rows(), Bitmap.Config.RGB_565);
                        // Converting into a separate Mat keeps frame in BGR for matchFrame below.
                        final Mat convertedFrame = new Mat();
                        Imgproc.cvtColor(frame, convertedFrame, Imgproc.COLOR_BGR2RGB);
                        Utils.matToBitmap(convertedFrame, bitmap, true);
                        convertedFrame.release();

                        activity.frameView.setImageBitmap(bitmap);

                        // rotMatrix is a bracketed list of comma-separated numbers; the first and
                        // last characters are cut off, and Float.valueOf ignores the spaces around
                        // each value.
                        final String rotationSequence = metadata.getString("rotMatrix");
                        final String[] elements = rotationSequence.substring(1, rotationSequence.length() - 1)
                                .trim()
                                .split(",");
                        for (int j = 0; j < elements.length; j++) {
                            activity.rawRotation[j] = Float.valueOf(elements[j]);
                        }

                        // Remaps the recorded matrix to the camera's viewing axes, with both axes
                        // negated for a camera rotated by 180.
                        if (activity.cameraRotation != 180) {
                            SensorManager.remapCoordinateSystem(activity.rawRotation,
                                    SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X,
                                    activity.rotationMatrix);
                        } else {
                            SensorManager.remapCoordinateSystem(activity.rawRotation,
                                    SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X,
                                    activity.rotationMatrix);
                        }

                        // getOrientation gives azimuth, pitch and roll in radians; each is wrapped
                        // into [-pi, pi], so 3.5 becomes 3.5 - 6.283 = -2.783.
                        SensorManager.getOrientation(activity.rotationMatrix, activity.orientation);
                        for (int axis = 0; axis < 3; axis++) {
                            while (activity.orientation[axis] > Math.PI) {
                                activity.orientation[axis] = (float) (activity.orientation[axis] - Math.PI * 2);
                            }
                            while (activity.orientation[axis] < -Math.PI) {
                                activity.orientation[axis] = (float) (activity.orientation[axis] + Math.PI * 2);
                            }
                        }

                        final Orientation pose = new Orientation(activity.orientation,
                                activity.rotationMatrix);
                        activity.previewView.setAzimuth(pose.azimuth);
                        activity.previewView.setRoll(pose.roll);
                        try {
                            final PeakSelection
                                    selection;
                            // With useSensor set, peaks are matched from the image and the pose;
                            // otherwise from the pose alone.
                            if (WelbeTia.sessionController.getCurrentPanorama().useSensor) {
                                selection = WelbeTia.sessionController.getCurrentPanorama().matchFrame(frame, pose);
                            } else {
                                selection = WelbeTia.sessionController.getCurrentPanorama().matchOrientation(pose);
                            }
                            activity.previewView.setPeaks(selection.peaks);

                            if (selection.peaks.isEmpty()) {
                                // The message differs when the set is circular; the countdown
                                // timer manages how long the toast stays shown.
                                final int problemCode = (selection.circular) ? R.string.no_peaks_found_circular : R.string.no_peaks_found;
                                final String problemMsg = activity.getString(problemCode);
                                final Toast problemToast = Toast.makeText(WelbeTia.appContext, problemMsg, Toast.LENGTH_SHORT);
                                final CountDownTimer toastTimer = new ToastCountdownTimer(activity, 100, 1000, problemToast);
                                problemToast.show();
                                toastTimer.start();
                            }
                            // Runs on the save thread, after the ALL_PEAKS and PEAKS records
                            // posted earlier, with a copy of the peaks matched in this frame.
                            saveHandler.post(new FrameRecordTask(activity, metadata, new ArrayList<RankedPeak>(selection.peaks),
                                    pose, FrameRecordTask.Mode.PROCESS));

                            // Saving is queued on the save thread behind the frame records, and
                            // only when the last frame gets this far without an exception.
                            if (index == activity.frameCount - 1) {
                                saveHandler.post(new SaveSequenceTask(activity));
                            }
                        } catch (final Exception error) {
                            // A failure while matching skips only this frame's record; the frame
                            // is still released and playback continues.
                            error.printStackTrace();
                        } finally {
                            frame.release();
                        }
                    } catch (final JSONException error) {
                        error.printStackTrace();
                    }
                    // Each frame is its own message, so overlay redraws and other messages run
                    // between frames.
                    activity.frameIndex += 1;
                    if (activity.frameIndex < activity.frameCount) {
                        sendEmptyMessage(SHOW_FRAME_MSG);
                    }
                    break;
                case SHOW_HEATMAP_MSG:
                    showHeatmap(activity);
                    sendEmptyMessageDelayed(SHOW_HEATMAP_MSG, 500);
                    break;
                case GENERATE_PEAKS_MSG:
                    // Peaks are ready, so the loading dialog closes and the result lists are
                    // posted ahead of any frame record.
                    if (activity.progressDialog != null) {
                        activity.progressDialog.cancel();
                    }

                    final ArrayList<RankedPeak> allPeaks = new ArrayList<>();
                    for (final Peak peak : WelbeTia.sessionController.getCurrentPanorama().currentSet.peaks) {
                        allPeaks.add(new RankedPeak(peak, peak.column, peak.displayRow));
                    }

                    // Orders by ascending index, then by ascending distance within equal index;
                    // indexes 2 and 1 put the index-1 peak first.
                    Collections.sort(allPeaks, new Comparator<RankedPeak>() {

                        @Override
                        public int compare(final RankedPeak peak1, final RankedPeak peak2) {
                            if (peak1.index == peak2.index) {
                                if (peak1.distance == peak2.distance) {
                                    return 0;
                                }
                                return (peak1.distance < peak2.distance) ? -1 : 1;
                            }
                            return (peak1.index < peak2.index) ? -1 : 1;
                        }
                    });
                    // Posted before PEAKS and before any frame's PROCESS record, and the save
                    // thread runs them in order.
                    saveHandler.post(new FrameRecordTask(activity, null, allPeaks, null, FrameRecordTask.Mode.ALL_PEAKS));

                    final ArrayList<RankedPeak> peaks = new ArrayList<>();
                    for (final Peak peak : WelbeTia.sessionController.getCurrentPanorama().currentSet
                            .visiblePeaks) {
                        peaks.add(new RankedPeak(peak, peak.column, peak.displayRow));
                    }
                    saveHandler.post(new FrameRecordTask(activity, null, peaks, null, FrameRecordTask.Mode.PEAKS));

                    activity.morePeaksButton.setEnabled(true);
                    activity.alignmentButton.setEnabled(true);
                    activity.peakCountButton.setEnabled(true);

                    // Starts frame playback and the overlay redraw loop.
                    sendEmptyMessage(SHOW_FRAME_MSG);
                    sendEmptyMessage(DRAW_OVERLAY_MSG);

                    // Zero or one group hides the mode controls, two shows the first two views,
                    // three shows all; a larger count leaves them as they are.
                    final int modeCount = WelbeTia.sessionController.getCurrentPanorama().currentSet.groups.size();
                    switch (modeCount) {
                        case 0:
                        case 1:
                            activity.peakCountButton.setVisibility(View.INVISIBLE);
                            activity.modeZeroView.setVisibility(View.INVISIBLE);
                            activity.modeOneView.setVisibility(View.INVISIBLE);
                            activity.modeTwoView.setVisibility(View.INVISIBLE);
                            break;
                        case 2:
                            activity.peakCountButton.setVisibility(View.VISIBLE);
                            activity.modeZeroView.setVisibility(View.VISIBLE);
                            activity.modeOneView.setVisibility(View.VISIBLE);
                            activity.modeTwoView.setVisibility(View.INVISIBLE);
                            break;
                        case 3:
                            activity.peakCountButton.setVisibility(View.VISIBLE);
                            activity.modeZeroView.setVisibility(View.VISIBLE);
                            activity.modeOneView.setVisibility(View.VISIBLE);
                            activity.modeTwoView.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }
                    updateModeButtons(activity);
                    // Runs on the thread pool so it does not wait behind frame reads.
                    new LabeledRenderSaveTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    WelbeTia.unitFormat.formatDistances(WelbeTia.sessionController.getCurrentPanorama().currentSet.peaks);
                    break;
                case SHOW_MORE_PEAKS_MSG:
                    // The overlay is cleared before the group changes, so the previous group's
                    // peaks are not drawn until the next frame sets new ones.
                    activity.previewView.clearPeaks();
                    WelbeTia.sessionController.getCurrentPanorama().advanceGroup();
                    updateModeButtons(activity);
                    break;
                case DRAW_OVERLAY_MSG:
                    activity.previewView.invalidate();
                    // 66 ms gives about 15 redraws per second.
                    sendEmptyMessageDelayed(DRAW_OVERLAY_MSG, 66);
                    break;
                case SHOW_OUTPUT_MSG:
                    Toast.makeText(activity, "Output Generated!", Toast.LENGTH_LONG).show();
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }
                    // The callback resets and finishes first; the views are then hidden and the
                    // loops stopped, and the dialog is shown again with the completion text.
                    finishedCallback.run();
                    activity.frameView.setVisibility(View.GONE);
                    activity.rootLayout.setVisibility(View.GONE);
                    activity.previewView.setVisibility(View.GONE);
                    activity.skylineView.setVisibility(View.GONE);
                    activity.alignmentView.setVisibility(View.GONE);
                    removeMessages(DRAW_OVERLAY_MSG);
                    removeMessages(GENERATE_ALIGNMENT_MSG);
                    removeMessages(SHOW_HEATMAP_MSG);
                    if (activity.progressDialog != null) {
                        final TextView textView =
                                activity.progressDialog.getDelegate().findViewById(R.id.message);
                        if (textView != null) {
                            textView.setText(R.string.simulation_complete_presentation);
                        }
                        activity.progressDialog.show();
                    }
                    break;
                default:
                    super.handleMessage(message);
                    break;
            }
        }
    }

    /**
     * Writes the collected simulation results as JSON next to the sequence and announces the
     * file to the media scanner.
     */
    public static class SaveSequenceTask implements Runnable {

        /**
         * Held weakly so a finished activity is not kept alive by the queued save.
         */
        public final WeakReference<SimulatorActivity> activityRef;

        public SaveSequenceTask(final SimulatorActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            // Runs on the save thread after every record posted before it, so outputJson has its
            // header and frames holds all frame records.
            final SimulatorActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            try {
                final JSONArray allPeakArray = new JSONArray();
                for (final RankedPeak rankedPeak : activity.allPeaks) {
                    final JSONObject peakObject = new JSONObject();
                    peakObject.put("id", String.valueOf(rankedPeak.id));
                    peakObject.put("name", rankedPeak.name);
                    allPeakArray.put(peakObject);
                }
                activity.outputJson.put("allPeaks", allPeakArray);

                final JSONArray peakArray = new JSONArray();
                for (final RankedPeak rankedPeak : activity.peaks) {
                    final JSONObject peakObject = new JSONObject();
                    peakObject.put("id", String.valueOf(rankedPeak.id));
                    peakObject.put("name", rankedPeak.name);
                    peakArray.put(peakObject);
                }
                activity.outputJson.put("peaks", peakArray);
                activity.outputJson.put("frames", activity.frames);
            } catch (final JSONException e) {
                // A JSON error leaves the output partly filled but it is still written.
                e.getMessage();
            }

            // The file goes into the sequence folder as the sequence name plus the current mode,
            // so each mode has its own result file.
            final String filename = activity.sequenceDirectory + File.separator
                    + activity.sequenceName + "_"
                    + WelbeTia.sessionController.getCurrentPanorama().config.mode + ".json";
            final JSONObject object = activity.outputJson;
            final File file = new File(filename);
            try {
                StorageUtils.createFileIfMissing(file);
                // false opens the file without append, so a rerun in the same mode replaces the
                // earlier result.
                final FileOutputStream fos = new FileOutputStream(file, false);
                fos.write(object.toString().getBytes());
                fos.close();
            } catch (final IOException error) {
                error.getMessage();
            }

            // Asks the media scanner to index the new file.
            final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            final Uri uri = Uri.fromFile(file);
            mediaScanIntent.setData(uri);
            activity.sendBroadcast(mediaScanIntent);
            // Uses the static handler because this task holds only the activity; SHOW_OUTPUT_MSG
            // ends the simulation on the main thread.
            frameHandler.sendEmptyMessage(FrameHandler.SHOW_OUTPUT_MSG);
        }
    }

    /**
     * Orders frame metadata by ascending timestamp; Long.compareTo avoids the overflow that
     * subtracting large values could cause.
     */
    public class TimestampComparator implements Comparator<JSONObject> {

        @Override
        public int compare(JSONObject object1, JSONObject object2) {
            final Long timestamp1 = getTimestamp(object1);
            final Long timestamp2 = getTimestamp(object2);
            return timestamp1.compareTo(timestamp2);
        }
    }
}
