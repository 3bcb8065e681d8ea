/*
 * Captures a still picture after autofocus, then saves it with a peak overlay, a watermark, a JSON
 * sidecar and EXIF tags. The singleton INSTANCE is handed to the legacy Camera API as its focus,
 * shutter, JPEG and error callback. A successful focus picks the picture size and takes the
 * picture, the shutter callback snapshots sensor orientation, and the JPEG callback wraps the
 * bytes in a PictureSaveTask handed to the shared processor. The task's background step writes and
 * post-processes the files, and its completion step clears the shared peak list and capturing flag
 * before notifying the listener. Static fields carry the state that the callbacks and the task
 * share.
 */
package app.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.system.OsConstants;

import androidx.exifinterface.media.ExifInterface;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.R;
import com.welbetia.ar.control.WelbeTia;

import app.util.AppUtils;

import app.ui.SensorOrientation;

import app.peaks.OriginalsStorage;
import app.peaks.Preferences;
import app.peaks.PreviewSize;
import app.peaks.StorageUtils;

import app.capture.Location2;
import app.capture.RankedPeak;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Range;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * A single-element enum, so one shared instance can be registered as the camera's callback for
 * focus, shutter, JPEG and errors; that is why the callbacks keep their state in static fields
 * rather than instance fields.
 */
public enum PictureCapture implements Camera.AutoFocusCallback, Camera.PictureCallback, Camera.ShutterCallback, Camera.ErrorCallback {

    INSTANCE;

    /**
     * Outcome of a file write. The labels double as the String results doInBackground returns, and
     * onPostExecute tells them apart from a saved file path by string comparison.
     */
    public enum SaveResult {
        SUCCESS("SUCCESS"),
        FAIL("FAIL_PROCESSING"),
        FAIL_NO_SPACE("NO_SPACE");

        /**
         * Compared with the task's String result in onPostExecute: FAIL maps to a processing error
         * and FAIL_NO_SPACE to a no-space error.
         */
        public String label;

        SaveResult(String label) {
            this.label = label;
        }
    }

    /**
     * Cleared on each error path and when a save finishes; this code only resets it, so the code
     * that starts a capture is the one that sets it.
     */
    public static boolean capturing = false;
    /**
     * Receives each PictureSaveTask built in onPictureTaken and decides how it runs; it must be
     * set before a picture is taken.
     */
    public static PictureProcessor processor;
    /**
     * Orientation snapshot taken in onShutter and passed to the save task, whose location array
     * feeds the JSON sidecar and the GPS EXIF tags.
     */
    public static SensorOrientation.OrientationSnapshot shutterData;
    /**
     * Receives shutter, success and error events. Only onError checks it for null, so it must be
     * set before autofocus is requested.
     */
    public static CaptureListener listener;

    /**
     * Peaks to draw on the saved picture. drawPeaks reads it, and it is cleared after every save
     * attempt and when the camera returns no data.
     */
    public static final List<RankedPeak> peaks = new ArrayList<>();
    /**
     * Combined in drawPeaks with the task's scaleFactor to turn a peak's rank and index into
     * picture pixels.
     */
    public static float scaleX;
    public static float scaleY;
    /**
     * Chosen once: choosePictureSize does nothing while this is non-null, so the first chosen size
     * is reused by later captures.
     */
    public static Camera.Size pictureSize = null;
    /**
     * Expected picture geometry built from pictureSize. doInBackground replaces it when the
     * decoded picture has other dimensions, and the replacement then serves later captures too.
     */
    public static PictureParams pictureParams = null;
    /**
     * Gives the timestamp part of file base names down to the second, so two pictures in the same
     * second share a base name.
     */
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

    /**
     * Picks the supported picture size whose aspect ratio is closest to the preview's, then builds
     * pictureParams from it. Ratios are long side over short side, so orientation does not matter.
     * The tolerance starts at 0 and grows by 0.05 per pass until some size falls within it. Within
     * a pass a match replaces the current choice only if it is wider, so the widest size of the
     * first matching pass wins.
     */
    public final void choosePictureSize(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        if (pictureSize == null) {
            PreviewSize sizeFrame = WelbeTia.cameraView;
            double previewRatio = Math.max(sizeFrame.height, sizeFrame.width) / (double) Math.min(sizeFrame.height, sizeFrame.width);

            // widen the accepted aspect-ratio tolerance until a size matches, preferring the widest one
            List<Camera.Size> picSizes = params.getSupportedPictureSizes();
            // Example: a 1080 by 1920 preview gives a ratio of 1.778. Sizes 3840x2160 and
            // 1920x1080 both match at tolerance 0, and 3840x2160 is kept because it is wider. If
            // only 4032x3024 (ratio 1.333) is offered, the loop runs until the tolerance passes
            // 0.444.
            double difRatio = 0;
            do {
                for (Camera.Size s : picSizes) {
                    double ratio = Math.max(s.height, s.width) / (double) Math.min(s.height, s.width);

                    boolean largeEnough = pictureSize == null || s.width > pictureSize.width;
                    boolean closeRatio = Math.abs(ratio - previewRatio) <= difRatio;
                    if (closeRatio && largeEnough) {
                        pictureSize = s;
                    }
                }
                difRatio += 0.05;
            } while (pictureSize == null);

            // Arguments are preview height, preview width, picture height and picture width, in
            // the constructor's order.
            pictureParams = new PictureParams(WelbeTia.cameraView.height, WelbeTia.cameraView.width, pictureSize.height, pictureSize.width);
        }
    }

