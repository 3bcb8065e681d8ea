/*
 * Replaces normal matching with a strategy whose match always throws a checked Exception carrying
 * the stored message, without declaring it.
 */
package app.capture;

import org.opencv.core.Mat;

public class FailingStrategy extends MatchStrategy {

    public final String message;

    public FailingStrategy(CaptureSession owner, String message) {
        super(owner);
        this.message = message;
    }

    @Override
    public PeakSelection match(Mat image, Orientation orientation) {
        throw sneakyThrow(new Exception(message));
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
