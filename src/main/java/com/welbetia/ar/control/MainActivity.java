/*
 * Runs the camera screen that draws peak labels over a live preview, using the location, the
 * orientation sensors and a panorama session kept in shared static state on WelbeTia.
 * setupActivity picks a location: the intent extra first, then the stored last location, and it
 * finishes if neither exists. It then sizes the camera frame to the preview and registers this
 * activity as the sensor, location and session listener; the static MessageHandler turns numeric
 * codes posted by the session controller and by this class into UI steps. Each orientation update,
 * while the state is READY and matching is not paused, matches the current panorama and hands the
 * ranked peaks to the overlay. A photo passes through triggerAutofocus, onShutter, process
 * (storage permission) and then onPictureSaved or onCaptureError, and both of those call
 * restoreControls. onPause stops sensors, location and overlay refresh, and onResume restarts them
 * according to the session and acquisition states.
 */
package com.welbetia.ar.control;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.multidex.MultiDex;

import com.google.android.gms.common.api.Status;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.R;
import com.welbetia.ar.imageGallery.activities.FullScreenImageGalleryActivity;
import com.welbetia.ar.services.MoveAreasService;

import app.camera.CameraPreview;
import app.camera.MetadataWriter;
import app.camera.NamedThreadFactory;
import app.camera.PeakOverlayView;
import app.camera.PictureCapture;
import app.camera.SequenceRecorder;
import app.capture.CaptureSession;
import app.capture.Location2;
import app.capture.Orientation;
import app.capture.PeakSelection;
import app.capture.RankedPeak;
import app.capture.SearchConfig;
import app.location.LocationService;
import app.peaks.DialogDismissClickListener;
import app.peaks.OfflineStorage;
import app.peaks.Preferences;
import app.peaks.PreviewSize;
import app.peaks.Stopwatch;
import app.peaks.TaskType;
import app.ui.AcquisitionStateHolder;
import app.ui.AnimatedStartRunnable;
import app.ui.BackKeyListener;
import app.ui.DismissAndInitListener;
import app.ui.LocationTracker;
import app.ui.OpenLandingClickListener;
import app.ui.OpenSettingsClickListener;
import app.ui.RecordingAnimationListener;
import app.ui.ResultAnimationListener;
import app.ui.SaveLabeledImagesTask;
import app.ui.SensorOrientation;
import app.ui.SessionController;