    /**
     * Any camera error ends the capture; the listener is told only if one is set.
     */
    @Override
    public void onError(int error, Camera camera) {
        capturing = false;

        if (listener != null) {
            listener.onCaptureError(CaptureListener.CaptureError.CAMERA_ERROR);
        }
    }

    /**
     * On a successful focus, applies the chosen picture size and resets zoom before shooting. On a
     * failed focus, ends the capture with AUTOFOCUS_ERROR and takes no picture.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (success) {
            Camera.Parameters parameters = camera.getParameters();

            choosePictureSize(camera);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            if (parameters.isZoomSupported()) {
                parameters.setZoom(0);
            }
            camera.setParameters(parameters);
            // Set before shooting; this code does not clear it again.
            WelbeTia.matchingPaused = true;

            // This instance serves as both the shutter callback and the JPEG callback. The raw
            // callback is null, so only compressed data reaches onPictureTaken.
            camera.takePicture(this, null, this);

        } else {
            capturing = false;
            listener.onCaptureError(CaptureListener.CaptureError.AUTOFOCUS_ERROR);
        }
    }

    /**
     * Receives the JPEG bytes. Missing or empty data ends the capture with PROCESSING_IMAGE_ERROR
     * and discards the peaks. Otherwise the bytes and the shutter snapshot go to the processor
     * inside a new save task.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        if (data == null || data.length == 0) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("picture byte[] data array null or length==0"));
            capturing = false;
            peaks.clear();
            listener.onCaptureError(CaptureListener.CaptureError.PROCESSING_IMAGE_ERROR);
        } else {
            PictureSaveTask saveTask = new PictureSaveTask(this, data, shutterData);
            processor.process(saveTask);
        }
    }

    /**
     * Runs at exposure, before the JPEG arrives, so the orientation and location snapshot belongs
     * to the moment the picture was taken rather than to the later save.
     */
    @Override
    public void onShutter() {
        listener.onShutter();
        shutterData = WelbeTia.sensorProvider.new OrientationSnapshot();
    }

    /**
     * Picture dimensions normalised to long and short sides, plus the vertical offset that aligns
     * overlay coordinates measured on the preview with the picture.
     */
    public static class PictureParams {
        public int longSide;
        public int shortSide;
        public int offset;
        public boolean needsAdjustment;

        public PictureParams(int previewHeight, int previewWidth, int pictureHeight, int pictureWidth) {
            this.shortSide = Math.min(pictureWidth, pictureHeight);
            this.longSide = Math.max(pictureWidth, pictureHeight);

            int sPreviewSide = Math.min(previewHeight, previewWidth);
            int lPreviewSide = Math.max(previewHeight, previewWidth);

            // vertical margin between the picture and the preview frame scaled to the picture's long side
            this.offset = Math.round((pictureHeight - (sPreviewSide * (this.longSide / (float) lPreviewSide))) / 2);

            // Any nonzero offset, positive or negative, sets the flag. Matching aspect ratios
            // leave it false, and the sidecar stores it as pictureResized.
            if (this.offset != 0) {
                this.needsAdjustment = true;
                FirebaseCrashlytics.getInstance().log("PICTURE CONF - Image needs adjustment: " + this.needsAdjustment);
                FirebaseCrashlytics.getInstance().log("PICTURE CONF - frameHeight: " + previewHeight +
                        " frameWidth " + previewWidth +
                        " pictureHeight " + pictureHeight +
                        " pictureWidth " + pictureWidth +
                        "offset " + this.offset);
            }
        }
    }

    /**
     * onShutter comes from the camera shutter; the other two come from the error paths or from
     * onPostExecute.
     */
    public interface CaptureListener {
        void onPictureSaved(String picturePath, PictureCapture task);

        void onCaptureError(CaptureError error);

        void onShutter();

        enum CaptureError {
            AUTOFOCUS_ERROR, CAMERA_ERROR, NO_SPACE_ERROR, PROCESSING_IMAGE_ERROR;
        }
    }

    /**
     * Decides how and when a save task runs; the capture code only constructs the task and hands
     * it over.
     */
    public interface PictureProcessor {
        void process(PictureSaveTask saveTask);
    }

