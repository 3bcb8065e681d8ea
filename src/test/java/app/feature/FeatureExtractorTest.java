/*
 * Checks that FeatureExtractor returns a one-channel mask with one mark per column, at the first
 * row under the grey threshold below the sky. Columns without sky at the top get no mark. The
 * threshold is a static value shared by every extractor.
 */
package app.feature;

import static org.junit.Assert.assertEquals;

import com.welbetia.ar.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;

@RunWith(AppTestRunner.class)
public class FeatureExtractorTest {

    @Test
    public void marksTheFirstPixelBelowTheThresholdInEachColumn() {
        Mat frame = new Mat(20, 10, CvType.CV_8UC3, new Scalar(230, 220, 210));
        frame.submat(new Rect(0, 12, 10, 8)).setTo(new Scalar(60, 90, 70));
        frame.submat(new Rect(0, 0, 2, 20)).setTo(new Scalar(60, 90, 70)); // no sky in columns 0-1
        FeatureExtractor.setDefaultThreshold(162);
        Mat mask = new FeatureExtractor().extract(frame);
        assertEquals(CvType.CV_8UC1, mask.type());
        // Eight marks: columns 2 to 9 change from sky to land at row 12, while columns 0 and 1 are
        // dark from the top.
        assertEquals(8, Core.countNonZero(mask));
        assertEquals(255, mask.get(12, 5)[0], 0);
        // a threshold above the sky's grey level leaves no sky anywhere
        FeatureExtractor.threshold = 250;
        assertEquals(0, Core.countNonZero(new FeatureExtractor().extract(frame)));
        // The static threshold is put back to 162 for later tests.
        FeatureExtractor.threshold = 162;
    }
}
