/*
 * Shows the back camera's preview on a SurfaceView and routes each preview frame by the shared
 * acquisition state. In READY a frame is converted from NV21 to a 3-channel OpenCV Mat and matched
 * by the current capture session. In RECORDING it is handed, with the display rotation, to an
 * executor that JPEG-encodes it for the FrameListener. getCameraInstance opens the first camera
 * that is not front-facing, and configurePreviewSize must pick a size and load the parameters
 * before surfaceChanged applies rotation, size and antibanding and starts the preview. The chosen
 * size lives in WelbeTia.cameraView, which both frame paths read, and frames arrive only after
 * enablePreviewCallback.
 */
package app.camera;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.R;
import com.welbetia.ar.control.WelbeTia;

import app.util.AppUtils;

import app.ui.AcquisitionStateHolder;
import app.ui.SessionController;
import app.ui.SensorOrientation;

import app.peaks.FieldOfView;
import app.peaks.PreviewSize;
import app.peaks.Stopwatch;

import app.capture.CaptureSession;
import app.capture.Orientation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Implemented by the hosting Context, which the constructor casts to this type. onFrameEncoded
     * runs on an executor thread with JPEG bytes, and onCameraFailed is called when opening or
     * configuring the camera fails.
     */
    public interface FrameListener {
        void onFrameEncoded(byte[] frame, SensorOrientation.OrientationSnapshot orientation);
        void onCameraFailed();
    }

    /**
     * Encodes one NV21 preview frame to JPEG at quality 90 on an executor thread, so the listener
     * is called off the camera thread. Width and height are read from WelbeTia.cameraView when the
     * task runs, so the buffer must still match that size then.
     */
    public static class FrameEncoder implements Runnable {

        public FrameListener listener;
        public byte[] data;
        public SensorOrientation.OrientationSnapshot orientation;
        public int format;

        public FrameEncoder(FrameListener listener, byte[] data, SensorOrientation.OrientationSnapshot orientation, int format) {
            this.listener = listener;
            this.data = data;
            this.orientation = orientation;
            this.format = format;
        }

        @Override
        public void run() {

            PreviewSize s = WelbeTia.cameraView;
            // Null strides make YuvImage assume unpadded rows derived from the width, so data must
            // be a tightly packed frame of the size in cameraView.
            YuvImage image = new YuvImage(data, format, s.width,
                    s.height, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PreviewSize each = WelbeTia.cameraView;
            image.compressToJpeg(new Rect(0, 0, each.width,
                    each.height), 90, out);
            listener.onFrameEncoded(out.toByteArray(), orientation);

        }
    }

    /**
     * The view's own surface holder. Registering this class as its callback is what makes
     * surfaceCreated, surfaceChanged and surfaceDestroyed run.
     */
    public final SurfaceHolder holder;
    /**
     * Null until opened and again after surfaceDestroyed releases it; surfaceCreated and
     * surfaceChanged reopen it through getCameraInstance when null.
     */
    public Camera camera;
    /**
     * Read from the camera in configurePreviewSize and then changed and applied in surfaceChanged,
     * so configurePreviewSize has to run first.
     */
    public Camera.Parameters cameraParameters;
    /**
     * Filled in configurePreviewSize for cameraId; surfaceChanged reads its sensor orientation.
     */
    public Camera.CameraInfo cameraInfo;
    /**
     * Display rotation in degrees, set by surfaceChanged. RECORDING frames carry it in their
     * orientation snapshot.
     */
    public int orientation;
    public FrameListener listener;
    /**
     * Runs the FrameEncoder tasks. It is used without a null check, so it has to be set before any
     * RECORDING frame arrives.
     */
    public ScheduledThreadPoolExecutor executor;
    public ThreadFactory threadFactory;
    public SequenceRecorder.RecordingListener callback;
    /**
     * Number of frames recorded so far; recording stops taking frames when it reaches 500, and
     * nothing in this class resets it.
     */
    public int frameCount;
    /**
     * Wall-clock time of the first recorded frame, taken while frameCount is still 0.
     */
    public long startTime;
    /**
     * Preview pixel format from configurePreviewSize, passed to each FrameEncoder for its
     * YuvImage.
     */
    public int previewFormat;
    /**
     * Index of the camera getCameraInstance opened last.
     */
    public static int cameraId;


    /**
     * Frames are matched in the READY state and recorded in the RECORDING state; other states
     * ignore them.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        // Read once into a local, so the SAVING check and the switch see the same state even if
        // another thread changes it in between.
        AcquisitionStateHolder.AcquisitionState state = WelbeTia.acquisitionStateHolder.state;

        // stop receiving frames once saving starts
        if(state.equals(AcquisitionStateHolder.AcquisitionState.SAVING)) {
            // Only unregisters this callback; the current frame still reaches the switch below,
            // which has no SAVING case and so ignores it.
            camera.setPreviewCallback(null);
        }

        // Frames are dropped entirely while WelbeTia.matchingPaused is set.
        if(listener!=null && camera!=null && !WelbeTia.matchingPaused ) {

            // States other than READY and RECORDING pass through the switch with no effect.
            switch (state) {
                case READY: {
                    // match the frame against the current panorama
                    SensorOrientation sensorOrientation = WelbeTia.sensorProvider;
                    // The sensor angles and rotation matrix are captured before sensorRunning is
                    // cleared, so the frame is paired with the orientation read when it arrived.
                    Orientation orientation = new Orientation(sensorOrientation.angles, sensorOrientation.remappedR);
                    // sensorRunning stays false while the frame is converted and matched, and is
                    // set back after the try, including when matching threw an Exception.
                    sensorOrientation.sensorRunning = false;
                    String message = "";

                    try {
                        CaptureSession captureSession = WelbeTia.sessionController.getCurrentPanorama();

                        // Matching needs a session that uses the sensor and has a current set;
                        // otherwise the frame is dropped, though sensorRunning is still toggled.
                        if ((captureSession != null) && captureSession.useSensor && (captureSession.currentSet != null)) {
                            message = "(cv != null) && (cv.canProcessFrame()) && cv.getPanorama()!=null (cv != null) && (cv.canProcessFrame()) && cv.getPanorama()!=null ";

                            PreviewSize size = WelbeTia.cameraView;

                            // NV21 holds a full-height Y plane followed by interleaved V and U at
                            // half height, so one 8-bit channel of height*3/2 rows fits it. For
                            // 640x480 that is 720 rows of 640 bytes, 460800 in all, which the
                            // frame data must match.
                            Mat yuv = new Mat(size.height + (size.height / 2), size.width, CvType.CV_8UC1);


                            yuv.put(0, 0, data);

                            Mat rgb = new Mat();
                            // The last argument asks for a 3-channel result; yuv is released right
                            // away because only rgb is used from here on.
                            Imgproc.cvtColor(yuv, rgb, Imgproc.COLOR_YUV2RGB_NV21, 3);
                            yuv.release();
                            // swap the red and blue channels
                            Imgproc.cvtColor(rgb, rgb, Imgproc.COLOR_RGB2BGR);

                            // flip both axes when the preview is rotated by 180 degrees
                            if (CameraPreview.this.orientation == 180) {
                                Core.flip(rgb, rgb, -1);
                            }
                            // rgb is handed to matchFrame and is not released in this method.
                            captureSession.matchFrame(rgb, orientation);
                        }
                    } catch (Exception e) {
                        e.getMessage();
                        crashlytics.log(message);
                        crashlytics.log("on onFramePreview");
                        crashlytics.recordException(e);
                        // Any failure in conversion or matching is logged and recorded, and the UI
                        // handler, if one is set, gets an empty message with what code 5.
                        Handler hand = WelbeTia.sessionController.uiHandler;
                        if (hand != null) {
                            hand.sendEmptyMessage(5);
                        }
                    }
                    sensorOrientation = WelbeTia.sensorProvider;
                    sensorOrientation.sensorRunning = true;

                    break;
                }
                case RECORDING: {
                    // record the frame
                    callback.onFrameProgress(frameCount);

                    // startTime is stamped at the first recorded frame, before frameCount moves
                    // past 0.
                    if(frameCount == 0) {
                        startTime = Calendar.getInstance().getTimeInMillis();
                    }

                    // run for 500 frames
                    if (++frameCount == 500) {
                        camera.setPreviewCallback(null);
                        callback.onRecordingStarted();
                        Calendar.getInstance().getTimeInMillis();
                    }

                    // A fresh snapshot whose count field gets the int display rotation from the
                    // orientation field, because the READY case's Orientation local is out of
                    // scope here.
                    SensorOrientation.OrientationSnapshot point = WelbeTia.sensorProvider.new OrientationSnapshot();
                    point.count = orientation;
                    // Encoding runs on the executor so the camera thread returns quickly; the data
                    // array is passed to the task as is.
                    executor.execute(new FrameEncoder(listener, data, point, previewFormat));
                    break;
                }
            }
        }
    }

    /**
     * Returns null when there are no cameras, when all of them are front-facing, or when opening
     * throws a RuntimeException, for example when the camera is already in use.
     */
    public static Camera getCameraInstance() {

        Camera c=null;

        Camera.Parameters parameters=null;

        try {

            if(Camera.getNumberOfCameras()==0)
                return null;

            for (int camIdx = 0, cameraCount = Camera.getNumberOfCameras(); camIdx < cameraCount; camIdx++) {

                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(camIdx, cameraInfo);

                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                    continue;
                } else {
                    FirebaseCrashlytics.getInstance().log("orientation: " + cameraInfo.orientation + " facing " + cameraInfo.facing);
                    c = Camera.open(camIdx);
                    // cameraId is updated only after Camera.open has returned.
                    cameraId = camIdx;
                    FirebaseCrashlytics.getInstance().log("on getCameraInstance: Camera.open()=" + (c != null));
                    break;
                }
            }

            if(c!=null) {

                parameters = c.getParameters();

                // Continuous-picture focus is applied only when the camera lists it. If
                // setParameters refuses it, the camera is still returned with its default focus
                // mode.
                if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

                    try{
                        c.setParameters(parameters);
                    } catch(Exception ee) {
                        FirebaseCrashlytics.getInstance().log(" Failed to set FOCUS_MODE_CONTINUOUS_PICTURE onGetCameraInstance");
                    }
                }

            }

        }
        catch (RuntimeException e){
            FirebaseCrashlytics.getInstance().log("on getCameraInstance");
            FirebaseCrashlytics.getInstance().recordException(e);
            c=null;
        }
        return c;
    }



    /**
     * Picks the preview size whose aspect ratio matches the given view: the widest size between
     * the minimum width and 1300, relaxing the ratio tolerance in steps of 0.05 up to 0.5.
     * If none is found, the narrowest size at or above the minimum width is chosen instead.
     * The minimum width is capped at the widest supported size.
     */
    public void configurePreviewSize(PreviewSize viewSize) {

        if(camera != null) {

            cameraParameters = camera.getParameters();

            // Kept for FrameEncoder, which needs the same format the frames arrive in.
            previewFormat = cameraParameters.getPreviewFormat();

            List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();

            float horizontalViewAngle = cameraParameters.getHorizontalViewAngle();

            // selected preview size
            Camera.Size currentSize = null;
            double cameraAspectRatio;

            // pick largest size with correct aspect ratio and preview width. if none are found,
            // then the ratio will be relaxed.

            if(sizes != null) {

                int maxCameraSize = 0;
                // Widest supported width, which caps minWidth below.
                for(Camera.Size each : sizes) {
                    maxCameraSize = Math.max(each.width, maxCameraSize);
                }

                float maxCameraWidth = maxCameraSize;
                // The first term reduces to MAX_CANDIDATES * horizontalViewAngle, since
                // maxCameraWidth cancels apart from float rounding. The second term scales the
                // screen diagonal in inches, e.g. 5.5 gives 550. The larger of the two is kept.
                int minWidth = Math.max((int) (CaptureSession.MAX_CANDIDATES / (maxCameraWidth / horizontalViewAngle) * maxCameraWidth),
                        (int) (WelbeTia.screenDiagonalInches * 100.0));
                // No wider than the widest size, so the fallback below always finds one: a 7 inch
                // screen asks for 700, and a camera up to 640 gets 640.
                minWidth = Math.min(minWidth, maxCameraSize);

                // Ratios are taken as long side over short side for both the view and each size,
                // so portrait and landscape compare alike; a 1080x2160 view gives 2.0.
                double displayH = Math.max(viewSize.width, viewSize.height);

                double displayW = Math.min(viewSize.width, viewSize.height);

                cameraAspectRatio = displayH / displayW;

                // Upper width bound for the first search: the view's long side, but no more than
                // 1300.
                int maxPreviewSize = Math.min(Math.max(viewSize.width, viewSize.height), 1300);

                // Worked case: a 1080x2160 view gives ratio 2.0 and bound 1300. A 1280x720 size
                // has ratio 1.778, off by 0.222, so it is skipped at tolerances up to 0.20 and
                // becomes a candidate at 0.25. The loop stops at the first tolerance that yields
                // any size.
                double relativeError = 0;
                // progressively relax the aspect ratio until we find an appropriate size.
                do {

                    for(Camera.Size each : sizes) {

                        double cameraDisplayH = Math.max(each.height, each.width);
                        double cameraDisplayW = Math.min(each.height, each.width);
                        double aspectRatio = cameraDisplayH / cameraDisplayW;

                        if(Math.abs(aspectRatio - cameraAspectRatio) > relativeError)
                            continue;

                        // Within one pass the widest qualifying size wins.
                        if(each.width >= minWidth &&  each.width <= maxPreviewSize && (currentSize == null || (each.width > currentSize.width))) {
                            currentSize = each;
                        }
                    }
                    relativeError += 0.05;
                } while (currentSize == null && relativeError < .50);

                // if cannot find, then choose the smallest permissible preview size.
                if(currentSize == null) {
                    // The fallback starts the tolerance again at 0 and drops the 1300 cap, keeping
                    // the narrowest size at or above minWidth, and it loops until a size is found.
                    relativeError=0;
                    do {
                        for(Camera.Size each : sizes) {

                            double cameraDisplayH = Math.max(each.height, each.width);
                            double cameraDisplayW = Math.min(each.height, each.width);
                            double aspectRatio = cameraDisplayH / cameraDisplayW;

                            if(Math.abs(aspectRatio - cameraAspectRatio) > relativeError)
                                continue;
                            if(each.width >= minWidth && (currentSize == null || (each.width < currentSize.width))) {
                                currentSize = each;
                            }
                        }
                        relativeError += 0.05;
                    } while (currentSize == null);
                }
            }

            // The chosen size is shared through WelbeTia.cameraView, which surfaceChanged applies
            // and both frame paths read.
            WelbeTia.cameraView = new PreviewSize(currentSize.width, currentSize.height);
            cameraInfo = new Camera.CameraInfo();
            // cameraInfo is refreshed here, so its orientation is ready for surfaceChanged.
            Camera.getCameraInfo(cameraId, cameraInfo);

        } else {
            listener.onCameraFailed();
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public int getCameraOrientation() { return orientation; }

    public CameraPreview(Context context) {
        super(context);
        new Stopwatch("FPS");
        // get a notification when the surface is ready

        holder = getHolder();
        holder.addCallback(this);

        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The Context must implement both FrameListener and SequenceRecorder.RecordingListener,
        // since it is cast to each. The camera is opened at once; on failure a toast is shown,
        // onCameraFailed is called and camera stays null, so the surface callbacks try to open it
        // again.
        listener = (FrameListener) context;
        callback = (SequenceRecorder.RecordingListener) context;
        camera = getCameraInstance();
        if(camera == null) {
            Toast.makeText(getContext(), getContext().getString(R.string.camera_open_failed), Toast.LENGTH_SHORT).show();
            listener.onCameraFailed();
        }

    }

    /**
     * True once setPreviewDisplay has succeeded and false after release; it is logged when
     * starting the preview fails.
     */
    public boolean surfaceReady=false;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try{

            // Reopens the camera when the constructor failed or surfaceDestroyed released it.
            if(camera == null) {
                camera = getCameraInstance();
            }

            if(camera == null) {
                Toast.makeText(getContext(), getContext().getString(R.string.camera_open_failed), Toast.LENGTH_SHORT).show();
                if(listener != null) {
                    listener.onCameraFailed();
                    return;
                }
            }

            // The preview needs a display before startPreview, and surfaceChanged sets it again
            // after reconfiguring.
            camera.setPreviewDisplay(holder);
            surfaceReady=true;

            // only start the preview once the panorama updater has left its initial states
            if(camera != null) {
                SessionController.UpdateState state = WelbeTia.sessionController.state;
                if (state != SessionController.UpdateState.NULL && state != SessionController.UpdateState.INITIALIZED) {
                    camera.startPreview();
                }
            }
        } catch (IOException|RuntimeException exception){
            // This holder is the callback's parameter, not the field.
            if(holder == null) {
                crashlytics.log("holder used for setPreviewDisplay == null");
            }
            crashlytics.log("startPreview failed. setPreviewDisplay invoked? " + surfaceReady);
            exception.getMessage();
            crashlytics.log("on surfaceCreated");
            crashlytics.recordException(exception);
        }

    }



    /**
     * Field initializers run before the constructor body, so crashlytics is ready for the
     * constructor and callbacks even though it is declared below them.
     */
    public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        if (this.holder.getSurface() == null) {
            // surface doesn't exist
            return;
        }

        if (camera == null) {
            camera = getCameraInstance();
        }

        if(camera == null) {
            if(listener != null) {
                listener.onCameraFailed();
            }
            return;
        }

        try {
            // The preview is stopped before parameters change; a failure here is only logged.
            camera.stopPreview();
        } catch (Exception e){
            crashlytics.log("Failed to stop camera preview");
        }

        // start the preview on its appropriate surface
        try {

            int degrees = 0;
            // Display rotation from the sensor provider, mapped to degrees; an unknown value
            // counts as 0.
            int mOrientation = WelbeTia.sensorProvider.lastRotation;

            switch (mOrientation) {

                case Surface.ROTATION_0: degrees = 0; break;
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_270: degrees = 270; break;
                case Surface.ROTATION_180: degrees = 180; break;
                default : break;
            }

            // compensate the display rotation
            int orientation = (cameraInfo.orientation - degrees + 360) % 360;

            crashlytics.log("display orientation " + orientation);


            camera.setDisplayOrientation(orientation);

            // The same angle is set as the capture rotation for pictures.
            cameraParameters.setRotation(orientation);

            // Needs configurePreviewSize to have run first, because cameraParameters and
            // cameraInfo come from there; a missing one ends in the RuntimeException branch below.
            cameraParameters.setPreviewSize(WelbeTia.cameraView.width, WelbeTia.cameraView.height);

            camera.setParameters(cameraParameters);

            crashlytics.log("set parameters (rotation + preview size) success");

            // Antibanding goes in a second setParameters call of its own, so a refusal there is
            // caught and logged without losing the rotation and size already applied.
            if(cameraParameters.getSupportedAntibanding() != null && cameraParameters.getSupportedAntibanding().contains("auto")) {

                try{
                    cameraParameters.setAntibanding("auto");
                    camera.setParameters(cameraParameters);
                    crashlytics.log("set auto banding passed");
                } catch (Exception e) {
                    crashlytics.log("set auto banding failed");
                    crashlytics.recordException(e);
                }

            } else {
                crashlytics.log("Antibanding auto not supported");
            }
            WelbeTia.fieldOfView = FieldOfView.fromCamera(cameraParameters);

            // Stored only after the parameters were accepted, for onPreviewFrame to use.
            this.orientation = orientation;

            camera.setPreviewDisplay(this.holder);
            surfaceReady=true;

            crashlytics.log("surface changed");

            if(camera != null) {
                SessionController.UpdateState state = WelbeTia.sessionController.state;
                if (state != SessionController.UpdateState.NULL && state != SessionController.UpdateState.INITIALIZED) {
                    camera.startPreview();
                }
            }
        } catch (RuntimeException|IOException exception){
            crashlytics.log("on surfaceChanged. Selected size width" + WelbeTia.cameraView.width
                    + " height " + WelbeTia.cameraView.height);
            crashlytics.log("supported preview sizes");
            crashlytics.log(cameraParameters.flatten());
            crashlytics.recordException(exception);
            if(listener != null) {
                listener.onCameraFailed();
            }
        }

        // Runs whether or not the camera setup above succeeded: while the session controller is
        // still NULL, it loads the panorama for the current search mode.
        if(WelbeTia.sessionController.state.equals(SessionController.UpdateState.NULL)) {
            WelbeTia.sessionController.loadPanorama(AppUtils.toOrientationMode(WelbeTia.searchModeCode), false, false);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The callback is removed before the camera is stopped and released, so no frame handler
        // runs against a released camera. camera then becomes null so the next surface callbacks
        // reopen it.
        if(camera!=null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            crashlytics.log("onSurfaceDestroyed: camera release");
            camera = null;
            surfaceReady = false;
        }
    }

    /**
     * Frames reach onPreviewFrame only after this is called. It has to be called again after
     * SAVING or the 500th recorded frame has unregistered the callback.
     */
    public void enablePreviewCallback() {
        if(camera != null) {
            camera.setPreviewCallback(this);
        }
    }
}
