/*
 * Lets the user pick a gallery photo and prepares it for skyline alignment. The photo must be a
 * JPEG or PNG whose Exif GPS position is in range, and its location, field of view and size set
 * the state the alignment works on. Picking goes through hasStoragePermissions or
 * requestStoragePermissions, both using request code 1, and then pickImageFromGallery, whose
 * result arrives in onActivityResult. That method resolves a file path, validates the Exif data,
 * and calls computeFieldOfView and then downscaleImage in that order. It then shows a half-size
 * rotated preview, fills originalMat and sketchMat, and starts PeaksExtractionTask in the
 * background. State written there, such as imagePath, scale and flipped, is read later by
 * onAlignmentConfirmed, which draws the matches into sketchMat, and by updateControls, which shows
 * it.
 */
package com.welbetia.ar.control;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.welbetia.ar.R;
import com.welbetia.ar.imageGallery.view.TouchImageView;

import app.util.AppUtils;

import app.camera.OverlayDrawer;
import app.peaks.FieldOfView;
import app.peaks.OriginalsStorage;
import app.peaks.PeakLabelTask;
import app.peaks.PeakOverlay;
import app.peaks.PreviewSize;
import app.peaks.TaskType;
import app.ui.AbstractAlignmentActivity;
import app.capture.Location2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class UploadImageActivity extends AbstractAlignmentActivity {

    static {
        // A missing native library is only logged, so the activity still starts.
        try {
            // Both libraries share one try, so if the first fails to load the second is not
            // attempted.
            System.loadLibrary("welbetia_dnn");
            System.loadLibrary("welbetia_render");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        OpenCVLoader.initDebug();
    }

    /**
     * Checked and requested only below API 33. From API 33 the media and camera permissions are
     * handled one by one in hasStoragePermissions and requestStoragePermissions.
     */
    public static final String[] REQUIRED_PERMISSIONS =  {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
    };

    public Button analyzeButton;
    public ImageButton pickImageButton;
    public Button cancelButton;
    public Button resetButton;
    public Menu optionsMenu;
    /**
     * Holds the longer side of the display or overlay size in pixels, the divisor used to derive
     * scale for each loaded image.
     */
    public float scaleFactor;
    /**
     * Not assigned in this class; while false, setAlignmentControls keeps the timing menu item
     * hidden whatever it is asked to show.
     */
    public boolean hasAdvancedMenu;
    /**
     * Replaced with a fresh empty Mat on each successful pick.
     */
    public Mat grayMat;
    public Mat colorMat;

    @Override
    @SuppressWarnings("ConstantConditions")
    public void setAlignmentControls(boolean visible) {
        // The menu exists only after onCreateOptionsMenu has run, so an earlier call skips
        // straight to the buttons.
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.action_search).setVisible(visible);
            if (hasAdvancedMenu)
                optionsMenu.findItem(R.id.action_timing).setVisible(visible);
            else
                optionsMenu.findItem(R.id.action_timing).setVisible(hasAdvancedMenu);
        }
        int visibility = visible ? View.VISIBLE : View.GONE;
        // analyzeButton and alignButton must already be looked up, so this may only run after the
        // findViewById calls in onCreate.
        analyzeButton.setVisibility(visibility);
        alignButton.setVisibility(visibility);
        invalidateOptionsMenu();
    }

    @Override
    public boolean shouldAutoAlign() {
        return false;
    }

    @Override
    public void onAlignmentConfirmed() {
        // Re-reads the image from imagePath, which may be the downscaled temporary file. The match
        // coordinates are therefore scaled by the same scale that onActivityResult derived from
        // that image's size.
        Mat sketch = Imgcodecs.imread(imagePath, Imgcodecs.IMREAD_COLOR);
        Bitmap sketchBitmap = Bitmap.createBitmap(sketch.width(), sketch.height(), Bitmap.Config.ARGB_8888);
        AppUtils.copyMatToBitmap(sketch, sketchBitmap);
        Canvas sketchCanvas = new Canvas(sketchBitmap);
        OverlayDrawer.drawMatches(linearSkyline, sketchCanvas, scale);

        // The drawn bitmap replaces sketchMat's contents, so the next updateControls shows the
        // matches.
        AppUtils.copyBitmapToMat(sketchBitmap, sketchMat);
        updateControls();
    }

    @Override
    public void resetAlignment() {
        // The overlay is hidden and released before the views are cleared, so nothing stays drawn
        // over an empty image view.
        if (peakOverlay != null) {
            peakOverlay.setVisibility(View.GONE);
            peakOverlay.setOnClickListener(null);
            peakOverlay.release();
        }
        imageView.setImageBitmap(null);
        imageView.setVisibility(View.GONE);
        resetButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.action_search).setVisible(false);
            optionsMenu.findItem(R.id.action_timing).setVisible(false);
        }
        // Leaves the screen as it was before any pick, with only the pick button visible;
        // onActivityResult calls this when loading fails with an exception.
        pickImageButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateControls() {
        // The bitmap takes sketchMat's size, so the shown image matches the full decoded image and
        // not the half-size preview.
        Bitmap sketchBitmap = Bitmap.createBitmap(sketchMat.width(), sketchMat.height(), Bitmap.Config.ARGB_8888);
        // sketchMat is kept in BGR between calls. It is turned to RGBA only for the bitmap copy
        // and then back again, so later drawing sees the same channel order.
        Imgproc.cvtColor(sketchMat, sketchMat, Imgproc.COLOR_BGR2RGBA);
        Utils.matToBitmap(sketchMat, sketchBitmap);
        Imgproc.cvtColor(sketchMat, sketchMat, Imgproc.COLOR_RGBA2BGR);
        imageView.setImageBitmap(sketchBitmap);
        analyzeButton.setEnabled(true);
    }

    /**
     * Opens the first camera that is not front-facing, reads its view angles, and releases it
     * before returning. It throws NullPointerException when no such camera exists, which
     * computeFieldOfView catches to fall back to default angles.
     */
    public final FieldOfView getCameraFieldOfView() {
        Camera camera = null;
        if (Camera.getNumberOfCameras() != 0) {
            for (int camIdx = 0; camIdx < Camera.getNumberOfCameras(); camIdx++) {
                Camera.CameraInfo camInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(camIdx, camInfo);
                if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    continue;
                }
                camera = Camera.open(camIdx);
                break;
            }
        }
        if (camera == null) throw new NullPointerException("Failed to access to Camera");
        FieldOfView fov = new FieldOfView(
                camera.getParameters().getHorizontalViewAngle(),
                camera.getParameters().getVerticalViewAngle());
        // Released at once, so the camera can be opened again, for example by downscaleImage
        // during the same load.
        camera.release();
        return fov;
    }

    public final boolean hasStoragePermissions() {
        // From API 33 READ_MEDIA_IMAGES, ACCESS_MEDIA_LOCATION and CAMERA are checked, the ones
        // requestStoragePermissions asks for. On API 30–32 ACCESS_MEDIA_LOCATION is needed as well
        // as the three legacy permissions, since location tags in shared media are redacted
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // Below API 30 only these three legacy permissions decide the result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            for (String permission : REQUIRED_PERMISSIONS)
                if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED)
                    return false;
        }
        return true;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    @SuppressLint("ClickableViewAccessibility")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onOptionsItemSelected disables the search item when it is tapped; it is re-enabled here
        // whatever the pick's outcome.
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.action_search).setEnabled(true);
        }
        // Code 1 is the gallery pick. A cancelled pick or one with no data skips all loading and
        // only shows the pick button again.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Everything left from a previous image is cleared first, so a new pick starts from no
            // skyline, no sketch and zero offsets.
            if (peakOverlay != null) {
                peakOverlay.release();
                peakOverlay.setDrawSketch(false);
            }
            alignButton.setEnabled(false);
            cancelButton.setVisibility(View.GONE);
            resetButton.setVisibility(View.GONE);
            linearSkyline = null; sketchMat = null;
            grayMat = new Mat();
            colorMat = new Mat();
            leftOffset = topOffset = 0;
            setAlignmentControls(false);
            pickImageButton.setVisibility(View.GONE);

            Uri selectedImage = data.getData();
            // The last path segment is tried as a file path first. When it names no existing file,
            // the media store's _data column for the URI supplies the path.
            imagePath = selectedImage.getLastPathSegment();
            if (!(new File(imagePath).exists())) {
                // Resolve the file path through the media store
                Cursor cursor = getContentResolver().query(selectedImage, new String[]{"_data"}, null, null, null);
                if (cursor == null) {
                    imagePath = "";
                } else {
                    int columnIndex = cursor.getColumnIndex("_data");
                    // A missing column or an empty cursor gives no path, which shows the load error.
                    imagePath = columnIndex >= 0 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
                    cursor.close();
                }
            }
            if (imagePath == null) {
                showErrorDialog(R.string.load_image_error_title, R.string.load_image_error_message);
                imageView.setVisibility(View.GONE);
                pickImageButton.setVisibility(View.VISIBLE);
                return;
            }
            File inputFile = new File(imagePath);
            String filename = inputFile.getName(), ext = null;
            // The dot must be neither the first nor the last character. For example, "Peak.JPG"
            // gives "jpg", while ".png" and "photo." give no extension and are rejected.
            int lastDotIndex = filename.lastIndexOf('.');
            if (lastDotIndex > 0 && lastDotIndex < filename.length() - 1) {
                ext = filename.substring(lastDotIndex + 1).toLowerCase();
            }
            boolean supportedType = ext != null
                    && (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png"));
            if (!supportedType) {
                showErrorDialog(R.string.file_type_error_tite, R.string.file_type_error_message);
                imageView.setVisibility(View.GONE);
                pickImageButton.setVisibility(View.VISIBLE);
                return;
            }
            try {
                final ExifInterface exifReader = new ExifInterface(inputFile);
                // Photos without an Exif GPS position are refused, because the location drives the
                // peak extraction below.
                if (exifReader.getLatLong() == null) {
                    showErrorDialog(R.string.location_error_title, R.string.location_error_message);
                    imageView.setVisibility(View.GONE);
                    pickImageButton.setVisibility(View.VISIBLE);
                    return;
                }
                Double imageLatitude = exifReader.getLatLong()[0], imageLongitude = exifReader.getLatLong()[1];
                // Altitude reference 1 makes the altitude negative. For example, 1200 with
                // reference 0 gives 1200, and with reference 1 it gives -1200. A missing altitude
                // or reference gives -1.
                double altitude = exifReader.getAttributeDouble(ExifInterface.TAG_GPS_ALTITUDE, -1);
                int altitudeRef = exifReader.getAttributeInt(ExifInterface.TAG_GPS_ALTITUDE_REF, -1);
                Double imageAltitude = altitude >= 0 && altitudeRef >= 0
                        ? altitude * (altitudeRef != 1 ? 1 : -1) : -1;
                // The accepted altitude range is -1 to 9000, so -1 from a missing altitude passes.
                // A value such as -1200 is refused with the outdoor error.
                if (imageLatitude.isNaN() || imageLongitude.isNaN() || Math.abs(imageLatitude) > 90
                        || Math.abs(imageLongitude) > 180 || imageAltitude.isNaN()
                        || imageAltitude < -1 || imageAltitude > 9000) {
                    showErrorDialog(R.string.outdoor_error_title, R.string.outdoor_error_message);
                    imageView.setVisibility(View.GONE);
                    pickImageButton.setVisibility(View.VISIBLE);
                    return;
                }
                // Location2 takes altitude, then longitude, then latitude.
                location = new Location2((float) (double) imageAltitude,
                        (float) (double) imageLongitude, (float) (double) imageLatitude);
                String exifModel = exifReader.getAttribute(ExifInterface.TAG_MODEL);
                // flipped stays true unless the Exif camera model equals this device's
                // Build.MODEL. Only in that case does computeFieldOfView try this device's camera.
                flipped = true;
                if (exifModel != null) {
                    deviceName = exifModel;
                    flipped = !exifModel.equals(Build.MODEL);
                }
                // Must run after flipped is set above, because computeFieldOfView branches
                // on it and may change it.
                WelbeTia.fieldOfView = computeFieldOfView(exifReader);
                // May repoint imagePath to a downscaled temporary file, which onAlignmentConfirmed later
                // reads.
                Uri imageUri = downscaleImage(exifReader, selectedImage);
                // The bitmap is decoded from the URI that downscaleImage returned, so originalMat
                // holds the possibly downscaled image, in RGBA as Utils.bitmapToMat produces it.
                Bitmap inputImage = AppUtils.loadBitmap(getContentResolver(), imageUri);
                Bitmap imageBitmap = inputImage.copy(Bitmap.Config.ARGB_8888, true);
                Utils.bitmapToMat(imageBitmap, originalMat, false);
                int myWidth = inputImage.getWidth();
                int myHeight = inputImage.getHeight();
                double ratioInput = myWidth / (double) myHeight;
                // The preview is half width with the height kept to ratio and rounded up. For
                // example, 4000x3000 gives 2000x1500, and 4001x3000 gives 2000 by ceil(1499.6) =
                // 2000x1500.
                int widthP = myWidth / 2;
                int heightP = (int) Math.ceil(widthP / ratioInput);
                inputImage = Bitmap.createScaledBitmap(inputImage, widthP, heightP, false);
                // Set the selected image and rotate it.
                int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the preview is rotated by the Exif orientation; originalMat keeps the pixel
                // order as decoded.
                Bitmap rotated = AppUtils.rotateByExif(inputImage, orientation);
                imageView.setImageBitmap(rotated);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Zoom is reset to 1 and centred, so a previous image's zoom does not carry over.
                imageView.setZoom(1.0f, 0.5f, 0.5f, imageView.zoomScaleType);
                imageView.setVisibility(View.VISIBLE);
                // Sizes come from originalMat, the full decoded image, not from the half-size
                // preview.
                int drawingWidth = originalMat.width(), drawingHeight = originalMat.height();
                // The same PreviewSize object is stored both in previewSize and in the static
                // WelbeTia.cameraView.
                WelbeTia.cameraView = previewSize = new PreviewSize(drawingWidth, drawingHeight);
                // An overlay size set earlier takes precedence; otherwise the default display's
                // size is used.
                final PreviewSize display = WelbeTia.overlayView != null
                        ? WelbeTia.overlayView : PreviewSize.fromDisplay(AppUtils.getDefaultDisplay(UploadImageActivity.this));
                // The longer display side is the reference: a 4000x3000 image on a 1080x2340
                // display gives scale = 4000 / 2340 ≈ 1.71.
                scaleFactor = (float) Math.max(display.width, display.height);
                scale = Math.max(drawingWidth, drawingHeight) / scaleFactor;
                WelbeTia.mapView = PreviewSize.fitPreview(display, previewSize);
                initOverlay(true);
                // sketchMat is rebuilt as a BGR copy of originalMat; onAlignmentConfirmed and
                // updateControls later draw into it and show it.
                sketchMat = new Mat();
                Imgproc.cvtColor(originalMat, sketchMat, Imgproc.COLOR_RGBA2BGR);
                // A new handler is made for each load and given, with the location, to the
                // extraction task. The task runs on the shared thread pool, so this method returns
                // before it finishes.
                handler = new AlignmentHandler(this);
                PeaksExtractionTask extractionTask = new PeaksExtractionTask(location, handler);
                extractionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Returning here keeps the pick button hidden while the extraction runs.
                return;
            } catch (Exception e) {
                e.getMessage();
                showErrorDialog(R.string.loading_exception_message, R.string.loading_exception_message);
                e.printStackTrace();
                resetAlignment();
                return;
            }
        }
        pickImageButton.setVisibility(View.VISIBLE);
    }

    public void onClickPickImage(View view) {
        // When permissions are missing, the pick continues from onRequestPermissionsResult once
        // they are granted.
        if (hasStoragePermissions()) {
            pickImageFromGallery();
            analyzeButton.setVisibility(View.GONE);
        } else {
            requestStoragePermissions();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_image);

        // Peak labels are prepared in the background for the shared PeakOverlay.INSTANCE while the
        // layout is set up.
        new PeakLabelTask(PeakOverlay.INSTANCE, getApplicationContext())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        final SharedPreferences preferences = getSharedPreferences("preference_file_key", Context.MODE_PRIVATE);
        // The altitude mode defaults to false and the distance mode to true when the preferences
        // hold no value.
        WelbeTia.setAltitudeMode(preferences.getBoolean("metricsEEUUOption", false));
        WelbeTia.setDistanceMode(preferences.getBoolean("peaksDistanceOverAltitude", true));
        pickImageButton = findViewById(R.id.pick_image_button);
        imageView = findViewById(R.id.preview_image);
        analyzeButton = findViewById(R.id.analyze_button);
        cancelButton = findViewById(R.id.cancel_button);
        resetButton = findViewById(R.id.reset_button);
        alignButton = findViewById(R.id.overlay_button);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setTitle(R.string.upload_image_title);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.show();
        // Runs after every view lookup above, because setAlignmentControls touches analyzeButton
        // and alignButton.
        setAlignmentControls(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_alignment, menu);
        // Kept so the other methods can show, hide or enable menu items; it stays null until this
        // first runs.
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selected item is disabled before it is handled. The search item is enabled again
        // only in onActivityResult.
        item.setEnabled(false);
        switch (item.getItemId()) {
            case android.R.id.home:
                // While manual alignment is active, Up confirms the alignment instead of closing
                // the activity.
                if (manualAlignment) onClickConfirmManualAlignment(null);
                else finish();
                return true;
            case R.id.action_search:
                if (hasStoragePermissions()) {
                    pickImageFromGallery();
                    item.setEnabled(false);
                } else {
                    requestStoragePermissions();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The pick goes on only once every needed permission is granted. A denial with no
        // rationale left for the first one asked means the user chose not to be asked again, so
        // the only route is the app's settings page.
        if (requestCode == 1) {
            // The grant array is not read item by item. Instead all needed permissions are checked
            // again, so the pick starts only when hasStoragePermissions agrees.
            if (grantResults.length > 0 && hasStoragePermissions()) {
                pickImageFromGallery();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permissions[0])) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.permission_require_title));
                builder.setMessage(getString(R.string.storage_permission_require));
                // The OK button opens this app's details page in system settings, where the
                // permissions can be granted by hand.
                builder.setPositiveButton(getString(R.string.option_ok), (dialogInterface, option) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    dialogInterface.dismiss();
                    startActivity(intent);
                });
                builder.create().show();
            }
        }
    }

    /**
     * Asks for exactly the permissions that hasStoragePermissions checks, for the same API levels,
     * and only the ones not yet granted.
     */
    public final void requestStoragePermissions() {
        ArrayList<String> toBeRequested = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                toBeRequested.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                toBeRequested.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
            }
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                toBeRequested.add(Manifest.permission.CAMERA);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                toBeRequested.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            for (String permission : REQUIRED_PERMISSIONS)
                if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED)
                    toBeRequested.add(permission);
        }
        // When nothing is missing no request is made, and so onRequestPermissionsResult is not
        // called.
        if (!toBeRequested.isEmpty()) {
            // Request code 1 is shared with the gallery pick, but the two results come through
            // different callbacks.
            ActivityCompat.requestPermissions(this, toBeRequested.toArray(new String[]{}), 1);
        }
    }

    /**
     * The chosen image comes back to onActivityResult under request code 1.
     */
    public final void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, 1);
    }

    @SuppressLint("InlinedApi")
    public final Uri downscaleImage(ExifInterface exifReader, Uri selectedImage) throws IOException {
        int width, height;
        try {
            // A missing width or length tag makes parseInt throw. Both sizes then become -1, and
            // the sizes are taken from the decoded bitmap instead.
            width = Integer.parseInt(exifReader.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
            height = Integer.parseInt(exifReader.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
            try {
                int orientation = Integer.parseInt(exifReader.getAttribute(ExifInterface.TAG_ORIENTATION));
                // For 90 or 270 degree orientations width and height are swapped, so the sizes
                // compared below are those of the upright image.
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    int temp = width;
                    width = height;
                    height = temp;
                }
            } catch (Exception e) {
                // An unreadable orientation keeps the Exif size as it is
            }
        } catch (Exception e) {
            width = height = -1;
        }

        Bitmap bitmap = null;
        // The bitmap is decoded here only when Exif gave no sizes, and is reused below if a
        // downscale is needed.
        if (width < 0 || height < 0) {
            bitmap = AppUtils.loadBitmap(getContentResolver(), selectedImage);
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }

        // The limit is the longer side of the largest picture size of the first rear-facing
        // camera; without such a camera the image keeps its size.
        int maximum = -1;
        for (int cameraId = 0; cameraId < Camera.getNumberOfCameras(); cameraId++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            if (info.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                Camera camera = Camera.open(cameraId);
                List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
                camera.release();
                for (Camera.Size size : sizes) {
                    maximum = Math.max(maximum, Math.max(size.height, size.width));
                }
                break;
            }
        }

        // Scaling happens only when a side exceeds the camera's largest picture side; otherwise
        // the original URI is returned unchanged.
        if (maximum > 0 && (width > maximum || height > maximum)) {
            Bitmap inputImage = bitmap != null ? bitmap :
                    AppUtils.loadBitmap(getContentResolver(), selectedImage);
            int scaledWidth, scaledHeight;
            if (height > width) {
                scaledHeight = maximum;
                // Integer steps keep the ratio only roughly. For example, maximum 4000 with
                // 3000x6000 gives 4000*100/6000 = 66, then 66*3000/100 = 1980, so the result is
                // 1980x4000.
                scaledWidth = maximum * 100 / height * width / 100;
            } else {
                // A square image takes this branch, and both sides become maximum.
                scaledWidth = maximum;
                scaledHeight = maximum * 100 / width * height / 100;
            }
            inputImage = Bitmap.createScaledBitmap(inputImage, scaledWidth, scaledHeight, false);
            Mat mat = new Mat();
            Bitmap imageBitmap = inputImage.copy(Bitmap.Config.ARGB_8888, true);
            Utils.bitmapToMat(imageBitmap, mat, false);
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2RGBA);
            // The scaled image is written as a JPEG at the storage path for "tmp". Both the
            // returned URI and imagePath point to that file from then on.
            final String outputPath = OriginalsStorage.getJpgPath("tmp");
            Imgcodecs.imwrite(outputPath, mat);
            selectedImage = Uri.fromFile(new File(outputPath));
            imagePath = outputPath;
        }

        return selectedImage;
    }

    /**
     * A false flipped means the photo's Exif model matched this device, so the live camera's
     * angles are used. Otherwise the angles are derived from Exif focal lengths, and 65 by 40
     * degrees is the fallback. Its final value of flipped tells whether the angles are a default
     * (true) or were measured or computed (false).
     */
    public final FieldOfView computeFieldOfView(ExifInterface exifReader) {
        FieldOfView fov;
        if (!flipped) {
            showProgress(TaskType.IMAGE_FOV_FROM_CAMERA);
            try {
                // Trying to read view angles from the camera module
                fov = getCameraFieldOfView();
            } catch (NullPointerException e) {
                e.getMessage();
                flipped = true;
                // Reached when no rear-facing camera can be opened; flipped is set so the
                // angles are known to be a default.
                fov = new FieldOfView(65.0f, 40.0f);
            }
            // The Exif digital zoom ratio narrows both angles. For example, a ratio of 2 turns 66
            // by 40 into 33 by 20, while 0 or a missing tag leaves them as they are. A non-numeric
            // value throws, and onActivityResult's catch handles it.
            String digitalZoom = exifReader.getAttribute(ExifInterface.TAG_DIGITAL_ZOOM_RATIO);
            if (digitalZoom != null) {
                float value = Float.parseFloat(digitalZoom);
                if (value > 0.0f) {
                    fov.horizontalAngle /= value;
                    fov.verticalAngle /= value;
                }
            }
        } else {
            // Trying to compute the angles from Exif
            try {
                double focalLength = exifReader.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, -1);
                double f35mmLength = exifReader.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, -1); // 35mm
                // A subject distance of 0 or less, the default here, makes the focus distance be
                // estimated as the hyperfocal distance below.
                double subjectDistance = exifReader.getAttributeDouble(ExifInterface.TAG_SUBJECT_DISTANCE, 0);
                // Without both focal lengths no angle is derived, and the 65x40 default below is
                // used with flipped left true.
                if (focalLength <= 0 || f35mmLength <= 0) {
                    fov = null;
                } else {
                    double focusDistanceMeters;
                    if (!(subjectDistance <= 0)) {
                        focusDistanceMeters = subjectDistance;
                    } else {
                        double aperture = exifReader.getAttributeDouble(ExifInterface.TAG_APERTURE_VALUE, -1);
                        // The diagonal of a 36x24 mm frame, about 43.27 mm. Dividing it by the
                        // crop factor approximates the phone sensor's diagonal.
                        final double KNOWN_DIAG = Math.sqrt(Math.pow(36, 2) + Math.pow(24, 2));
                        double cropFactor = f35mmLength / focalLength;
                        double phoneDiagonalApprox = KNOWN_DIAG / cropFactor;
                        // Circle of confusion taken as the sensor diagonal / 1440
                        double hyperfocalMm = Math.pow(focalLength, 2) / (aperture * (phoneDiagonalApprox / 1440));
                        focusDistanceMeters = hyperfocalMm / 1000;
                    }
                    double focusDistanceMm = focusDistanceMeters * 1000;
                    // For a missing aperture (-1), the hyperfocal value is negative, the object
                    // distance is not positive, and magnification falls to 0.
                    double objectDistanceMm = focusDistanceMm - focalLength;
                    double cropFactor = f35mmLength / focalLength;
                    double magnification;
                    if (objectDistanceMm > 0){
                        magnification = (focalLength / objectDistanceMm);
                    } else {
                        magnification = 0;
                    }
                    // The 35 mm equivalent focal length is corrected by magnification. In the
                    // example, 2044 - 4.25 gives a magnification of about 0.0021, so 4.25 * 6.12 *
                    // 1.0021 ≈ 26.05 mm.
                    double equivalentFocalLength = focalLength * cropFactor * (magnification + 1);
                    // The horizontal angle comes from the 36 mm frame width: 2 * atan(36 / (2 *
                    // 26.05)) ≈ 69.3 degrees.
                    double hfov = 2 * Math.atan2(36, 2 * equivalentFocalLength) * 180 / Math.PI;
                    double imageWidth = exifReader.getAttributeDouble(ExifInterface.TAG_IMAGE_WIDTH, 0);
                    double imageHeight = exifReader.getAttributeDouble(ExifInterface.TAG_IMAGE_LENGTH, 0);
                    // The vertical angle is the horizontal one scaled by the Exif height over
                    // width, for example 69.3 * 3000 / 4000 ≈ 52 degrees.
                    double vfov = hfov * imageHeight / imageWidth;
                    fov = new FieldOfView((float) hfov, (float) vfov);
                }
            } catch (Exception e) {
                // Any failure while reading or computing leaves fov null, so the default angles
                // below are used.
                e.printStackTrace();
                fov = null;
            }
            if (fov == null) {
                fov = new FieldOfView(65.0f, 40.0f);
            } else {
                // The Exif-derived angles are kept, and flipped is cleared to record that
                // they came from a real calculation.
                flipped = false;
            }
        }
        return fov;
    }

}
