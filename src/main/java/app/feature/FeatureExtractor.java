/*
 * Each call converts the frame to grey, copies it into a row-major byte array and scans each
 * column top down, writing at most one 255 per column into a zeroed array that becomes the CV_8UC1
 * mask. The threshold is static, so setDefaultThreshold changes it for every extractor and every
 * later call.
 */
package app.feature;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Extracts the skyline of a camera frame as a binary mask of the input's size: in each column the
 * first pixel from the top whose grey value falls below the threshold (sky is brighter than the
 * land) is set to 255. A column that starts below the threshold has no sky and stays empty.
 */
public class FeatureExtractor {

    /**
     * Grey level between sky and land, 0-255.
     */
    public static int threshold = 162;

    public static void setDefaultThreshold(int value) {
        threshold = value;
    }

    public Mat extract(Mat bgr) {
        Mat gray = new Mat();
        Imgproc.cvtColor(bgr, gray, Imgproc.COLOR_BGR2GRAY);
        int rows = gray.rows();
        int cols = gray.cols();
        byte[] pixels = new byte[rows * cols];
        gray.get(0, 0, pixels);
        gray.release();
        byte[] line = new byte[rows * cols];
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                // & 0xFF reads the signed byte as 0-255, otherwise bright pixels would be
                // negative; with threshold 162, a column of 200, 190, 150 marks row 2.
                if ((pixels[row * cols + col] & 0xFF) < threshold) {
                    if (row > 0) {
                        line[row * cols + col] = (byte) 255;
                    }
                    break;
                }
            }
        }
        Mat mask = new Mat(rows, cols, CvType.CV_8UC1);
        mask.put(0, 0, line);
        return mask;
    }
}