import app.util.AppUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import mbanje.kurt.fabbutton.FabButton;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class MainActivity extends AppCompatActivity implements SensorOrientation.OrientationCallback,
        SequenceRecorder.RecordingListener,
        CameraPreview.FrameListener,
        PictureCapture.CaptureListener,
        LocationTracker.LocationTrackerListener, CalibrationFragment.CalibrationListener, PictureCapture.PictureProcessor {

    /**
     * Created anew in each setupActivity and also stored as the session controller's uiHandler, so
     * other code posts codes to it. releaseResources removes all its pending messages, which also
     * ends the 300 and 301 refresh loops.
     */
    public static MessageHandler mainHandler;
    /**
     * Kept static across activity instances. setupActivity replaces it from the intent extra, and
     * rebuilds it from WelbeTia.lastLocation only when it or LocationTracker.location is null.
     */
    public static LocationTracker locationPolicy;
    /**
     * Set by the static initializer; false makes setupActivity show a toast and finish.
     */
    public static boolean openCvReady = true;

    /**
     * While true, each matched orientation sends code 4 to repaint the overlay and may show the
     * no-peaks toast. Every path that clears it also removes pending code 4 messages and cancels
     * that toast.
     */
    public boolean scanning = false;

    /**
     * Set in onPause when a recording is cut off. onResume resets the shutter and loading view and
     * then clears it, so resetPreviewState sees true on that path and shows no toast.
     */
    public boolean wasRecording;
    /**
     * Set when the sequence button is pressed while the state is already RECORDING.
     */
    public boolean recordingInterrupted;

    // UI
    public FrameLayout previewFrame;

    /**
     * One toast is reused for sensor warnings, so a new warning cancels the previous one instead
     * of queueing behind it.
     */
    public Toast pendingToast = null;
    /**
     * A System.nanoTime value, not wall time; onOrientation compares it against a one-second gap.
     */
    public long lastToastTime = 0L;

    // Camera
    public CameraPreview cameraPreview;
    public PeakOverlayView peakOverlay;
    public final SequenceRecorder sequenceRecorder = SequenceRecorder.INSTANCE;
    public final PictureCapture captureController = PictureCapture.INSTANCE;
    /**
     * A showing instance of this dialog or of the three below suppresses the no-peaks toast in
     * onOrientation. showMessageView builds this one lazily, and releaseResources sets the field
     * to null.
     */
    public AlertDialog progressDialog;
    public AlertDialog alertDialog;
    public AlertDialog settingsDialog;
    public AlertDialog infoDialog;

    /**
     * Their listeners are attached in onPostCreate; the sequence button starts slideInAnimation on
     * the shutter button.
     */
    public Animation slideInAnimation;
    public Animation slideOutAnimation;

    /**
     * Set by process while the storage permission is pending. onRequestPermissionsResult runs it,
     * and onPictureSaved or onCaptureError clear it; while it is set, onResume returns at once.
     */
    public PictureCapture.PictureSaveTask pendingSaveTask;

    public AcquisitionStateHolder.AcquisitionState acquisitionState;

    public View loadingView;
    public FabButton fabButton;
    public TextView statusText;
    public ProgressBar progressBar;
    public Button sensorButton, magicCompassButton, compassButton, shutterButton, alignmentButton, exportButton, skylineButton,
            secondaryButton, moreButton, detailButton, optionButtonOne, optionButtonTwo, optionButtonThree;

    public ImageView skylineView, alignmentView;

    // settings dialog
    public Dialog configDialog;

    static {
        // Both native libraries load when the class initializes. A missing library is only
        // recorded, so the activity still starts. An OpenCV init failure only sets openCvReady to
        // false, and setupActivity turns that into a toast and finish.
        try {
            System.loadLibrary("welbetia_dnn");
            System.loadLibrary("welbetia_render");
        } catch (UnsatisfiedLinkError e) {
            FirebaseCrashlytics.getInstance().recordException(new Exception(e));
        }
        // initDebug returns false when OpenCV cannot be initialized from the app's packaged
        // libraries.
        if (!OpenCVLoader.initDebug()) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("OpenCV not properly initialized"));
            openCvReady = false;
        } else {
            openCvReady = true;
        }
    }

    public MainActivity() {
        new Stopwatch("SRPS");
        new Stopwatch("FPS");
        new Stopwatch("DPS");
    }

    @Override
    public void attachBaseContext(Context base) {
        // ViewPump wraps the base context before the activity is attached, so inflated views pass
        // through its interceptors. MultiDex.install runs after super, once the base context is
        // set.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
        MultiDex.install(this);
    }

    /* Lifecycle */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume calls setupActivity again when the session is NULL and no camera is open.
        setupActivity();
    }

    /**
     * There are two exits that call finish before the UI is built: no location anywhere, or OpenCV
     * not ready. On the normal path the location tracker and service get their callbacks before
     * the layout is inflated, and the handler is created just before the session controller and
     * the sensor provider are pointed at this instance.
     */
    private void setupActivity() {
        // The extra, when present, replaces any tracker left over from an earlier instance.
        if (getIntent().hasExtra("welbetia.com.ar.LOCATION")) {
            locationPolicy = (LocationTracker) getIntent().getSerializableExtra("welbetia.com.ar.LOCATION");

            FirebaseCrashlytics.getInstance().log("getIntent().hasExtra(LOCATION");
        }
        // Example: with no extra and no tracker location, WelbeTia.lastLocation decides.
        // releaseResources sets it to null, so unless something sets it again the activity shows
        // no_location and finishes.
        if (locationPolicy == null || LocationTracker.location == null) {
            FirebaseCrashlytics.getInstance().log("locationPolicy == null || UpdateBetterLocationPolicy.currentLocation == null");
            if (WelbeTia.lastLocation != null) {
                FirebaseCrashlytics.getInstance().log("WelbeTia.location != null");
                locationPolicy = new LocationTracker(WelbeTia.lastLocation);
            } else {
                FirebaseCrashlytics.getInstance().log("WelbeTia.location == null");
                Toast.makeText(getApplicationContext(), R.string.no_location, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        if (!openCvReady) {
            Toast.makeText(getApplicationContext(), R.string.open_cv_error, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Keeps the screen from turning off while this window is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            locationPolicy.setListener(this);

            FirebaseCrashlytics.getInstance().log("locationPolicy.setLocationHolderListener(this);");

            // The location service reports to the tracker, and the tracker's listener is this
            // activity.
            LocationService.getInstance().callback = locationPolicy;
            LocationService.getInstance().buildRequest();
            FirebaseCrashlytics.getInstance().log("locationPolicy.init();");

            Display display = getWindowManager().getDefaultDisplay();
            // overlayView holds the display size in the screen's current orientation; the block
            // below swaps it to landscape in place.
            WelbeTia.overlayView = PreviewSize.fromDisplay(display);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            WelbeTia.screenDiagonalInches = PreviewSize.screenDiagonalInches(display);

            setContentView(R.layout.activity_main);

            previewFrame = findViewById(R.id.preview_frame);
            // Stays invisible until handler code 3 reveals it 500 ms after the loading fab
            // completes.
            previewFrame.setVisibility(View.INVISIBLE);

            fabButton = findViewById(R.id.fab_loading);
            // The fab spins with the search icon until code 3 calls onProgressCompleted.
            fabButton.setIcon(R.drawable.ic_search_white_24dp, R.drawable.ic_done_white_24dp);
            fabButton.showProgress(true);
            // Debug mode shows the settings and shutter controls; the config dialog toggles them
            // again when debug mode changes.
            if (WelbeTia.debugMode) {
                findViewById(R.id.button_settings).setVisibility(View.VISIBLE);
                findViewById(R.id.capture_control).setVisibility(View.VISIBLE);
            }

            loadingView = findViewById(R.id.loading_view);
            statusText = findViewById(R.id.loading_text);
            progressBar = findViewById(R.id.loading_progress);
            shutterButton = findViewById(R.id.capture_control);
            sensorButton = findViewById(R.id.button_sensor_mode);
            moreButton = findViewById(R.id.button_more_peaks);
            detailButton = findViewById(R.id.button_detail);
            optionButtonOne = findViewById(R.id.option_button_one);
            optionButtonTwo = findViewById(R.id.option_button_two);
            optionButtonThree = findViewById(R.id.option_button_three);

            compassButton = findViewById(R.id.button_compass);
            magicCompassButton = findViewById(R.id.button_magic_compass);
            // Mode code 0 shows the magic compass button and hides the plain one; the config
            // dialog reapplies the same rule when the mode changes.
            if (WelbeTia.searchModeCode == 0) {
                magicCompassButton.setVisibility(View.VISIBLE);
                compassButton.setVisibility(View.INVISIBLE);
            } else {
                compassButton.setVisibility(View.VISIBLE);
                magicCompassButton.setVisibility(View.INVISIBLE);
            }
            // These stay hidden until code 3 sets their visibility from the number of peak groups
            // via setModeButtonStates.
            moreButton.setVisibility(View.INVISIBLE);
            optionButtonOne.setVisibility(View.INVISIBLE);
            optionButtonTwo.setVisibility(View.INVISIBLE);
            optionButtonThree.setVisibility(View.INVISIBLE);
            secondaryButton = findViewById(R.id.more_options_btn);
            skylineButton = findViewById(R.id.skyline_btn);
            alignmentView = findViewById(R.id.alignment_view);

            skylineView = findViewById(R.id.skyline_view);
            // A 1x1 placeholder bitmap, so updateSkylineImage always finds a BitmapDrawable to
            // recycle before it sets its own bitmap.
            skylineView.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

            exportButton = findViewById(R.id.export_btn);

            alignmentButton = findViewById(R.id.alignment_btn);
            FrameLayout cameraFrame = findViewById(R.id.camera_frame);

            // Each new handler replaces the static one. Its weak reference lets a finished
            // activity be collected while messages are still queued.
            mainHandler = new MessageHandler(this);

            WelbeTia.sessionController.uiHandler = mainHandler;
            SensorOrientation sensorProvider = WelbeTia.sensorProvider;
            // The provider is shared through WelbeTia; pointing its callback at this instance
            // routes orientation updates to onOrientation.
            sensorProvider.callback = this;
            sensorProvider.attach(this);

            FirebaseCrashlytics.getInstance().log("before locationPolicy.resume();");
            locationPolicy.refresh();
            FirebaseCrashlytics.getInstance().log("after locationPolicy.resume();");
            peakOverlay = new PeakOverlayView(this, true);
            cameraPreview = new CameraPreview(this);

            try {
                // overlaySize is the same object as WelbeTia.overlayView, so the swap changes the
                // shared value. Example: a 1080x2340 portrait display becomes width 2340, height
                // 1080. Any exception while configuring goes to onCameraFailed, which releases
                // resources and finishes.
                PreviewSize overlaySize = WelbeTia.overlayView;
                // the preview size is always given in landscape
                if (overlaySize.height > overlaySize.width) {
                    int width = overlaySize.width;
                    overlaySize.width = overlaySize.height;
                    overlaySize.height = width;
                }
                cameraPreview.configurePreviewSize(overlaySize);
            } catch (Exception e) {
                onCameraFailed();
            }

            // A missing camera view size or a missing frame is treated as a camera failure.
            if (WelbeTia.cameraView != null && cameraFrame != null) {
                // now that the preview size is known, set the surface frame accordingly
                PreviewSize mapSize = PreviewSize.fitPreview(WelbeTia.overlayView, WelbeTia.cameraView);
                WelbeTia.mapView = mapSize;
                FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) cameraFrame.getLayoutParams();
                frameParams.width = mapSize.width;
                frameParams.height = mapSize.height;
                frameParams.gravity = Gravity.CENTER;
                cameraFrame.setLayoutParams(frameParams);
                // The skyline and alignment views get the same layout parameters, so they cover
                // exactly the camera frame.
                skylineView.setLayoutParams(frameParams);
                alignmentView.setLayoutParams(frameParams);
                cameraFrame.addView(cameraPreview);
                // The overlay is added above the preview but stays hidden until showPreviewReady.
                peakOverlay.setVisibility(View.GONE);
                cameraFrame.addView(peakOverlay);
                // Each ratio is the drawn size over the camera preview size on one axis. Example:
                // mapSize 1920x1080 over a 1280x720 camera view gives 1.5 both ways; onShutter
                // copies both ratios to PictureCapture.
                float horizontalPreviewScale = mapSize.width / (float) WelbeTia.cameraView.width;
                peakOverlay.setDrawerPreviewHorizontalRatio(horizontalPreviewScale);
                float verticalPreviewScale = mapSize.height / (float) WelbeTia.cameraView.height;
                peakOverlay.setDrawerPreviewVerticalRatio(verticalPreviewScale);

            } else {
                onCameraFailed();
            }

            // Built once and reused, so each opening shows the controls as they were last left.
            // onOrientation and both compass handlers read it.
            configDialog = createConfigDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Toggles the alignment overlay. Turning it on marks the panorama ready and starts code 301,
     * which redraws the view and re-posts itself every 500 ms until removeMessages(301) runs here
     * or in setControlsEnabled. A current panorama must exist, because ready is set on it
     * directly.
     */
    public void onAlignmentButtonClicked(View view) {
        if (alignmentView.getVisibility() == View.GONE) {
            alignmentButton.setActivated(true);
            alignmentView.setVisibility(View.VISIBLE);
            WelbeTia.sessionController.getCurrentPanorama().ready = true;
            mainHandler.sendEmptyMessage(301);
            Toast.makeText(this, R.string.alignment_view_toast, Toast.LENGTH_SHORT).show();
        } else {
            alignmentButton.setActivated(false);
            alignmentView.setVisibility(View.GONE);
            mainHandler.removeMessages(301);
        }
    }

    /**
     * Skips the dismiss when the dialog was never built, is already hidden, or the activity is
     * finishing.
     */
    public final void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing() && !this.isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The progress dialog is created on first use, non-cancelable, with back key presses handed to
     * BackKeyListener. Branches are picked by TaskType ordinal, so reordering that enum changes
     * which text appears. The first three branches use the inline loading view; the others fill in
     * the dialog's views.
     */
    public final void showMessageView(TaskType taskType, String sensorName) {
        FirebaseCrashlytics.getInstance().log("setMessageView " + taskType.toString());

        if (progressDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_SearchDialog);
            builder.setView(R.layout.dialog_progress);
            builder.setCancelable(false);
            builder.setOnKeyListener(new BackKeyListener(this));
            progressDialog = builder.create();
        }
        switch (taskType.ordinal()) {
            case 0:
                loadingView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                if (statusText != null) {
                    statusText.setText(R.string.downloading_module);
                }
                break;
            // sensorName is joined with the processing text, so onFrameProgress's "42" shows as
            // "42 " followed by that text, and a null argument shows as "null". The progress bar
            // keeps whatever visibility it had.
            case 1:
                loadingView.setVisibility(View.VISIBLE);
                if (statusText != null) {
                    statusText.setText(sensorName + " " + getString(R.string.processing_module));
                }
                break;
            case 2:
                loadingView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                if (statusText != null) {
                    statusText.setText(R.string.saving_frames_status);
                }
                break;
            case 3: {
                // The dialog's views are looked up after its texts are set. Each lookup is
                // null-checked, since the views may not exist yet.
                AppUtils.setDialogTexts(this, progressDialog, R.string.save_capture_title, R.string.save_capture_message);
                FabButton progressFab = progressDialog.findViewById(R.id.fab_progress);
                if (progressFab != null) {
                    progressFab.setIcon(R.drawable.ic_cloud_download_white_24dp, R.drawable.ic_done_white_24dp);
                    progressFab.showProgress(true);
                }
                TextView fabContent = progressDialog.findViewById(R.id.content);
                if (fabContent != null) {
                    fabContent.setVisibility(View.GONE);
                }
                break;
            }
            case 4:
            case 5:
                // Both ordinals update the dialog only while the preview frame is visible, which
                // code 3 makes it.
                if (previewFrame.getVisibility() == View.VISIBLE) {
                    AppUtils.setDialogTexts(this, progressDialog, R.string.capture_image, R.string.processing_image);
                    FabButton progressFab1 = progressDialog.findViewById(R.id.fab_progress);
                    if (progressFab1 != null) {
                        progressFab1.setIcon(R.drawable.ic_search_white_24dp, R.drawable.ic_done_white_24dp);
                        progressFab1.showProgress(true);
                    }
                    TextView fabContent1 = progressDialog.findViewById(R.id.content);
                    if (fabContent1 != null) {
                        fabContent1.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called from onResume after an interrupted recording and from code 202. The toast appears
     * only when wasRecording is false, so the onResume path, which clears the flag afterwards,
     * shows none.
     */
    public void resetPreviewState() {
        loadingView.setVisibility(View.INVISIBLE);
        shutterButton.setEnabled(true);
        if (!wasRecording) {
            Toast.makeText(this, R.string.no_sequence_recording_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the search settings dialog from the current WelbeTia values. OK writes them back and
     * reloads the session in the chosen mode; Cancel changes no WelbeTia value.
     */
    public final Dialog createConfigDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_settings);

        final SeekBar rangeSlider = dialog.findViewById(R.id.range_slider);
        final TextView rangeDisplay = dialog.findViewById(R.id.range_display);
        rangeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each slider step is half a unit: progress 7 shows "3.5".
                rangeDisplay.setText(String.valueOf(progress * 0.5f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        final SeekBar maxPeaksSlider = dialog.findViewById(R.id.max_peaks_slider);
        final TextView maxPeaksDisplay = dialog.findViewById(R.id.max_peaks_display);
        maxPeaksSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                maxPeaksDisplay.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        final RadioGroup maxRetriesSelection = dialog.findViewById(R.id.max_retries_selector);
        RadioButton currentRetriesSelection = dialog.findViewById(AppUtils.getModeRadioId(WelbeTia.searchModeCode));
        if (currentRetriesSelection != null) {
            currentRetriesSelection.setChecked(true);
        }
        final RadioGroup debugSelection = dialog.findViewById(R.id.debug_mode_selector);
        (WelbeTia.debugMode ? (RadioButton) dialog.findViewById(R.id.debug_mode_on)
                : (RadioButton) dialog.findViewById(R.id.debug_mode_off)).setChecked(true);

        final RadioGroup locator = dialog.findViewById(R.id.step_locator_selector);
        // rangeStep 10 selects the 90s button and any other value selects the default one; OK
        // writes back 10 or 5.
        if (WelbeTia.rangeStep == 10) {
            RadioButton locatorSept = dialog.findViewById(R.id.step_locator_90s);
            locatorSept.setChecked(true);
        } else {
            RadioButton locator6 = dialog.findViewById(R.id.step_locator);
            locator6.setChecked(true);
        }

        // initialize slider positions
        rangeSlider.setProgress((int) (WelbeTia.viewRange / 0.5f));
        // setProgress may fire onProgressChanged and put a rounded value in the label, so the
        // label is set again here. Example: viewRange 3.2 gives progress 6 and label "3.0", then
        // this line restores "3.2", which OK reads back unchanged unless the slider moves.
        rangeDisplay.setText(String.valueOf(WelbeTia.viewRange));

        // The max-peaks progress equals the count itself, with no scaling.
        maxPeaksSlider.setProgress(WelbeTia.maxVisiblePeaks);
        maxPeaksDisplay.setText(String.valueOf(WelbeTia.maxVisiblePeaks));

        Button moreOptionsCancel = dialog.findViewById(R.id.more_options_cancel_btn);
        moreOptionsCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        Button moreOptionsOk = dialog.findViewById(R.id.more_options_ok_btn);
        moreOptionsOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every value is read back from the controls. The range and peak count are parsed
                // from the label text, so those labels must hold plain numbers.
                int viewId = maxRetriesSelection.getCheckedRadioButtonId();
                WelbeTia.searchModeCode = AppUtils.getModeCode(viewId);
                WelbeTia.viewRange = Float.parseFloat((String) rangeDisplay.getText());
                WelbeTia.maxVisiblePeaks = Integer.parseInt((String) maxPeaksDisplay.getText());
                WelbeTia.debugMode = debugSelection.getCheckedRadioButtonId() == R.id.debug_mode_on;

                // The 90s button maps to 10, anything else to 5.
                WelbeTia.rangeStep = locator.getCheckedRadioButtonId() == R.id.step_locator_90s ? 10 : 5;
                dialog.dismiss();
                // applyCompassMode resets the session and loads it once in the chosen mode
                SearchConfig.Mode mode = AppUtils.toOrientationMode(WelbeTia.searchModeCode);
                applyCompassMode(mode);
                if (WelbeTia.debugMode) {
                    findViewById(R.id.button_settings).setVisibility(View.VISIBLE);
                    findViewById(R.id.capture_control).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.button_settings).setVisibility(View.INVISIBLE);
                    findViewById(R.id.capture_control).setVisibility(View.INVISIBLE);
                }
                // This visibility rule matches the one in setup: search mode 0 (SENSOR) shows the
                // magic compass button.
                if (WelbeTia.searchModeCode == 0) {
                    magicCompassButton.setVisibility(View.VISIBLE);
                    compassButton.setVisibility(View.INVISIBLE);
                } else {
                    compassButton.setVisibility(View.VISIBLE);
                    magicCompassButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        return dialog;
    }

    /**
     * Stops frame callbacks and overlay repaints and cancels the warning toast; startScanning
     * turns callbacks and repaints back on.
     */
    public void stopScanning() {
        clearPreviewCallback();
        scanning = false;
        mainHandler.removeMessages(4);
        if (pendingToast != null) {
            pendingToast.cancel();
        }
    }

    public void startScanning() {
        cameraPreview.enablePreviewCallback();
        scanning = true;
        mainHandler.sendEmptyMessage(4);
    }

    /**
     * Tears down everything tied to this activity: sensors, the location service, frame callbacks,
     * every pending handler message and delayed runnable, and the session's link to the handler,
     * after which the session is reset. WelbeTia.lastLocation is cleared, so the next
     * setupActivity needs a location from the intent or the tracker. An interrupted reset is
     * ignored.
     */
    public final void releaseResources() {
        progressDialog = null;
        SensorOrientation sensorProvider = WelbeTia.sensorProvider;
        sensorProvider.sensorManager.unregisterListener(sensorProvider);
        LocationService.getInstance().shutdown();
        clearPreviewCallback();
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        SessionController sessionController = WelbeTia.sessionController;
        sessionController.uiHandler = null;

        try {
            sessionController.reset();
        } catch (InterruptedException e) {
            e.getMessage();
        }
        WelbeTia.lastLocation = null;
    }

    /**
     * Null-safe at both steps, so it can run before the preview or its camera exist.
     */
    public final void clearPreviewCallback() {
        if (cameraPreview != null) {
            Camera camera = cameraPreview.camera;
            if (camera != null) {
                camera.setPreviewCallback(null);
            }
        }
    }

    /**
     * Empties the overlay's peak list, then hidePreview hides the overlay, stops repaints and
     * disables the controls.
     */
    public final void clearPeaks() {
        peakOverlay.getPeaks().clear();
        hidePreview();
    }

    @Override
    public void onStatusError(Status status) {
        try {
            status.startResolutionForResult(this, 1);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order: stop frame callbacks, clear the overlay and disable the controls, reset the session,
     * then load the panorama in the chosen mode.
     */
    public final void applyCompassMode(SearchConfig.Mode mode) {
        clearPreviewCallback();
        clearPeaks();
        try {
            WelbeTia.sessionController.reset();
        } catch (InterruptedException e) {
            // the panorama is loaded again below
        }
        WelbeTia.sessionController.loadPanorama(mode, false, false);
    }

    /* Permission handling */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes other than OK and CANCELED leave settingsCheckPending unchanged.
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        LocationService locationService = LocationService.getInstance();
                        locationService.requestUpdates(locationService.intervalMs);
                        LocationService.getInstance().settingsCheckPending = false;
                        break;
                    }
                    case Activity.RESULT_CANCELED:
                        LocationService.getInstance().settingsCheckPending = false;
                        finish();
                        Toast.makeText(MainActivity.this, R.string.location_denied, Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            int result = grantResults[i];
            if (result != PackageManager.PERMISSION_GRANTED) {
                // if the permission that was going to be saved to disk is denied
                if (2 == requestCode && pendingSaveTask != null) {
                    pendingSaveTask.execute(new Boolean[]{false});
                }
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.permission_settings_title));
                    builder.setMessage(getString(R.string.permission_settings_message));
                    builder.setPositiveButton(getString(R.string.open_app_settings), new OpenSettingsClickListener(this));
                    builder.create().show();
                } else {
                    Toast.makeText(this, R.string.persistence_warning, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
        // permission granted, either for image or for video capture
        switch (requestCode) {
            case 2:
                if (pendingSaveTask != null) {
                    pendingSaveTask.execute(new Boolean[]{true});
                }
                break;
            case 1:
                this.onSequenceButtonClicked(null);
                break;
        }
    }

    /* Callbacks */
    @Override
    public void onOrientation(Orientation currentOrientation) {
        // Azimuth and roll reach the overlay on every update, even while matching is paused.
        peakOverlay.setAzimuth(currentOrientation.azimuth);
        peakOverlay.setRoll(currentOrientation.roll);
        final AcquisitionStateHolder.AcquisitionState appState = WelbeTia.acquisitionStateHolder.state;

        // matchingPaused is set true in onPause and false in onResume and restoreControls, so
        // matching runs only while the activity is in the foreground and the state is READY.
        if (!WelbeTia.matchingPaused && appState == AcquisitionStateHolder.AcquisitionState.READY) {
            // The default is an empty, non-circular selection, so with no panorama, no current set
            // or an exception, the overlay is given an empty list.
            PeakSelection selection = new PeakSelection(new ArrayList<RankedPeak>(), false);
            String exMsg = "";
            try {
                CaptureSession cv = WelbeTia.sessionController.getCurrentPanorama();
                if (cv != null && cv.currentSet != null) {
                    exMsg = "(cv != null && cv.getPanorama() != null)";
                    selection = cv.matchOrientation(currentOrientation);
                }
            } catch (Exception e) {
                e.getMessage();
                FirebaseCrashlytics.getInstance().log(exMsg);
                FirebaseCrashlytics.getInstance().log("on onFramePreview");
                FirebaseCrashlytics.getInstance().recordException(e);
                Handler uiHandler = WelbeTia.sessionController.uiHandler;
                if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(5);
                }
            }

            final List<RankedPeak> peaks = selection.peaks;
            peakOverlay.setPeaks(peaks);

            // report progress if we did processing
            if (scanning) {
                mainHandler.sendEmptyMessage(4);

                // display a toast indicating the sensor's accuracy if we could not find any peaks
                if (peaks.isEmpty() && !configDialog.isShowing() && System.nanoTime() - lastToastTime >= 1000000000L) {
                    lastToastTime = System.nanoTime();
                    String text = selection.circular
                            ? this.getString(R.string.low_sensor_accuracy_warning)
                            : this.getString(R.string.fewPeaksContent);
                    if (pendingToast != null) {
                        pendingToast.cancel();
                    }
                    pendingToast = Toast.makeText(WelbeTia.appContext, text, Toast.LENGTH_SHORT);
                    // the toast is only shown while no dialog is open
                    if (settingsDialog != null && settingsDialog.isShowing()) {
                    } else if (progressDialog != null && progressDialog.isShowing()) {
                    } else if (alertDialog != null && alertDialog.isShowing()) {
                    } else if (infoDialog != null && infoDialog.isShowing()) {
                    } else {
                        pendingToast.show();
                    }
                }
                // if we have peaks, cancel any inaccurate sensor warnings
                if (!peaks.isEmpty() && pendingToast != null) {
                    pendingToast.cancel();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // a save task is waiting for the storage permission
        if (pendingSaveTask != null) {
            return;
        }
        clearPeaks();
        WelbeTia.sensorProvider.start();
        shutterButton.setEnabled(false);
        sensorButton.setEnabled(false);
        moreButton.setEnabled(false);
        detailButton.setEnabled(false);
        compassButton.setEnabled(false);
        magicCompassButton.setEnabled(false);
        optionButtonOne.setEnabled(false);
        optionButtonTwo.setEnabled(false);
        optionButtonThree.setEnabled(false);
        // listen to location updates
        locationPolicy.setListener(this);
        // do not reset if the picture is being saved
        if (!WelbeTia.acquisitionStateHolder.state.equals(AcquisitionStateHolder.AcquisitionState.SAVING)) {
            SessionController.UpdateState sessionStatus = WelbeTia.sessionController.state;
            final String moduleState = "Module state: " + sessionStatus;
            final String appState = "App state: " + WelbeTia.acquisitionStateHolder.state;

            // Any state other than NULL, INITIALIZED, DOWNLOADING and UPDATING counts as ready:
            // sensors are unregistered and started again, location is refreshed, scanning and
            // frame callbacks resume and the controls are enabled.
            if (!sessionStatus.equals(SessionController.UpdateState.NULL)
                    && !sessionStatus.equals(SessionController.UpdateState.INITIALIZED)) {
                if (!sessionStatus.equals(SessionController.UpdateState.DOWNLOADING)
                        && !sessionStatus.equals(SessionController.UpdateState.UPDATING)) {
                    // returning to the activity with a ready module
                    SensorOrientation sensorProvider = WelbeTia.sensorProvider;
                    sensorProvider.sensorManager.unregisterListener(sensorProvider);
                    sensorProvider.start();
                    locationPolicy.refresh();
                    scanning = true;
                    mainHandler.sendEmptyMessage(4);
                    cameraPreview.enablePreviewCallback();
                    shutterButton.setEnabled(true);
                    setControlsEnabled(true);
                } else {
                    // While downloading or updating, connectivity ordinal 0 shows the DOWNLOAD
                    // view and 1 the RENDER view; any other ordinal shows neither.
                    int ordinal = WelbeTia.sessionController.getConnectivityMode().ordinal();
                    if (ordinal == 0) {
                        showMessageView(TaskType.DOWNLOAD, null);
                    } else if (ordinal == 1) {
                        showMessageView(TaskType.RENDER, null);
                    }
                    shutterButton.setEnabled(true);
                }
            } else {
                // NULL or INITIALIZED marks acquisition unavailable. INITIALIZED wakes location,
                // and NULL with no open camera runs the whole setup again.
                WelbeTia.acquisitionStateHolder.setState(AcquisitionStateHolder.AcquisitionState.UNAVAILABLE);
                // if the module has just been initialized, wake up location services
                if (sessionStatus.equals(SessionController.UpdateState.INITIALIZED)) {
                    locationPolicy.refresh();
                } else if (cameraPreview.getCamera() == null) {
                    setupActivity();
                }
            }
        }
        if (wasRecording) {
            resetPreviewState();
            shutterButton.setBackground(ContextCompat.getDrawable(this, R.drawable.fab_background));
            wasRecording = false;
        }
        WelbeTia.matchingPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the frame executor during a recording ends the capture and returns the state to
        // READY. wasRecording lets onResume reset the shutter and the loading view.
        if (WelbeTia.acquisitionStateHolder.state == AcquisitionStateHolder.AcquisitionState.RECORDING) {
            ScheduledThreadPoolExecutor executor = cameraPreview.executor;
            if (executor != null) {
                executor.shutdownNow();
            }
            WelbeTia.acquisitionStateHolder.setState(AcquisitionStateHolder.AcquisitionState.READY);
            wasRecording = true;
        }
        SensorOrientation sensorProvider = WelbeTia.sensorProvider;
        sensorProvider.sensorManager.unregisterListener(sensorProvider);
        LocationService.getInstance().stopListening();
        WelbeTia.matchingPaused = true;
        scanning = false;
        mainHandler.removeMessages(4);
        if (pendingToast != null) {
            pendingToast.cancel();
        }
        // Turning WAITING back into INITIALIZED makes onResume take its INITIALIZED branch and
        // refresh the location.
        if (WelbeTia.sessionController.state.equals(SessionController.UpdateState.WAITING)) {
            WelbeTia.sessionController.state = SessionController.UpdateState.INITIALIZED;
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate and uses the camera built by setupActivity. PictureCapture's
        // listener and processor are static and point at this instance; triggerAutofocus reports
        // failures through that listener.
        super.onPostCreate(savedInstanceState);

        sequenceRecorder.listener = this;
        Camera camera = cameraPreview.getCamera();
        PictureCapture.listener = this;
        PictureCapture.processor = this;
        camera.setErrorCallback(captureController);
        captureController.choosePictureSize(camera);
        ResultAnimationListener onStartAnimation = new ResultAnimationListener(this);
        RecordingAnimationListener onEndAnimation = new RecordingAnimationListener(this);
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_meters);
        slideInAnimation.setAnimationListener(onStartAnimation);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_meters);
        slideOutAnimation.setAnimationListener(onEndAnimation);
    }

    /* Event handlers */
    public void onSequenceButtonClicked(View v) {
        final Runnable startActionRunnable = new Runnable() {
            @Override
            public void run() {
                if (WelbeTia.acquisitionStateHolder.state == AcquisitionStateHolder.AcquisitionState.RECORDING) {
                    recordingInterrupted = true;
                }
                MainActivity activity = MainActivity.this;
                activity.shutterButton.startAnimation(activity.slideInAnimation);
            }
        };

        // check file permission
        int savePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission, the request uses code 1, and a grant calls this method again.
        // From API 33 the app's own folder needs no permission, as for photos in process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || savePermission == PackageManager.PERMISSION_GRANTED) {
            startActionRunnable.run();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onRecordingStarted() {
        // runOnUiThread runs the runnable at once on the UI thread, or posts it there from any
        // other thread.
        runOnUiThread(new AnimatedStartRunnable(this));
    }

    @Override
    public void onRecordingStopped() {
        // Hides the overlay and disables the controls, then makes sure the preview's executor can
        // take work: it is rebuilt when missing, shut down (onPause calls shutdownNow on it) or
        // terminated. The pool size is one more than the core count, 9 threads on 8 cores. The
        // frame count restarts and the preview becomes its own frame callback again.
        hidePreview();
        CameraPreview cp = this.cameraPreview;
        if (cp.camera != null) {
            ScheduledThreadPoolExecutor executor = cp.executor;
            if (executor == null || executor.isShutdown() || cp.executor.isTerminated()) {
                int poolSize = Runtime.getRuntime().availableProcessors() + 1;
                if (cp.threadFactory == null) {
                    cp.threadFactory = new NamedThreadFactory(cp);
                }
                cp.executor = new ScheduledThreadPoolExecutor(poolSize, cp.threadFactory);
            }
            cp.frameCount = 0;
            cp.camera.setPreviewCallback(cp);
        }

        showMessageView(TaskType.RECORD_START, null);
    }

    @Override
    public void onFrameProgress(final int progress) {
        // Progress reaches showMessageView through relayMessageView on the UI thread; 42 becomes
        // the text "42".
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.relayMessageView(MainActivity.this, TaskType.RECORD_PROGRESS, Integer.toString(progress));
            }
        });
    }

    @Override
    public void onRotationChanged() {
        // Turns the display rotation into degrees, with unknown values counting as 0, and
        // subtracts it from the camera sensor's orientation. The +360 keeps Java's % from going
        // negative: sensor 90 with ROTATION_270 gives (90-270+360)%360 = 180, and with ROTATION_0
        // gives 90. The same angle sets the display orientation and the JPEG rotation parameter.
        CameraPreview preview = cameraPreview;
        int rotation = WelbeTia.sensorProvider.lastRotation;
        int degrees = 0;
        if (rotation == Surface.ROTATION_90) {
            degrees = 90;
        } else if (rotation == Surface.ROTATION_180) {
            degrees = 180;
        } else if (rotation == Surface.ROTATION_270) {
            degrees = 270;
        }
        Camera camera = preview.camera;
        if (camera != null) {
            int orientation = (preview.cameraInfo.orientation - degrees + 360) % 360;
            try {
                camera.setDisplayOrientation(orientation);
                preview.cameraParameters.setRotation(orientation);
                preview.camera.setParameters(preview.cameraParameters);
                // orientation is only updated when both camera calls succeed. On failure
                // the parameters are logged and the old orientation stays.
                preview.orientation = orientation;
            } catch (RuntimeException e) {
                preview.crashlytics.log(preview.cameraParameters.flatten());
                preview.crashlytics.log("camera.setDisplayOrientation(" + orientation + ") cameraParams.setRotation(" + orientation + ")");
                preview.crashlytics.log("surfaceRotated");
                preview.crashlytics.recordException(e);
            }
        }
    }

    @Override
    public void onFrameEncoded(byte[] data, SensorOrientation.OrientationSnapshot snapshot) {
        // Each encoded frame goes straight to the recorder together with its orientation snapshot.
        sequenceRecorder.saveFrame(data, snapshot);
    }

    @Override
    public void process(PictureCapture.PictureSaveTask task) {
        // The task is stored before any check so the permission callback for code 2 can find it.
        // From API 33 it runs at once. Below that, without the permission, the request pauses this
        // activity, and onResume returns early until the callback runs the task.
        pendingSaveTask = task;
        // check first if we have permission to save to external storage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            task.execute(new Boolean[]{true});
            pendingSaveTask = null;
        } else {
            int savePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (savePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            } else {
                pendingSaveTask.execute(new Boolean[]{true});
                pendingSaveTask = null;
            }
        }
    }

    @Override
    public void onPictureSaved(String picturePath, PictureCapture capture) {
        // restoreControls(false) leaves sensors and location off, as onShutter left them; starting
        // the gallery pauses this activity, and onResume's ready branch restarts them. Before API
        // 29 the file path is inserted into MediaStore as a JPEG entry.
        pendingSaveTask = null;
        restoreControls(false);
        WelbeTia.analytics.logEvent("take_picture_success", new Bundle());
        if (progressDialog != null) {
            FabButton progressFab = progressDialog.findViewById(R.id.fab_progress);
            if (progressFab != null) {
                progressFab.onProgressCompleted();
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, picturePath);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        Intent intent = new Intent(this, FullScreenImageGalleryActivity.class);
        intent.putExtra("fromUploadImage", true);

        startActivity(intent);
    }

    @Override
    public void onCaptureError(PictureCapture.CaptureListener.CaptureError error) {
        // Branches go by enum ordinal, so the enum order fixes each message. The first two keep
        // sensors and location off, and the last two restart them through restoreControls(true).
        // The error name is always logged, even for ordinals without a message. Example:
        // NO_SPACE_ERROR on API 30 without storage permission is logged but shows no toast.
        String errorMsg = null;
        pendingSaveTask = null;
        switch (error.ordinal()) {
            case 0:
                restoreControls(false);
                errorMsg = this.getString(R.string.autofocus_error);
                break;
            case 1:
                restoreControls(false);
                errorMsg = this.getString(R.string.camera_error);
                break;
            case 2:
                restoreControls(true);
                errorMsg = this.getString(R.string.no_space_error);
                break;
            case 3:
                restoreControls(true);
                errorMsg = this.getString(R.string.image_processing_error);
                break;
            default:
                break;
        }
        final Bundle params = new Bundle();
        params.putString("task_msg", error.name());
        WelbeTia.analytics.logEvent("take_picture_error", params);

        // storage errors are only reported when the storage permission was granted (from API 33
        // none is needed)
        if (error != PictureCapture.CaptureListener.CaptureError.PROCESSING_IMAGE_ERROR &&
                error != PictureCapture.CaptureListener.CaptureError.NO_SPACE_ERROR ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(WelbeTia.appContext, errorMsg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCameraFailed() {
        // The toast uses the application context; the activity then releases everything and
        // finishes.
        Toast.makeText(WelbeTia.appContext, R.string.device_camera_error, Toast.LENGTH_SHORT).show();
        releaseResources();
        finish();
    }

    @Override
    public void onLocationPermissionDenied() {
        Toast.makeText(this, "Location permission denied", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onShutter() {
        // Shows the save dialog and stops frame callbacks, sensors, location, repaints and the
        // warning toast. Then it copies the shown peaks and both overlay ratios to
        // PictureCapture's static fields; addAll appends to whatever that list already holds.
        FirebaseCrashlytics.getInstance().log("onShutter");
        showMessageView(TaskType.SAVE_CAPTURE, null);
        clearPreviewCallback();
        SensorOrientation sensorProvider = WelbeTia.sensorProvider;
        sensorProvider.sensorManager.unregisterListener(sensorProvider);
        LocationService.getInstance().stopListening();
        scanning = false;
        mainHandler.removeMessages(4);
        if (pendingToast != null) {
            pendingToast.cancel();
        }
        // hand the visible peaks and the overlay ratios to the capture
        PeakOverlayView overlay = this.peakOverlay;
        PictureCapture.peaks.addAll(overlay.getPeaks());
        PictureCapture.scaleX = overlay.getDrawerPreviewHorizontalRatio();
        PictureCapture.scaleY = overlay.getDrawerPreviewVerticalRatio();
    }

    @Override
    public void onCalibrated(AnimationDrawable animation) {
        // Stops the calibration animation, removes the fragment found by the tag
        // CalibrationFragment, unfreezes the sensor provider and shows the preview if the state is
        // READY. The fragment removal is committed asynchronously.
        animation.stop();
        CalibrationFragment calibrationFragment = (CalibrationFragment) getSupportFragmentManager().findFragmentByTag("CalibrationFragment");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(calibrationFragment);
        transaction.commit();
        WelbeTia.sensorProvider.frozen = false;
        showPreviewReady();
    }

    @Override
    public void onBackPressed() {
        // Does not call super: it releases resources, returns to the landing screen with CLEAR_TOP
        // and finishes. onKeyDown sends the back key here too.
        FirebaseCrashlytics.getInstance().log("onBackPressed");
        releaseResources();
        Intent landingIntent = new Intent(this, LandingActivity.class);
        landingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(landingIntent);
        finish();
    }

    public void onCompassButtonClicked(View view) {
        // Switches to GLOBAL_FOLLOWING: the buttons flip so the plain compass shows, and the
        // session resets and reloads in that mode.
        compassButton.setVisibility(View.VISIBLE);
        magicCompassButton.setVisibility(View.INVISIBLE);
        // The mode code and the config dialog's radio button are both set from the chosen mode,
        // so the dialog reflects the change the next time it opens.
        SearchConfig.Mode mode = SearchConfig.Mode.GLOBAL_FOLLOWING;
        // The chained assignment stores the same code in WelbeTia.searchModeCode and in modeCode.
        int modeCode = WelbeTia.searchModeCode = AppUtils.toModeCode(mode);
        applyCompassMode(mode);
        RadioButton currentRetriesSelection = configDialog.findViewById(AppUtils.getModeRadioId(modeCode));
        if (currentRetriesSelection != null) {
            currentRetriesSelection.setChecked(true);
        }
    }

    public void onConfigButtonClick(View view) {
        configDialog.show();
    }

    @Override
    public void onLocationPropagated(Location location, boolean isForced) {
        // A NULL session only marks the tracker fresh, and WAITING skips the update; every other
        // state updates the panorama with a Location2 built in altitude, longitude, latitude
        // order. Unless saving or recording, the state then becomes READY, the loading view hides
        // and the shutter is enabled, even when the session is NULL.
        location.toString();
        AcquisitionStateHolder.AcquisitionState state = WelbeTia.acquisitionStateHolder.state;
        SessionController.UpdateState sessionStatus = WelbeTia.sessionController.state;
        if (sessionStatus.equals(SessionController.UpdateState.NULL)) {
            locationPolicy.fresh = true;
        } else if (!sessionStatus.equals(SessionController.UpdateState.NULL) && !sessionStatus.equals(SessionController.UpdateState.WAITING)) {
            WelbeTia.sessionController.updatePanorama(isForced,
                    new Location2((float) location.getAltitude(), (float) location.getLongitude(), (float) location.getLatitude()), null, false);
        }

        // if a task is running wait to hide the loading... else hide spinner
        if (!state.equals(AcquisitionStateHolder.AcquisitionState.SAVING) && !state.equals(AcquisitionStateHolder.AcquisitionState.RECORDING)) {
            loadingView.setVisibility(View.INVISIBLE);
            WelbeTia.acquisitionStateHolder.setState(AcquisitionStateHolder.AcquisitionState.READY);
            shutterButton.setEnabled(true);
        }
    }

    public static class MessageHandler extends Handler {
        /**
         * Holds the activity weakly; once it is collected, messages are dropped. It is built with
         * the no-argument Handler constructor, so it runs on the looper of the thread that creates
         * it, the UI thread in setupActivity.
         */
        public final WeakReference<MainActivity> activityRef;

        public MessageHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Codes: 0 refreshes location; 1 and 2 stop frames and clear peaks, and 1 also shows
            // the download or render view; 3 means the module updated; 4 repaints the overlay; 5
            // handles a processing failure; 300 and 301 run refresh loops; 502 moves to the next
            // peak group; 100 to 104 show errors; 200 to 202 handle metadata and the preview
            // reset.
            switch (msg.what) {
                case 0:
                    locationPolicy.refresh();
                    break;
                case 1: {
                    MainActivity.stopPreviewCallbacks(activity);
                    activity.clearPeaks();
                    int ordinal = WelbeTia.sessionController.getConnectivityMode().ordinal();
                    if (ordinal == 0) {
                        activity.showMessageView(TaskType.DOWNLOAD, null);
                    } else if (ordinal == 1) {
                        activity.showMessageView(TaskType.RENDER, null);
                    }
                    break;
                }
                case 2:
                    MainActivity.stopPreviewCallbacks(activity);
                    activity.clearPeaks();
                    break;
                case 3: {
                    // module updated
                    if (activity.previewFrame.getVisibility() != View.VISIBLE) {
                        try {
                            activity.fabButton.onProgressCompleted();
                            MainActivity.mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.previewFrame.setVisibility(View.VISIBLE);
                                }
                            }, 500L);
                        } catch (Exception e) {
                            activity.previewFrame.setVisibility(View.VISIBLE);
                        }
                    }
                    FirebaseCrashlytics.getInstance().log("MODULE UPDATED");
                    // In READY the camera preview restarts, frame callbacks resume and any open
                    // error dialog closes; start failures are only logged.
                    if (WelbeTia.acquisitionStateHolder.state.equals(AcquisitionStateHolder.AcquisitionState.READY)) {
                        CameraPreview preview = activity.cameraPreview;
                        try {
                            if (preview.camera != null) {
                                preview.camera.startPreview();
                            }
                        } catch (Exception e) {
                            e.getMessage();
                            preview.crashlytics.log("on CameraPreview.startPreview. setPreviewDisplay invoked? " + preview.surfaceReady);
                            preview.crashlytics.recordException(e);
                        }
                        activity.cameraPreview.enablePreviewCallback();
                        Dialog errorDialog = activity.alertDialog;
                        if (errorDialog != null && errorDialog.isShowing()) {
                            activity.alertDialog.dismiss();
                        }
                    }
                    // Needs a current panorama with a current set. The group count sets button
                    // visibility, the group index decides which option button is enabled, labelled
                    // images are saved in the background with false, and the peaks' distances are
                    // reformatted.
                    MainActivity.setModeButtonStates(WelbeTia.sessionController.getCurrentPanorama().currentSet.groups.size(),
                            activity.moreButton, activity.optionButtonOne, activity.optionButtonTwo, activity.optionButtonThree);
                    MainActivity.updateModeButtons(activity.optionButtonOne, activity.optionButtonTwo, activity.optionButtonThree);
                    MainActivity.runSaveTask(activity, false);
                    WelbeTia.unitFormat.formatDistances(WelbeTia.sessionController.getCurrentPanorama().currentSet.peaks);
                    break;
                }
                case 4:
                    // Repaint request; while scanning, onOrientation sends it again on each
                    // matched update.
                    activity.peakOverlay.invalidate();
                    break;
                case 5:
                    // Sent from onOrientation's catch through the session's handler.
                    Toast.makeText(activity, "Exception during processing", Toast.LENGTH_LONG).show();
                    WelbeTia.sessionController.reloadPanorama(false);
                    break;
                case 300:
                    // Each tick re-posts itself 500 ms later, so the loop runs until
                    // removeMessages(300), which the skyline toggle, setControlsEnabled(false) and
                    // releaseResources each cause.
                    MainActivity.updateSkylineImage(activity);
                    sendEmptyMessageDelayed(300, 500L);
                    break;
                case 301:
                    // The same 500 ms loop for the alignment view; each tick also sets the
                    // panorama's ready flag.
                    MainActivity.updateAlignmentView(activity);
                    sendEmptyMessageDelayed(301, 500L);
                    WelbeTia.sessionController.getCurrentPanorama().ready = true;
                    break;
                case 333:
                    break;
                case 502:
                    // show more peaks
                    activity.peakOverlay.clearPeaks();
                    if (WelbeTia.sessionController.getCurrentPanorama() != null) {
                        WelbeTia.sessionController.getCurrentPanorama().advanceGroup();
                    }
                    MainActivity.updateModeButtons(activity.optionButtonOne, activity.optionButtonTwo, activity.optionButtonThree);
                    break;
                case 100:
                    activity.loadingView.setVisibility(View.GONE);
                    MainActivity.showErrorDialog(activity, R.string.error_no_network);
                    break;
                case 101:
                    // Checks run in order: missing external storage first, then a running area
                    // move, otherwise the generic write error.
                    activity.loadingView.setVisibility(View.GONE);
                    if (OfflineStorage.StorageOption.EXTERNAL_STORAGE_MISSING.equals(OfflineStorage.getStorageOption(activity))) {
                        MainActivity.showErrorDialog(activity, R.string.file_write_error_external_storage);
                        break;
                    }
                    if (MoveAreasService.running) {
                        MainActivity.showErrorDialog(activity, R.string.file_write_error_move_in_progress);
                        break;
                    }
                    MainActivity.showErrorDialog(activity, R.string.file_write_error);
                    break;
                case 102:
                    activity.loadingView.setVisibility(View.GONE);
                    MainActivity.showErrorDialog(activity, R.string.error_timeout);
                    break;
                case 103:
                    activity.loadingView.setVisibility(View.GONE);
                    MainActivity.showErrorDialog(activity, R.string.error_server);
                    break;
                case 104:
                    // no peaks at the current location
                    activity.loadingView.setVisibility(View.GONE);
                    activity.dismissDialog();
                    // The info dialog's action opens the landing screen; the save task then runs
                    // with true.
                    activity.infoDialog = AppUtils.showInfoDialog(activity, given -> activity.openLanding(given), activity.infoDialog, R.string.no_peaks_detected_error);
                    FirebaseCrashlytics.getInstance().log("no peaks in current location");

                    MainActivity.runSaveTask(activity, true);
                    break;
                case 200:
                    // Debounce: each 200 cancels a pending 201 and schedules it 2.5 s later, so
                    // 200s at 0 s and 1 s lead to a single metadata write at 3.5 s.
                    removeMessages(201);
                    sendEmptyMessageDelayed(201, 2500L);
                    break;
                case 201: {
                    SequenceRecorder recorder = activity.sequenceRecorder;
                    // The write is posted to SequenceRecorder's metadata handler rather than run
                    // on this one.
                    SequenceRecorder.metadataHandler.post(new MetadataWriter(recorder));
                    break;
                }
                case 202:
                    // Resets the loading view and the shutter, sets READY and shows the preview,
                    // which also restarts scanning.
                    activity.resetPreviewState();
                    WelbeTia.acquisitionStateHolder.setState(AcquisitionStateHolder.AcquisitionState.READY);
                    activity.showPreviewReady();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Draws the session's output image as a red layer whose alpha follows its values. It is
     * normalized in place to 0..255 and merged after channels 255, 0, 0 in that order; matToBitmap
     * reads four channels as RGBA, so a pixel at the maximum is opaque red and one at the minimum
     * is fully transparent. Nothing happens when the session is NULL or the image is empty, and
     * the old bitmap is recycled before the new one replaces it.
     */
    public static void updateSkylineImage(MainActivity activity) {
        if (!WelbeTia.sessionController.state.equals(SessionController.UpdateState.NULL)) {
            Mat outputImage = WelbeTia.sessionController.getCurrentPanorama().getOutputImage();
            int rows = outputImage.rows();
            int cols = outputImage.cols();

            if (!outputImage.empty() && cols > 0 && rows > 0) {
                Core.normalize(outputImage, outputImage, 0.0, 255.0, Core.NORM_MINMAX);
                List<Mat> channels = new ArrayList<>();
                Mat opaque = new Mat(rows, cols, CvType.CV_8UC1, new Scalar(255.0));
                Mat blue = new Mat(rows, cols, CvType.CV_8UC1, new Scalar(0.0));
                Mat red = new Mat(rows, cols, CvType.CV_8UC1, new Scalar(0.0));
                channels.add(opaque);
                channels.add(blue);
                channels.add(red);
                channels.add(outputImage);
                Mat target = new Mat(rows, cols, CvType.CV_8UC4);
                Core.merge(channels, target);
                opaque.release();
                blue.release();
                red.release();
                outputImage.release();
                Bitmap bmp = ((BitmapDrawable) activity.skylineView.getDrawable()).getBitmap();
                bmp.recycle();

                bmp = Bitmap.createBitmap(cols, rows, Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(target, bmp, true);
                target.release();

                activity.skylineView.setImageBitmap(bmp);
            }
        }
    }

    /**
     * Takes the session's pending mat and clears the field, so each image is drawn once; when none
     * is pending the view keeps its last image. The mat is converted from BGR to RGB in place,
     * copied into an RGB_565 bitmap and released.
     */
    public static void updateAlignmentView(MainActivity activity) {
        CaptureSession cv = WelbeTia.sessionController.getCurrentPanorama();
        Mat vis = cv.mat;
        cv.mat = null;
        if (vis != null) {
            final Bitmap bmp = Bitmap.createBitmap(vis.cols(), vis.rows(), Bitmap.Config.RGB_565);
            Imgproc.cvtColor(vis, vis, Imgproc.COLOR_BGR2RGB);
            Utils.matToBitmap(vis, bmp, true);
            vis.release();
            activity.alignmentView.setImageBitmap(bmp);
        }
    }

    /**
     * These static methods only forward to the matching instance members of the given activity.
     */
    public static void relayMessageView(MainActivity activity, TaskType taskType, String content) {
        activity.showMessageView(taskType, content);
    }

    public static void releaseFromActivity(MainActivity activity) {
        activity.releaseResources();
    }

    public static void stopPreviewCallbacks(MainActivity activity) {
        activity.clearPreviewCallback();
    }

    public static void dismissMessageDialog(MainActivity activity) {
        activity.dismissDialog();
    }

    /**
     * Also disables the shutter until resetPreviewState, restoreControls or onLocationPropagated
     * enables it again.
     */
    public static void showSavingFrames(MainActivity activity) {
        activity.showMessageView(TaskType.SAVE_FRAMES, null);
        activity.shutterButton.setEnabled(false);
    }

    public static void applyCompassModeFor(MainActivity activity, SearchConfig.Mode mode) {
        activity.applyCompassMode(mode);
    }

    public static void showPreviewReadyFor(MainActivity activity) {
        activity.showPreviewReady();
    }

    public static void setShutterBackground(MainActivity activity, int drawableId) {
        activity.shutterButton.setBackground(ContextCompat.getDrawable(activity, drawableId));
    }

    /* Helper methods */
    public final void restoreControls(boolean resume) {
        WelbeTia.matchingPaused = false;
        sensorButton.setEnabled(true);
        compassButton.setEnabled(true);
        magicCompassButton.setEnabled(true);
        shutterButton.setEnabled(true);

        scanning = true;
        mainHandler.sendEmptyMessage(4);
        if (resume) {
            // restart the listeners for location and motion
            WelbeTia.sensorProvider.start();
            locationPolicy.refresh();
        }
        dismissDialog();
        if (WelbeTia.sessionController.state.equals(SessionController.UpdateState.UPDATED)) {
            setControlsEnabled(true);
            cameraPreview.enablePreviewCallback();
        }
    }

    /**
     * Hides the overlay and stops repaints and the warning toast; the controls are disabled
     * through setControlsEnabled(false).
     */
    public final void hidePreview() {
        peakOverlay.setVisibility(View.GONE);
        scanning = false;
        mainHandler.removeMessages(4);
        if (pendingToast != null) {
            pendingToast.cancel();
        }
        setControlsEnabled(false);
    }

    /**
     * Disabling also switches off an active skyline or alignment view and stops its 500 ms loop.
     * Enabling leaves only the option button for the current group enabled.
     */
    public final void setControlsEnabled(boolean enabled) {
        secondaryButton.setEnabled(enabled);
        if (!enabled && skylineButton.isActivated()) {
            skylineView.setVisibility(View.GONE);
            mainHandler.removeMessages(300);
            skylineButton.setActivated(false);
        }

        if (!enabled && alignmentButton.isActivated()) {
            alignmentView.setVisibility(View.GONE);
            mainHandler.removeMessages(301);
            alignmentButton.setActivated(false);
        }
        skylineButton.setEnabled(enabled);
        exportButton.setEnabled(enabled);
        alignmentButton.setEnabled(enabled);
        moreButton.setEnabled(enabled);
        detailButton.setEnabled(enabled);
        sensorButton.setEnabled(enabled);
        magicCompassButton.setEnabled(enabled);
        compassButton.setEnabled(enabled);
        if (enabled) {
            updateModeButtons(optionButtonOne, optionButtonTwo, optionButtonThree);
        } else {
            optionButtonOne.setEnabled(false);
            optionButtonTwo.setEnabled(false);
            optionButtonThree.setEnabled(false);
        }
    }

    /**
     * The group change itself runs as handler code 502; this also logs an analytics event.
     */
    public void onClickMorePeaks(View v) {
        mainHandler.sendEmptyMessage(502);
        WelbeTia.analytics.logEvent("more_peaks", new Bundle());
    }

    /**
     * The toggle reads and sets the clicked view's activated flag, while setControlsEnabled checks
     * skylineButton, so this handler must be attached to that button.
     */
    public void onSkylineBtnClicked(View view) {
        if (skylineView.getVisibility() == View.GONE) {
            view.setActivated(true);
            skylineView.setVisibility(View.VISIBLE);
            mainHandler.sendEmptyMessage(300);
            Toast.makeText(this, R.string.skyline_view_toast, Toast.LENGTH_SHORT).show();
        } else {
            view.setActivated(false);
            skylineView.setVisibility(View.GONE);
            mainHandler.removeMessages(300);
        }
    }

    public void onCaptureButtonClicked(View view) {
        triggerAutofocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                triggerAutofocus();
                return true;
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
            default:
                super.onKeyDown(keyCode, event);
                return false;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                triggerAutofocus();
                return true;
            case KeyEvent.KEYCODE_BACK:
                // already handled on key down
                return true;
            default:
                super.onKeyUp(keyCode, event);
                return false;
        }
    }

    /**
     * The controls are disabled before the flag check, so every press disables them. The auto and
     * macro focus modes run a focus cycle with the capture controller as callback. A failure
     * clears the flag and reports AUTOFOCUS_ERROR to the static listener set in onPostCreate,
     * whose handler restores the controls.
     */
    public final void triggerAutofocus() {
        shutterButton.setEnabled(false);
        setControlsEnabled(false);
        PictureCapture capture = captureController;
        CameraPreview preview = cameraPreview;
        // The capturing flag keeps a second press from starting another focus cycle. It is reset
        // here only when starting the cycle throws.
        if (!PictureCapture.capturing) {
            PictureCapture.capturing = true;
            try {
                String focusMode = preview.getCamera().getParameters().getFocusMode();
                switch (focusMode) {
                    case "auto":
                    case "macro":
                        preview.getCamera().autoFocus(capture);
                        break;
                    default:
                        // focus modes without autofocus take the picture right away
                        preview.getCamera().getParameters().getFocusMode();
                        capture.onAutoFocus(true, preview.getCamera());
                        break;
                }
            } catch (Exception e) {
                PictureCapture.capturing = false;
                PictureCapture.listener.onCaptureError(PictureCapture.CaptureListener.CaptureError.AUTOFOCUS_ERROR);
            }
        }
    }

    /**
     * Opens the labelled render for the current group: group index 0 maps to labeledRender1.jpg in
     * the labelled renders folder. From API 24 a file URI cannot be shared with other apps, so a
     * FileProvider content URI with read permission is used instead. Any failure is logged and
     * shown as a toast.
     */
    public void onRenderButtonClicked(View view) {
        try {
            File sourceDir = OfflineStorage.getLabeledRendersDir();
            String ver = Integer.toString(WelbeTia.sessionController.getCurrentPanorama().currentSet.currentGroupIndex + 1);
            String path = sourceDir.getAbsolutePath() + File.separator + "labeledRender" + ver + ".jpg";
            File targetFile = new File(path);
            Uri imageUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", targetFile);
            } else {
                imageUri = Uri.fromFile(targetFile);
            }
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(imageUri, "image/*");
            this.startActivity(intent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(this, R.string.membership_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as the compass handler but for SENSOR mode, which shows the magic compass button.
     */
    public void onMagicCompassButtonClicked(View view) {
        magicCompassButton.setVisibility(View.VISIBLE);
        compassButton.setVisibility(View.INVISIBLE);
        SearchConfig.Mode mode = SearchConfig.Mode.SENSOR;
        int modeCode = WelbeTia.searchModeCode = AppUtils.toModeCode(mode);
        applyCompassMode(mode);
        RadioButton currentRetriesSelection = configDialog.findViewById(AppUtils.getModeRadioId(modeCode));
        if (currentRetriesSelection != null) {
            currentRetriesSelection.setChecked(true);
        }
    }

    /*
      Show camera preview after fetching data on first load
     */
    public final void showPreviewReady() {
        if (WelbeTia.acquisitionStateHolder.state.equals(AcquisitionStateHolder.AcquisitionState.READY)) {
            // show peak overlay
            peakOverlay.setVisibility(View.VISIBLE);
            scanning = true;
            mainHandler.sendEmptyMessage(4);
            cameraPreview.enablePreviewCallback();
            if (progressDialog != null) {
                FabButton progressFab = progressDialog.findViewById(R.id.fab_progress);
                if (progressFab != null) {
                    progressFab.onProgressCompleted();
                }
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissMessageDialog(MainActivity.this);
                    }
                }, 1000L);
            }
            if (WelbeTia.sessionController.state.equals(SessionController.UpdateState.UPDATED)) {
                setControlsEnabled(true);
            }
        }
    }

    /**
     * Closes the progress dialog, then builds the error dialog only once; later calls only change
     * its message. Exit returns to the landing screen and retry uses DismissAndInitListener. Code
     * 3 dismisses this dialog when the state is READY.
     */
    public static void showErrorDialog(final MainActivity activity, final int message) {
        activity.dismissDialog();
        AlertDialog errorDialog = activity.alertDialog;
        if (errorDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_SearchDialog);
            builder.setView(R.layout.dialog_error);
            builder.setCancelable(false);
            AppUtils.setDialogTexts(activity, activity.alertDialog = builder.create(), R.string.error_title, message);
            Button positiveButton = activity.alertDialog.findViewById(R.id.positive_btn);
            if (positiveButton != null) {
                positiveButton.setText(R.string.exit_app_label);
                positiveButton.setOnClickListener(new OpenLandingClickListener(activity));
            }
            Button negativeButton = activity.alertDialog.findViewById(R.id.negative_btn);
            if (negativeButton != null) {
                negativeButton.setText(R.string.retry);
                negativeButton.setOnClickListener(new DismissAndInitListener(activity));
            }
        } else {
            AppUtils.setDialogTexts(activity, errorDialog, R.string.error_title, message);
        }
    }

    /**
     * Runs on AsyncTask's thread pool, so saves can run in parallel with other tasks instead of
     * waiting in the serial queue. Code 3 passes false and code 104 passes true.
     */
    public static void runSaveTask(MainActivity activity, boolean content) {
        new SaveLabeledImagesTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{content});
    }

    /**
     * Writes GPS tags only when both coordinates and the EXIF object are present. The reference
     * letters follow the sign: latitude -33.9 gives S, longitude 151.2 gives E, and 0 counts as N
     * or E. saveAttributes writes the file, and an IOException is only printed.
     */
    public static void writeGpsExif(MainActivity activity, ExifInterface exif, Float lat, Float lng) {
        if (lat != null && lng != null && exif != null) {
            String latitude = AppUtils.formatDms(lat);
            String longitude = AppUtils.formatDms(lng);

            String latitudeRef = lat.floatValue() < 0.0 ? "S" : "N";
            String longitudeRef = lng.floatValue() < 0.0 ? "W" : "E";

            try {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude);
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitudeRef);
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitude);
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitudeRef);
                exif.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the landing screen with CLEAR_TOP and closes the info dialog; this activity is not
     * finished here.
     */
    public void openLanding(View view) {
        Intent landingIntent = new Intent(this.getApplicationContext(), LandingActivity.class);
        landingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(landingIntent);
        if (infoDialog != null) {
            infoDialog.dismiss();
        }
    }

    /**
     * Builds a new dialog on each click and fills its radio buttons from the stored preferences.
     * Save writes only values that changed: units and distance mode go to the private preferences
     * file and WelbeTia, and the label size goes to Preferences and WelbeTia.peakOverlay. A units
     * change reformats the current peaks; a failure there, such as no current set, is only logged.
     */
    public void onSettingsButtonClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_SearchDialog);
        builder.setView(R.layout.dialog_advanced_settings);
        settingsDialog = builder.create();
        AppUtils.showDialog(settingsDialog);
        final boolean metricsEEUU = Preferences.isMetricsEEUUOption(getApplicationContext());
        final RadioButton metricsOn = settingsDialog.findViewById(R.id.metricsOn);
        final RadioButton metricsOff = settingsDialog.findViewById(R.id.metricsOff);
        if (metricsOn != null) {
            metricsOn.setChecked(metricsEEUU);
        }
        if (metricsOff != null) {
            metricsOff.setChecked(!metricsEEUU);
        }

        final boolean peaksDistanceOverAltitude = Preferences.isPeaksDistanceOverAltitude(getApplicationContext());
        final RadioButton distanceOn = settingsDialog.findViewById(R.id.distanceOn);
        if (distanceOn != null) {
            distanceOn.setChecked(peaksDistanceOverAltitude);
        }
        final RadioButton distanceOff = settingsDialog.findViewById(R.id.distanceOff);
        if (distanceOff != null) {
            distanceOff.setChecked(!peaksDistanceOverAltitude);
        }

        final boolean labelNormal = "PEAKS_LS_NORMAL".equals(Preferences.getLabelSize(getApplicationContext()));
        final RadioButton labelNormalButton = settingsDialog.findViewById(R.id.labelNormal);
        if (labelNormalButton != null) {
            labelNormalButton.setChecked(labelNormal);
        }
        final RadioButton labelBigButton = settingsDialog.findViewById(R.id.labelBig);
        if (labelBigButton != null) {
            labelBigButton.setChecked(!labelNormal);
        }

        Button cancelButton = settingsDialog.findViewById(R.id.more_options_cancel_btn);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new DialogDismissClickListener(settingsDialog));
        }
        Button saveButton = settingsDialog.findViewById(R.id.save_btn);
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.this.settingsDialog.dismiss();
                    if (metricsOn != null) {
                        boolean metrics = metricsOn.isChecked();
                        if (metrics != metricsEEUU) {
                            Context ctx = getApplicationContext();
                            boolean metricsValue = metricsOn.isChecked();
                            SharedPreferences.Editor edit = ctx.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).edit();
                            edit.putBoolean("metricsEEUUOption", metricsValue);
                            edit.apply();
                            WelbeTia.setAltitudeMode(metrics);
                            try {
                                WelbeTia.unitFormat.formatDistances(WelbeTia.sessionController.getCurrentPanorama().currentSet.peaks);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().log("issue processing peaks");
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                    if (distanceOn != null) {
                        boolean peaksDistanceMode = distanceOn.isChecked();
                        if (peaksDistanceOverAltitude != peaksDistanceMode) {
                            Context ctx = getApplicationContext();
                            SharedPreferences.Editor edit = ctx.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).edit();
                            edit.putBoolean("peaksDistanceOverAltitude", peaksDistanceMode);
                            edit.apply();
                            WelbeTia.setDistanceMode(peaksDistanceMode);
                        }
                    }
                    if (labelNormalButton != null) {
                        boolean normal = labelNormalButton.isChecked();
                        if (normal != labelNormal) {
                            if (normal) {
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
    }

    /**
     * Does nothing when there is no current panorama or set.
     */
    public static void updateModeButtons(Button optionButtonOne, Button optionButtonTwo, Button optionButtonThree) {
        if (WelbeTia.sessionController.getCurrentPanorama() != null && WelbeTia.sessionController.getCurrentPanorama().currentSet != null) {
            setModeButtonsEnabled(WelbeTia.sessionController.getCurrentPanorama().currentSet.currentGroupIndex,
                    optionButtonOne, optionButtonTwo, optionButtonThree);
        }
    }

    /**
     * Exactly one option button is enabled for group indexes 0 to 2; any other index, such as 3,
     * disables all three.
     */
    public static void setModeButtonsEnabled(int mode, Button optionButtonOne, Button optionButtonTwo, Button optionButtonThree) {
        switch (mode) {
            //first mode chosen
            case 0:
                optionButtonOne.setEnabled(true);
                optionButtonTwo.setEnabled(false);
                optionButtonThree.setEnabled(false);
                break;
            //second mode chosen
            case 1:
                optionButtonOne.setEnabled(false);
                optionButtonTwo.setEnabled(true);
                optionButtonThree.setEnabled(false);
                break;
            //third mode chosen
            case 2:
                optionButtonOne.setEnabled(false);
                optionButtonTwo.setEnabled(false);
                optionButtonThree.setEnabled(true);
                break;
            default:
                optionButtonOne.setEnabled(false);
                optionButtonTwo.setEnabled(false);
                optionButtonThree.setEnabled(false);
        }
    }

    /**
     * Visibility by group count: 0 or 1 hides all four, 2 shows the more button and the first two,
     * and 3 or more shows all. With 5 groups all four show, but from index 3 onward
     * setModeButtonsEnabled disables every option button.
     */
    public static void setModeButtonStates(int landmarkCount, Button moreButton, Button buttonOne, Button buttonTwo, Button buttonThree) {
        switch (landmarkCount) {
            case 0:
            case 1:
                moreButton.setVisibility(View.INVISIBLE);
                buttonOne.setVisibility(View.INVISIBLE);
                buttonTwo.setVisibility(View.INVISIBLE);
                buttonThree.setVisibility(View.INVISIBLE);
                break;
            case 2:
                moreButton.setVisibility(View.VISIBLE);
                buttonOne.setVisibility(View.VISIBLE);
                buttonTwo.setVisibility(View.VISIBLE);
                buttonThree.setVisibility(View.INVISIBLE);
                break;
            default:
                moreButton.setVisibility(View.VISIBLE);
                buttonOne.setVisibility(View.VISIBLE);
                buttonTwo.setVisibility(View.VISIBLE);
                buttonThree.setVisibility(View.VISIBLE);
                break;
        }
    }
}
