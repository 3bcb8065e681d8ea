/*
 * Mutable width and height pair with three factories: the display's size, its physical diagonal
 * and a letterbox fit. fitPreview keeps the image's aspect and shrinks only one axis of the
 * display size.
 */
package app.peaks;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * A size in pixels: the display, the camera preview, an image, or the frame fitted between them.
 */
public class PreviewSize {

    public int width;
    public int height;

    public PreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The display's size in pixels. */
    public static PreviewSize fromDisplay(Display display) {
        Point size = new Point();
        display.getSize(size);
        return new PreviewSize(size.x, size.y);
    }

    /**
     * The screen diagonal in inches (MainActivity keeps it in WelbeTia.screenDiagonalInches;
     * CameraPreview takes 100 px per inch as the least preview width).
     */
    public static double screenDiagonalInches(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics counts the whole screen; pixels over dots per inch give inches per axis,
        // so 1080 x 2340 px at 420 dpi gives about 2.57 and 5.57, a diagonal near 6.1.
        display.getRealMetrics(metrics);
        double x = metrics.widthPixels / metrics.xdpi;
        double y = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(x * x + y * y);
    }

    /**
     * The largest size of the image's aspect that fits in the display. A 1280x960 image on a
     * 2340x1080 display gives 1440x1080.
     */
    public static PreviewSize fitPreview(PreviewSize display, PreviewSize image) {
        int width = display.width;
        int height = display.height;
        double targetRatio = (double) width / image.width;
        double currentRatio = (double) height / image.height;
        // The smaller ratio limits the scale; equal ratios leave the display size unchanged.
        if (targetRatio < currentRatio) {
            // Multiplying before dividing keeps the int truncation to the single last step.
            height = image.height * width / image.width;
        } else if (targetRatio > currentRatio) {
            width = image.width * height / image.height;
        }
        return new PreviewSize(width, height);
    }
}
