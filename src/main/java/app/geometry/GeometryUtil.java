/*
 * Static conversions sharing one pinhole model: projectToImage and pixelToBearing use the same
 * focal lengths and centre, so with inverse matrices a pixel goes through both and back up to
 * rounding, while toBearing maps the panorama's own grid onto unit world vectors.
 */
package app.geometry;

/**
 * Projections between world bearings, camera pixels and panorama pixels.
 * World axes: x = East, y = North, z = Up. Camera axes: x = image left, y = view axis,
 * z = image down. Fields of view are in degrees, and every call passes (..., H, W, vFov, hFov).
 * The image centre is at the integer halves, like CaptureSession.imageCenter.
 */
public class GeometryUtil {

    public static final float fullCircle = (float) (2 * Math.PI);

    /**
     * Projects a bearing through the world-to-camera matrix. Returns null for a bearing behind the
     * camera; the pixel is not clipped to the image.
     */
    public static int[] projectToImage(Vector3 bearing, Matrix4 worldToCamera, int height, int width, float vFov, float hFov) {
        Vector3 c = new Vector3(worldToCamera.transform(bearing));
        if (c.y <= 0) {
            return null;
        }
        // Focal length in pixels from half the size and half the angle: width 640 with hFov 90
        // gives fx = 320 / tan 45° = 320.
        double fx = (width / 2.0) / Math.tan(Math.toRadians(hFov) / 2);
        double fy = (height / 2.0) / Math.tan(Math.toRadians(vFov) / 2);
        // width / 2 is integer division, so an odd width centres on the lower half; c = (0.5, 1,
        // 0) with fx 320 lands at x = 320 - 160 = 160, left of centre because camera x points to
        // image left.
        int x = (int) Math.round(width / 2 - fx * c.x / c.y);
        int y = (int) Math.round(height / 2 + fy * c.z / c.y);
        return new int[]{x, y};
    }

    /**
     * Inverse of projectToImage: the unit bearing of an image pixel through the camera-to-world
     * matrix.
     */
    public static Vector3 pixelToBearing(int x, int y, Matrix4 cameraToWorld, int height, int width, float vFov, float hFov) {
        double fx = (width / 2.0) / Math.tan(Math.toRadians(hFov) / 2);
        double fy = (height / 2.0) / Math.tan(Math.toRadians(vFov) / 2);
        // The ray is built on the plane y = 1, undoing the division by c.y in projectToImage
        // before it is rotated and normalised.
        Vector3 c = new Vector3((float) (-(x - width / 2) / fx), 1f, (float) ((y - height / 2) / fy));
        return normalize(new Vector3(cameraToWorld.transform(c)));
    }

    /**
     * Bearing of a pixel of the equirectangular panorama: column 0 is north, clockwise, and row
     * height / 2 is the horizon.
     */
    public static Vector3 toBearing(int col, int row, int height, int width) {
        // col = width / 4 gives azimuth π/2, so on row height / 2 the bearing is (1, 0, 0), due
        // east; row 0 gives elevation π/2, straight up.
        double azimuth = fullCircle * col / width;
        double elevation = Math.PI * (height / 2.0f - row) / height;
        return new Vector3((float) (Math.cos(elevation) * Math.sin(azimuth)),
                (float) (Math.cos(elevation) * Math.cos(azimuth)),
                (float) Math.sin(elevation));
    }

    private static Vector3 normalize(Vector3 v) {
        float length = (float) Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
        return new Vector3(v.x / length, v.y / length, v.z / length);
    }
}