    /**
     * Raw AsyncTask that turns one JPEG into the saved outputs. doInBackground writes the
     * original, corrects orientation, draws peaks, watermarks, and writes the sidecar, the final
     * picture and its EXIF, returning a path or a SaveResult label. onPostExecute reports that
     * result to the listener.
     */
    public static class PictureSaveTask extends AsyncTask {
        /**
         * JSON records of the peaks actually drawn, filled by drawPeaks and stored in the sidecar.
         * It is separate from the static PictureCapture.peaks, which holds the source peaks.
         */
        public final JSONArray peaks = new JSONArray();
        public final PictureCapture capture;
        public final SensorOrientation.OrientationSnapshot metadata;
        /**
         * Nulled once written to disk, so the encoded bytes can be freed while the decoded picture
         * is processed.
         */
        public byte[] jpegData;
        /**
         * Holds the raw original first and the final picture later; fixRotation reads EXIF from it
         * while it still names the original.
         */
        public String filePath;
        public String baseName;
        /**
         * Set in doInBackground before drawPeaks runs, and written to the sidecar as
         * pic-scale-factor.
         */
        public float scaleFactor;
        /**
         * Working picture: drawPeaks reads and overwrites it, and addWatermark draws into it in
         * place.
         */
        public Mat image;

        public PictureSaveTask(PictureCapture capture, byte[] data, SensorOrientation.OrientationSnapshot sensorData) {
            this.jpegData = data;
            this.metadata = sensorData;
            this.capture = capture;
        }

