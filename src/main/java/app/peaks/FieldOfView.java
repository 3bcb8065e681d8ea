/*
 * Holds a horizontal and a vertical view angle in degrees, derived from the camera parameters and
 * the overlay view's shape.
 */
package app.peaks;

import android.hardware.Camera;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.control.WelbeTia;

public class FieldOfView {
    public float horizontalAngle;
    public float verticalAngle;

    public FieldOfView(float horizontalAngle, float verticalAngle) {
        this.horizontalAngle = horizontalAngle;
        this.verticalAngle = verticalAngle;
    }

    public static FieldOfView fromCamera(Camera.Parameters cameraParameters) {
        // A horizontal angle under 50 degrees is recorded to Crashlytics as a non-fatal exception,
        // and the computation carries on.
        if (cameraParameters.getHorizontalViewAngle() < 50) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("low view angle: hFov "+cameraParameters.getHorizontalViewAngle()+", vFov "+cameraParameters.getVerticalViewAngle()));
        }
        PreviewSize screenSize = WelbeTia.overlayView;
        float aspectRatio = (float) screenSize.width / screenSize.height;
        float verticalViewAngle;

        double tangent = Math.tan(Math.toRadians(cameraParameters.getHorizontalViewAngle() / 2.0F));
        // The vertical angle comes from the screen aspect ratio, not from the camera. For example,
        // 60 degrees at 16:9 gives tan 30° = 0.577, /1.778 = 0.325, atan ≈ 18°, so about 36°; a
        // zero height gives an infinite ratio and 0°.
        verticalViewAngle = (float) (Math.toDegrees(Math.atan(tangent / aspectRatio)) * 2);

        return new FieldOfView(cameraParameters.getHorizontalViewAngle(), verticalViewAngle);
    }

    @Override
    public String toString() {
        return "Fov{" +
                "horAngle=" + horizontalAngle +
                ", verAngle=" + verticalAngle +
                '}';
    }
}
