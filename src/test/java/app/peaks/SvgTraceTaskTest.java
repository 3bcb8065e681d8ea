/*
 * Runs an SvgTraceTask synchronously on a small binary skyline mask holding one filled rectangle.
 * It checks that the task fires its completion callback, is marked done and not working, and
 * leaves a result bitmap twice the mask's 80 columns wide and 40 pixels high.
 */
package app.peaks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welbetia.ar.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

@RunWith(AppTestRunner.class)
public class SvgTraceTaskTest {

    @Test
    public void skylineIsTracedIntoADoubledSketchBitmap() {
        Mat skyline = new Mat(40, 80, CvType.CV_8UC1, new Scalar(0));
        Imgproc.rectangle(skyline, new Point(10, 10), new Point(60, 20), new Scalar(255), -1);
        // A one-element array lets the lambda set the flag, since a captured local must be
        // effectively final.
        boolean[] ready = new boolean[1];
        SvgTraceTask task = new SvgTraceTask(skyline, new Mat(20, 40, CvType.CV_8UC4), () -> ready[0] = true);

        // run() executes on the test thread, so every result is in place when it returns.
        task.run();

        assertTrue(ready[0] && task.done);
        assertFalse(task.working);
        assertEquals(160, task.resultBitmap.getWidth());
        assertEquals(40, task.resultBitmap.getHeight());
    }
}