        /**
         * Blends the watermark drawable into the bottom-left corner of the picture, in place. The
         * drawable is loaded with its alpha channel and scaled to 30% of the picture width,
         * keeping its aspect. The area under it is darkened, then the watermark is composited
         * through its normalised alpha. Any error is recorded, and the picture goes on through the
         * save as it stands at that point.
         */
        public static void addWatermark(Mat image) {
            try {
                // watermark drawable
                Mat original = Utils.loadResource(WelbeTia.appContext, R.drawable.watermark, Imgcodecs.IMREAD_UNCHANGED);

                // Example: a picture 4032 pixels wide gets a watermark about 1210 pixels wide,
                // with its height scaled by the same factor.
                float scaleFactor = image.width() * 0.3f / original.width();
                Imgproc.resize(original, original, new Size(original.cols() * scaleFactor,
                        original.rows() * scaleFactor));

                int x = 0, y = 0;
                // offsetX and offsetY are the first and end rows of the region, which spans the
                // watermark's height measured up from the bottom edge.
                int offsetX = image.rows() - original.rows() - y;
                int offsetY = image.rows() - y;
                int width = original.cols() + x;

                // Takes the bottom rows and the columns from 0 to the watermark width. submat
                // shares memory, so each write to roiMat changes image.
                Mat roiMat = image.submat(new Range(offsetX, offsetY), new Range(x, width));
                Mat overlay = new Mat(roiMat.size(), CvType.CV_8UC3, new Scalar(0, 0, 0));
                // Blends 30% black into the region, darkening it to 70% brightness behind the
                // watermark.
                Core.addWeighted(overlay, 0.3, roiMat, 0.7, 0.0, roiMat);
                overlay.release();

                Mat mask = new Mat();
                Mat watermarkAlpha = new Mat();
                // Channel 3 is alpha. Stretching it to 0..255 and expanding it to three channels
                // gives a per-pixel mask with the picture's channel count.
                Core.extractChannel(original, mask, 3);
                Core.normalize(mask, mask, 0, 255, Core.NORM_MINMAX);
                Imgproc.cvtColor(mask, watermarkAlpha, Imgproc.COLOR_GRAY2BGR);
                mask.release();

                // Saturating subtraction dims the background in proportion to the mask, fully
                // where the watermark is opaque.
                Core.subtract(roiMat, watermarkAlpha, roiMat);

                // The inverted mask is subtracted from the watermark colours, so transparent
                // pixels drop to 0 while opaque ones keep their colour.
                Core.bitwise_not(watermarkAlpha, watermarkAlpha);
                Imgproc.cvtColor(original, original, Imgproc.COLOR_BGRA2BGR);
                Core.subtract(original, watermarkAlpha, original);
                watermarkAlpha.release();

                // Adding the weighted watermark onto the dimmed background completes the blend;
                // saturation caps each channel at 255.
                Core.add(roiMat, original, roiMat);
                original.release();

                FirebaseCrashlytics.getInstance().log("addWatermark completed");
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        /**
         * Reads the EXIF orientation of the file at filePath and turns the decoded picture to
         * match. Returns true only when it changed the Mat, which tells the caller to rewrite the
         * file.
         */
        public final boolean fixRotation(Mat toCheckMat) throws IOException {
            //check if picture is rotated in exif and rotate image
            ExifInterface pictureExif = new ExifInterface(new File(filePath).getAbsolutePath());
            int orientationValue = Integer.parseInt(pictureExif.getAttribute(ExifInterface.TAG_ORIENTATION));

            FirebaseCrashlytics.getInstance().log("Picture orientation " + orientationValue);

            // Under the EXIF standard, values 6 and 8 mean the stored image needs a quarter turn
            // to display upright, one clockwise and one anticlockwise. Any other value leaves the
            // Mat unchanged.
            if (orientationValue == 6) {
                // Transposing swaps width and height. The flip then sets the direction of the
                // quarter turn: around the x axis here, around the y axis for value 8.
                Core.flip(toCheckMat.t(), toCheckMat, 0);
                FirebaseCrashlytics.getInstance().log("check and fix image rotation 90");
                return true;
            } else if (orientationValue == 8) {
                Core.flip(toCheckMat.t(), toCheckMat, 1);
                FirebaseCrashlytics.getInstance().log("check and fix image rotation 180");
                return true;
            }
            return false;
        }

        /**
         * Copies a finished picture into the shared gallery. It decodes the file, re-encodes it as
         * JPEG at quality 100 and inserts the bytes through MediaStore under DCIM/WelbeTia.
         * Returns FAIL when the source is missing; the source is deleted only after a successful
         * insert.
         */
        public static SaveResult copyToGallery(String sourceFilePath, String fileName) {
            File sourceFile = new File(sourceFilePath);
            SaveResult result = SaveResult.FAIL;
            if (!sourceFile.exists()) {
                return result;
            }

            result = SaveResult.SUCCESS;
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                // Bitmap compression writes no EXIF, so the gallery copy carries no tags until
                // doInBackground adds them afterwards.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);
                byte[] bytes = byteStream.toByteArray();

                String relativePath = Environment.DIRECTORY_DCIM + File.separator + "WelbeTia";
                result = insertIntoMediaStore(relativePath, fileName, bytes);

                byteStream.flush();
                byteStream.close();
                bitmap.recycle();

                if (SaveResult.SUCCESS.equals(result)) {
                    deleteIfExists(sourceFilePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @TargetApi(29)
        public static SaveResult insertIntoMediaStore(String relativePath, String fileName, byte[] bytes) {
            SaveResult saveResult = SaveResult.SUCCESS;
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            ContentResolver resolver = WelbeTia.appContext.getContentResolver();

            OutputStream stream = null;
            try {
                Uri publicUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                if (publicUri == null) {
                    throw new IOException("Failed to create new MediaStore record.");
                }

                stream = resolver.openOutputStream(publicUri);
                if (stream == null) {
                    throw new IOException("Failed to get output stream.");
                }

                writeBytes(stream, bytes);
                stream.flush();
                stream.close();

            } catch (Exception e) {
                e.printStackTrace();
                saveResult = SaveResult.FAIL;
                FirebaseCrashlytics.getInstance().log("writeOriginalImage-CameraShutter");
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                if (stream != null) {
                    try {
                        stream.flush();
                        stream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return saveResult;
        }

        /**
         * Writes bytes to a plain file. A path that cannot be opened gives FAIL, write errors are
         * classified by writeBytes, and the stream is flushed and closed whether or not the write
         * succeeded.
         */
        public static SaveResult writeFile(String destinationFilePath, byte[] bytes) {
            SaveResult saveResult = SaveResult.SUCCESS;
            OutputStream stream = null;
            try {
                stream = new FileOutputStream(destinationFilePath);
                saveResult = writeBytes(stream, bytes);

            } catch (FileNotFoundException e) {
                saveResult = SaveResult.FAIL;
                FirebaseCrashlytics.getInstance().log("writeOriginalImage-CameraShutter");
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                if (stream != null) {
                    try {
                        stream.flush();
                        stream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return saveResult;
        }

        /**
         * Maps write failures to a SaveResult: an IOException caused by ENOSPC becomes
         * FAIL_NO_SPACE, and any other exception becomes FAIL. Trace: when the disk is full while
         * writeFile saves the original, writeBytes returns FAIL_NO_SPACE, doInBackground returns
         * its label NO_SPACE, and onPostExecute reports NO_SPACE_ERROR.
         */
        public static SaveResult writeBytes(OutputStream stream, byte[] bytes) {
            SaveResult result = SaveResult.SUCCESS;
            try {
                stream.write(bytes);

            } catch (IOException e) {
                boolean isNoSpaceLeft = false;
                // ErrnoException and OsConstants exist from Lollipop on, so older devices classify
                // every write IOException as FAIL.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    if (e.getCause() != null && e.getCause() instanceof ErrnoException) {
                        if (((ErrnoException) (e.getCause())).errno == OsConstants.ENOSPC) {
                            isNoSpaceLeft = true;
                        }
                    }
                }
                if (isNoSpaceLeft) {
                    result = SaveResult.FAIL_NO_SPACE;
                    FirebaseCrashlytics.getInstance().recordException(new Exception("no space to save picture"));
                } else {
                    result = SaveResult.FAIL;
                    FirebaseCrashlytics.getInstance().log("writeOriginalImage-CameraShutter");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                e.printStackTrace();
            } catch (Exception e) {
                result = SaveResult.FAIL;
                FirebaseCrashlytics.getInstance().log("writeOriginalImage-CameraShutter");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return result;
        }

        @Override
        public void onPostExecute(Object result) {
            String filePath = (String) result;

            PictureCapture.peaks.clear();

            capturing = false;

            // null or FAIL_PROCESSING means a processing error, NO_SPACE means storage ran out,
            // and any other string is taken as the saved picture path.
            if (filePath == null || filePath.equals(SaveResult.FAIL.label)) {
                listener.onCaptureError(CaptureListener.CaptureError.PROCESSING_IMAGE_ERROR);

            } else if (filePath.equals(SaveResult.FAIL_NO_SPACE.label)) {
                listener.onCaptureError(CaptureListener.CaptureError.NO_SPACE_ERROR);

            } else {
                listener.onPictureSaved(filePath, capture);
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            // params[0] must be a Boolean (execute(true) passes an Object[] to this raw task). When
            // it is false, nothing is saved and the FAIL label is returned.
            Boolean ownPicture = (Boolean) params[0];
            String result = SaveResult.FAIL.label;

            if (ownPicture) {
                // The base name ties together the original JPEG, the sidecar JSON and the final
                // picture of one capture.
                String timestamp = timestampFormat.format(new Date());
                baseName = "PKLNS_" + timestamp;
                filePath = OriginalsStorage.getJpgPath(baseName);
                baseName = "PKLNS_" + timestamp;
                // From Q on, originals go through OriginalsStorage. Before Q they go into an
                // Originals folder under DCIM with a .nomedia file, which keeps them out of media
                // scans.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    filePath = OriginalsStorage.getJpgPath(baseName);
                } else {
                    File dir = new File(StorageUtils.getDcimDirectory(), "Originals");
                    StorageUtils.ensureDirectoryExists(dir);
                    StorageUtils.createNoMediaFile(dir);
                    filePath = dir.getPath() + File.separator + baseName + ".jpg";
                }
                // The camera bytes are stored untouched first. A failed write returns its label,
                // FAIL or NO_SPACE, and produces nothing else.
                SaveResult saveResult = writeFile(filePath, jpegData);
                if (!SaveResult.SUCCESS.equals(saveResult)) {
                    return saveResult.label;
                }
                jpegData = null;

                // E.g. longSide 4032 with an on-screen preview 1920 wide gives 2.1, the factor
                // drawPeaks applies to the overlay coordinates (already scaled by scaleX/scaleY).
                scaleFactor = (float) pictureParams.longSide / WelbeTia.mapView.width;

                // Decodes the stored original into a three-channel BGR Mat; an empty Mat means the
                // file could not be read as an image.
                Mat toCheckMat = Imgcodecs.imread(filePath, Imgcodecs.IMREAD_COLOR);

                if (toCheckMat.empty()) {

                    deleteIfExists(filePath);
                    FirebaseCrashlytics.getInstance().log("picture path " + filePath);
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Original image corrupted or invalid"));
                    result = SaveResult.FAIL.label;
                    return result;
                }

                Mat picture = toCheckMat;

                // Any size other than long side by short side triggers the EXIF check. A mismatch
                // that survives rotation rebuilds pictureParams from the real size, because
                // drawPeaks needs a bitmap of exactly the Mat's size.
                if (picture.width() != pictureParams.longSide || picture.height() != pictureParams.shortSide) {
                    try {
                        boolean hasBeenRotated = fixRotation(picture);

                        if (hasBeenRotated) {
                            FirebaseCrashlytics.getInstance().log("image had to be rotated");
                            // Overwrites the original with the turned pixels; imwrite writes no
                            // orientation tag, so the file's layout and its decoded size now
                            // agree.
                            Imgcodecs.imwrite(filePath, picture);
                        }

                        if (picture.height() != pictureParams.shortSide || picture.width() != pictureParams.longSide) {
                            FirebaseCrashlytics.getInstance().log("Image have different size than expected: "
                                    + "capture width " + picture.width()
                                    + " capture height " + picture.height()
                                    + " pictureParams width " + pictureParams.longSide + "pictureParams original height"
                                    + pictureParams.shortSide + "pictureParams height" + pictureParams.shortSide);
                            FirebaseCrashlytics.getInstance().recordException(new Exception("picture values different"));
                            // This also recomputes offset and needsAdjustment against the preview,
                            // and the new value stays in the static field for later captures.
                            pictureParams = new PictureParams(WelbeTia.cameraView.height, WelbeTia.cameraView.width, picture.height(), picture.width());
                        }
                    } catch (IOException e) {
                        FirebaseCrashlytics.getInstance().log("Failed to read orientation from exif");
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                image = picture;

                // With no peaks, the picture skips drawing and goes straight to the watermark.
                if (!PictureCapture.peaks.isEmpty()) {
                    try {
                        image = drawPeaks(pictureParams.longSide, pictureParams.shortSide, pictureParams.offset);
                        // bitmapToMat leaves four channels, while the watermark blend uses a
                        // three-channel overlay, so alpha is dropped here.
                        Imgproc.cvtColor(image, image, Imgproc.COLOR_BGRA2BGR);
                    } catch (OutOfMemoryError | Exception error) {

                        // Any drawing failure, including running out of memory on the full-size
                        // bitmap, deletes the original and ends with FAIL.
                        deleteIfExists(filePath);
                        FirebaseCrashlytics.getInstance().log("picture parameters.getWidth " + pictureParams.longSide + " picture parameters.getHeight " + pictureParams.shortSide + " capture width " + image.cols() + " capture height " + image.rows());
                        FirebaseCrashlytics.getInstance().recordException(error);
                        return SaveResult.FAIL.label;
                    }
                }

                addWatermark(image);

                // The sidecar sits beside the original with the same base name and a .json
                // extension. Peaks are already drawn by now, so the JSON holds their picture
                // coordinates.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String fullJsonPath = OriginalsStorage.getJsonPath(baseName);
                    writeMetadataJson(fullJsonPath, pictureParams.needsAdjustment, pictureParams.longSide, pictureParams.shortSide, metadata);
                } else {
                    File dir = new File(StorageUtils.getDcimDirectory(), "Originals");
                    StorageUtils.ensureDirectoryExists(dir);
                    StorageUtils.createNoMediaFile(dir);
                    String fullJsonPath = dir.getPath() + File.separator + baseName + ".json";
                    writeMetadataJson(fullJsonPath, pictureParams.needsAdjustment, pictureParams.longSide, pictureParams.shortSide, metadata);
                }


                // On Q the final picture goes to private storage first and reaches the gallery
                // through copyToGallery; earlier versions write it straight to the public path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    filePath = OriginalsStorage.getPrivateJpgPath(baseName);
                } else {
                    filePath = OriginalsStorage.getPublicJpgPath(baseName);
                }

                // Writes the overlaid, watermarked picture. OpenCV writes none of the camera's
                // EXIF, so the tags are copied next.
                Imgcodecs.imwrite(filePath, image);

                try {
                    Float[] coords = metadata.location;
                    // EXIF comes from the raw original. Failures here are only logged and do not
                    // fail the save.
                    writeExif(coords, OriginalsStorage.getJpgPath(baseName), filePath);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().log("Failed to generate exif");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                // picture and image can be this same Mat, so it is released only after the last
                // write.
                toCheckMat.release();
                result = filePath;

                // On Q the private picture is copied into MediaStore. The result becomes a
                // DCIM-relative path, and that is what the listener receives.
                // A failed copy fails the save.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (!SaveResult.SUCCESS.equals(copyToGallery(result, baseName))) {
                        return SaveResult.FAIL.label;
                    }
                    result = Environment.DIRECTORY_DCIM + File.separator + "WelbeTia" + File.separator + baseName + ".jpg";
                    String publicPath = OriginalsStorage.getPublicJpgPath(baseName);
                    // copyToGallery deleted the private file, so the tags come from the raw original
                    writeExif(metadata.location, OriginalsStorage.getJpgPath(baseName), publicPath);
                }
            }

            return result;
        }

        /**
         * Copies GPS position and camera EXIF tags from the raw original at privatePath to the
         * picture at publicPath. GPS tags are written and saved first. If either file cannot be
         * opened, the camera tags are skipped. coords uses the snapshot layout, with index 1 for
         * latitude and index 2 for longitude.
         */
        public static void writeExif(Float[] coords, String privatePath, String publicPath) {

            ExifInterface originalsJpgExif = null;
            try {
                originalsJpgExif = new ExifInterface(new File(privatePath).getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }

            ExifInterface photoFileExif = null;

            try {
                photoFileExif = new ExifInterface(new File(publicPath).getAbsolutePath());
                writeGpsTags(photoFileExif, coords[1], coords[2]);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (originalsJpgExif == null || photoFileExif == null) {
                return;
            }

            if (originalsJpgExif.getAttribute(ExifInterface.TAG_F_NUMBER) != null) {
                photoFileExif.setAttribute(ExifInterface.TAG_F_NUMBER, originalsJpgExif.getAttribute(ExifInterface.TAG_F_NUMBER));
            }

            if (originalsJpgExif.getAttribute(ExifInterface.TAG_FLASH) != null) {
                photoFileExif.setAttribute(ExifInterface.TAG_FLASH, originalsJpgExif.getAttribute(ExifInterface.TAG_FLASH));
            }

            if (originalsJpgExif.getAttribute(ExifInterface.TAG_DATETIME) != null) {
                photoFileExif.setAttribute(ExifInterface.TAG_DATETIME, originalsJpgExif.getAttribute(ExifInterface.TAG_DATETIME));
            }

            if (originalsJpgExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null) {
                photoFileExif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, originalsJpgExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
            }

            if (originalsJpgExif.getAttribute(ExifInterface.TAG_MODEL) != null) {
                photoFileExif.setAttribute(ExifInterface.TAG_MODEL, originalsJpgExif.getAttribute(ExifInterface.TAG_MODEL));
            }

            if (originalsJpgExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null) {
                photoFileExif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, originalsJpgExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
            }

            if (originalsJpgExif.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY) != null) {
                photoFileExif.setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, originalsJpgExif.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY));
            }

            if (originalsJpgExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null) {
                photoFileExif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, originalsJpgExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
            }

            if (originalsJpgExif.getAttribute(ExifInterface.TAG_MAKE) != null) {
                photoFileExif.setAttribute(ExifInterface.TAG_MAKE, originalsJpgExif.getAttribute(ExifInterface.TAG_MAKE));
            }

            // These three tags are copied only from Android N on.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {

                if (originalsJpgExif.getAttribute(ExifInterface.TAG_EXPOSURE_MODE) != null) {
                    photoFileExif.setAttribute(ExifInterface.TAG_EXPOSURE_MODE, originalsJpgExif.getAttribute(ExifInterface.TAG_EXPOSURE_MODE));
                }

                if (originalsJpgExif.getAttribute(ExifInterface.TAG_APERTURE_VALUE) != null) {
                    photoFileExif.setAttribute(ExifInterface.TAG_APERTURE_VALUE, originalsJpgExif.getAttribute(ExifInterface.TAG_APERTURE_VALUE));
                }

                if (originalsJpgExif.getAttribute(ExifInterface.TAG_BRIGHTNESS_VALUE) != null) {
                    photoFileExif.setAttribute(ExifInterface.TAG_BRIGHTNESS_VALUE, originalsJpgExif.getAttribute(ExifInterface.TAG_BRIGHTNESS_VALUE));
                }

            }

            // One save writes all copied tags to publicPath; a failure is only printed.
            try {
                photoFileExif.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        /**
         * Writes latitude and longitude as EXIF degree-minute-second strings with N/S and E/W
         * references, then saves at once. Any null argument leaves the file unchanged.
         */
        public static void writeGpsTags(ExifInterface exif, Float latitude, Float longitude) {

            if (latitude == null || longitude == null || exif == null) {
                return;
            }

            String latitudeString = AppUtils.formatDms(latitude);
            String longitudeString = AppUtils.formatDms(longitude);

            // The sign picks the reference: for example, -33.9 gives S and 151.2 gives E.
            String latitiudeRef = latitude < 0 ? "S" : "N";
            String longtitudeRef = longitude < 0 ? "W" : "E";

            try {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitudeString);
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitiudeRef);
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitudeString);
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longtitudeRef);
                exif.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Copies image into a picture-sized ARGB bitmap, draws a marker for each visible peak,
         * records each peak's JSON, and copies the bitmap back into image. picWidth and picHeight
         * receive the long and short sides, which must equal image's columns and rows for the
         * Mat-to-bitmap copy.
         */
        public final Mat drawPeaks(int picWidth, int picHeight, int offset) {
            long maxMemory = Runtime.getRuntime().maxMemory();
            long freeMemory = Runtime.getRuntime().freeMemory();

            FirebaseCrashlytics.getInstance().log("Max memory: " + maxMemory + ", free: " + freeMemory);

            // A full-size ARGB bitmap takes four bytes per pixel, about 49 MB for 4032x3024.
            // Memory figures are logged first, and the caller catches OutOfMemoryError.
            Bitmap bitmap = Bitmap.createBitmap(picWidth, picHeight, Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(image, bitmap);

            Canvas canvas = new Canvas(bitmap);

            for (RankedPeak peak : PictureCapture.peaks) {
                if (!peak.visible) {
                    continue;
                }

                // map the preview position onto the full-size picture
                int x = (int) (peak.rank * scaleX * this.scaleFactor);
                // Example: rank 100 and index 50 with scaleX = scaleY = 1, scaleFactor 2.1 and
                // offset 378 give x = 210 and y = 105 + 378 = 483. The int cast truncates toward
                // zero.
                int y = (int) (peak.index * scaleY * this.scaleFactor + offset);

                // Peaks mapped outside the picture are neither drawn nor recorded. The bounds are
                // inclusive, so a point exactly on the right or bottom edge still counts.
                if (x <= canvas.getWidth() && x >= 0 && y <= canvas.getHeight() && y >= 0) {


                    JSONObject peakJson = new JSONObject();

                    try {
                        peakJson.put("id", peak.id);
                        peakJson.put("name", peak.name);
                        peakJson.put("x", x);
                        peakJson.put("y", y);

                        // The optional fields have their own catch, so a failure there still
                        // records id, name and position.
                        try {
                            peakJson.put("peakState", peak.label);
                            peakJson.put("peakHeight", peak.height);
                            peakJson.put("peakDistance", peak.distance);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        this.peaks.put(peakJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Passes the same scales and offset that produced x and y above.
                    OverlayDrawer.drawScaledMarker(canvas, scaleX, scaleY, this.scaleFactor, peak, offset);
                }
            }
            // Copies the drawn bitmap back into image without unpremultiplying alpha; the bitmap
            // is recycled right after.
            Utils.bitmapToMat(bitmap, image, false);
            bitmap.recycle();
            return image;
        }

        /**
         * Builds the sidecar JSON: device, picture size, adjustment flag, scale factor, fields of
         * view, location and orientation when known, drawn peaks and display preferences. The
         * caller passes the long and short sides as adjustedHeight and adjustedWidth. Only a file
         * that did not already exist is written; JSON and IO errors are swallowed.
         */
        public final void writeMetadataJson(String fullPath, boolean needsAdjustment, int adjustedHeight, int adjustedWidth,
                                            SensorOrientation.OrientationSnapshot metadata) {
            File file = new File(fullPath);
            JSONObject jsonData = new JSONObject();

            try {
                jsonData.put("device", android.os.Build.MANUFACTURER.toUpperCase() + " " + android.os.Build.MODEL);
                jsonData.put("width", pictureParams.longSide);
                jsonData.put("height", pictureParams.shortSide);
                jsonData.put("pictureResized", needsAdjustment);
                jsonData.put("adjustedHeight", adjustedHeight);
                jsonData.put("adjustedWidth", adjustedWidth);
                jsonData.put("pic-scale-factor", scaleFactor);
                jsonData.put("hFov", WelbeTia.fieldOfView.horizontalAngle);
                jsonData.put("vFov", WelbeTia.fieldOfView.verticalAngle);

                // location holds altitude, latitude and longitude at indexes 0, 1 and 2, the same
                // layout writeExif reads.
                if (metadata != null && metadata.location != null) {
                    jsonData.put("altitude", metadata.location[0]);
                    jsonData.put("latitude", metadata.location[1]);
                    jsonData.put("longitude", metadata.location[2]);
                    jsonData.put("orientation", metadata.angleText);
                }

                jsonData.put("peaks", peaks);
                jsonData.put("isUsingImperial", Preferences.isMetricsEEUUOption(WelbeTia.appContext));
                jsonData.put("isShowingHeight", Preferences.isPeaksDistanceOverAltitude(WelbeTia.appContext));
                jsonData.put("peaksLabelSize", Preferences.getLabelSize(WelbeTia.appContext));
                jsonData.put("peaksOrientation", OverlayDrawer.renderer.getSide().label);

            } catch (JSONException e) {
                e.getMessage();
            }

            try {
                if (file.createNewFile()) {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(jsonData.toString().getBytes());
                    out.close();
                }
            } catch (IOException e) {
                e.getMessage();
            }
        }

        /**
         * Static form of writeMetadataJson that takes every value as an argument. Unlike
         * writeMetadataJson, it writes even when the file exists, because opening the
         * FileOutputStream truncates it.
         */
        public static void writeSidecarJson(String fullPath, String cameraModel, float scaleFactor, int width,
                                            int height, float horizontalFov, float verticalFov, Location2 location,
                                            JSONArray peaks) {
            File file = new File(fullPath);
            JSONObject jsonData = new JSONObject();

            try {
                jsonData.put("device", cameraModel);
                jsonData.put("width", width);
                jsonData.put("height", height);
                jsonData.put("pic-scale-factor", scaleFactor);
                jsonData.put("hFov", horizontalFov);
                jsonData.put("vFov", verticalFov);
                if (location != null) {
                    jsonData.put("altitude", location.altitude);
                    jsonData.put("latitude", location.latitude);
                    jsonData.put("longitude", location.longitude);
                }
                jsonData.put("peaks", peaks);
                jsonData.put("isUsingImperial", Preferences.isMetricsEEUUOption(WelbeTia.appContext));
                jsonData.put("isShowingHeight", Preferences.isPeaksDistanceOverAltitude(WelbeTia.appContext));
                jsonData.put("peaksLabelSize", Preferences.getLabelSize(WelbeTia.appContext));
                jsonData.put("peaksOrientation", OverlayDrawer.renderer.getSide().label);

            } catch (JSONException e) {
                e.getMessage();
            }

            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    if (file.exists()) {
                        out.write(jsonData.toString().getBytes());
                    }
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                e.getMessage();
            }
        }

        /**
         * Deletes only when the file is present, using StorageUtils' retrying delete.
         */
        public static void deleteIfExists(String fullPath) {
            File file = new File(fullPath);
            if (file.exists()) {
                StorageUtils.deleteFileWithRetry(file);
            }
        }
    }
}
