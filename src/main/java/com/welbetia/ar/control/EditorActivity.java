/*
 * Reopens a saved photo so that its peak labels can be aligned and drawn again. onCreate reads the
 * JSON file stored for imageName, which holds the device, size, fields of view, scale, location
 * and display options. It then loads the JPEG, rotated by its EXIF orientation, into originalMat
 * and sketchMat, sets the shared WelbeTia view sizes, builds the overlay and starts a
 * PeaksExtractionTask with the location and the alignment handler. Alignment callbacks inherited
 * from AbstractAlignmentActivity drive the rest: onAlignmentConfirmed draws the matches onto a
 * fresh copy of the image into sketchMat, and updateControls shows sketchMat in the ImageView. The
 * photo's saved renderer, distance mode, units and label size replace the global ones while the
 * editor is open, and onDestroy puts back the values captured before that.
 */
package com.welbetia.ar.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.welbetia.ar.R;

import androidx.appcompat.app.ActionBar;
import androidx.exifinterface.media.ExifInterface;

import app.camera.ArrowLabelRenderer;
import app.camera.LabelRenderer;
import app.camera.MarkerRenderer;
import app.camera.OverlayDrawer;
import app.capture.Location2;
import app.peaks.FieldOfView;
import app.peaks.OriginalsStorage;
import app.peaks.Preferences;
import app.peaks.PreviewSize;
import app.ui.AbstractAlignmentActivity;
import app.util.AppUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class EditorActivity extends AbstractAlignmentActivity {

    static {
        // Native libraries and OpenCV are loaded once per class load, before any Mat is created.
        // A missing native library is only logged, so the activity still starts.
        try {
            System.loadLibrary("welbetia_dnn");
            System.loadLibrary("welbetia_render");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        OpenCVLoader.initDebug();
    }

    // Display settings in place before the editor opened, restored on exit
    public String labelSize;
    public boolean useImperial;
    public boolean distanceOverAltitude;
    public LabelRenderer.Side peaksOrientation;

    /**
     * Null until onCreateOptionsMenu runs, which is why setAlignmentControls checks it.
     */
    public Menu optionsMenu;
    public Button cancelButton;
    public Button confirmButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        // Both the JSON settings and the JPEG are looked up by this name, so both must exist under
        // it.
        String imageName = getIntent().getStringExtra("imageName");
        // Created before the extraction task at the end of onCreate, which is given this handler.
        handler = new AlignmentHandler(this);
        peaksOrientation = OverlayDrawer.renderer.getSide();
        distanceOverAltitude = Preferences.isPeaksDistanceOverAltitude(getApplicationContext());
        labelSize = Preferences.getLabelSize(getApplicationContext());
        useImperial = Preferences.isMetricsEEUUOption(getApplicationContext());
        boolean isReadyToStart = true;

        JSONObject settings;
        try {
            // getString, getInt and getDouble throw JSONException for a missing or mistyped key,
            // so an absent required field ends in the failure path just as an unreadable file
            // does.
            settings = AppUtils.readJsonFile(OriginalsStorage.getJsonPath(imageName));
            deviceName = settings.getString("device");

            int imageWidth = settings.getInt("width");
            int imageHeight = settings.getInt("height");

            float fovH = (float) settings.getDouble("hFov");
            float fovV = (float) settings.getDouble("vFov");

            // cameraView is set again further down from the decoded, rotated image.
            WelbeTia.fieldOfView = new FieldOfView(fovH, fovV);
            WelbeTia.cameraView = new PreviewSize(imageWidth, imageHeight);

            scale = (float) settings.getDouble("pic-scale-factor");
            // Arguments go in the order altitude, longitude, latitude.
            location = new Location2(
                    (float) settings.getDouble("altitude"),
                    (float) settings.getDouble("longitude"),
                    (float) settings.getDouble("latitude")
            );

            loadSettings(settings);

        } catch (IOException | JSONException e) {
            e.printStackTrace();
            isReadyToStart = false;
        }
        // Finishing and returning here keeps the image loading below from running with partial
        // settings.
        if (!isReadyToStart) {
            Toast.makeText(this, R.string.err_instantiate_editor_activity, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        imagePath = OriginalsStorage.getJpgPath(imageName);
        Bitmap scaledBitmap = BitmapFactory.decodeFile(imagePath);
        // 1 is ExifInterface.ORIENTATION_NORMAL, which is kept when the EXIF header cannot be
        // read.
        int rotation = 1;
        try {
            rotation = new ExifInterface(new File(imagePath)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The copy is a mutable ARGB_8888 bitmap, a format that Utils.bitmapToMat accepts.
        Bitmap imageBitmap = AppUtils.rotateByExif(scaledBitmap, rotation)
                .copy(Bitmap.Config.ARGB_8888, true);
        Utils.bitmapToMat(imageBitmap, originalMat, false);

        // Prepare image view
        imageView = findViewById(R.id.editor_image);
        confirmButton = findViewById(R.id.confirm_button);
        cancelButton = findViewById(R.id.cancel_button);
        alignButton = findViewById(R.id.controls);

        findViewById(R.id.loadProgress).setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        alignButton.setVisibility(View.VISIBLE);

        // Prepare settings
        PreviewSize displaySize = WelbeTia.overlayView;
        // Falls back to the size of the default display when no overlay size has been recorded.
        if (displaySize == null) {
            displaySize = PreviewSize.fromDisplay(AppUtils.getDefaultDisplay(this));
        }
        // The size comes from the decoded, rotated image rather than from the width and height in
        // the JSON.
        previewSize = new PreviewSize(originalMat.width(), originalMat.height());
        WelbeTia.cameraView = previewSize;
        // mapView is the image size fitted into the display size by PreviewSize.fitPreview.
        WelbeTia.mapView = PreviewSize.fitPreview(displaySize, previewSize);
        initOverlay(false);

        // Adjust actionbar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Editor");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        // Prepare initial view
        Utils.bitmapToMat(imageBitmap, sketchMat, false);
        imageView.setImageBitmap(imageBitmap);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // sketchMat is kept in OpenCV's BGR order between calls. updateControls converts it to
        // RGBA only temporarily.
        Imgproc.cvtColor(sketchMat, sketchMat, Imgproc.COLOR_RGBA2BGR);

        updateButtons();
        new PeaksExtractionTask(location, handler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each option is read in its own try, so a missing key skips only that option; only the label
     * side has a fallback, which is the arrow renderer. A side equal to LEFT's label selects the
     * marker renderer, and any other value selects arrows.
     */
    public final void loadSettings(JSONObject settings) {
        try {
            String side = settings.getString("peaksOrientation");
            if (LabelRenderer.Side.LEFT.label.equals(side)) {
                OverlayDrawer.renderer = MarkerRenderer.INSTANCE;
            } else {
                OverlayDrawer.renderer = ArrowLabelRenderer.INSTANCE;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            OverlayDrawer.renderer = ArrowLabelRenderer.INSTANCE;
        }

        try {
            boolean distanceOverAltitude = settings.getBoolean("isShowingHeight");
            WelbeTia.setDistanceMode(distanceOverAltitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            boolean useImperial = settings.getBoolean("isUsingImperial");
            WelbeTia.setAltitudeMode(useImperial);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String labelSize = settings.getString("peaksLabelSize");
            WelbeTia.peakOverlay.setLabelSize(labelSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean shouldAutoAlign() {
        return true;
    }

    @Override
    public void resetAlignment() {
        if (peakOverlay != null) {
            peakOverlay.setVisibility(View.GONE);
            peakOverlay.setOnClickListener(null);
            peakOverlay.release();
        }

        imageView.setImageBitmap(null);
        imageView.setVisibility(View.GONE);

        cancelButton.setVisibility(View.GONE);

        finish();
    }

    @Override
    public void onAlignmentConfirmed() {
        // Each render reloads the original image from disk, so labels from earlier renders never
        // accumulate. Matches are drawn scaled by scale.
        Mat image = Imgcodecs.imread(imagePath, Imgcodecs.IMREAD_COLOR);

        Bitmap imageLabels = Bitmap.createBitmap(image.width(), image.height(), Bitmap.Config.ARGB_8888);
        AppUtils.copyMatToBitmap(image, imageLabels);

        Canvas canvasToDraw = new Canvas(imageLabels);
        OverlayDrawer.drawMatches(linearSkyline, canvasToDraw, scale);

        // The labelled result replaces the contents of sketchMat, so updateControls shows the new
        // render.
        AppUtils.copyBitmapToMat(imageLabels, sketchMat);

        // Update canvas
        updateControls();
    }

    @Override
    public void updateControls() {
        // The two in-place conversions must stay paired: after this method sketchMat is BGR again,
        // as onAlignmentConfirmed and the next call expect.
        Bitmap imageResult = Bitmap.createBitmap(sketchMat.width(), sketchMat.height(), Bitmap.Config.ARGB_8888);
        Imgproc.cvtColor(sketchMat, sketchMat, Imgproc.COLOR_BGR2RGBA);
        Utils.matToBitmap(sketchMat, imageResult);
        Imgproc.cvtColor(sketchMat, sketchMat, Imgproc.COLOR_RGBA2BGR);

        imageView.setImageBitmap(imageResult);
        // Confirm becomes available once a render has been shown.
        this.confirmButton.setEnabled(true);

    }

    @Override
    public void setAlignmentControls(boolean show) {
        // show affects only the confirm button; the two menu items are hidden in both cases.
        final int value = show ? View.VISIBLE : View.GONE;

        if (this.optionsMenu != null) {
            this.optionsMenu.findItem(R.id.show_settings_button).setVisible(false);
            this.optionsMenu.findItem(R.id.details_button).setVisible(false);
        }

        this.confirmButton.setVisibility(value);
        updateButtons();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.editor_menu, menu);

        // Kept so that setAlignmentControls can hide the same items when it is called later.
        this.optionsMenu = menu;

        if (this.optionsMenu != null) {
            this.optionsMenu.findItem(R.id.show_settings_button).setVisible(false);
            this.optionsMenu.findItem(R.id.details_button).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {

        // Restores the renderer from the side captured in onCreate, with the same LEFT-or-arrow
        // rule as loadSettings, before the superclass tears down.
        if (LabelRenderer.Side.LEFT.equals(peaksOrientation)) {
            OverlayDrawer.renderer = MarkerRenderer.INSTANCE;
        } else {
            OverlayDrawer.renderer = ArrowLabelRenderer.INSTANCE;
        }

        WelbeTia.setDistanceMode(distanceOverAltitude);
        WelbeTia.peakOverlay.setLabelSize(labelSize);
        WelbeTia.setAltitudeMode(useImperial);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Disabled first, for every item, so that a repeated tap cannot run the action twice.
        item.setEnabled(false);

        if (item.getItemId() == android.R.id.home) {
            // During manual alignment, up confirms the alignment instead of leaving; any other
            // item just finishes and is reported as unhandled.
            if (manualAlignment) {
                onClickConfirmManualAlignment(null);
            } else {
                finish();
            }
            return true;
        } else {
            finish();
            return false;
        }
    }
}
