/*
 * Checks AppUtils helpers on small synthetic OpenCV images and files. It covers template matching
 * and its panorama-wrapping wrapper, a Gaussian kernel, image and point rotation, and wrap-around
 * window tests. It also covers EXIF degree strings, vertical cropping to content, and the offline
 * area files stored under OfflineStorage paths.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welbetia.ar.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import app.peaks.OfflineStorage;

@RunWith(AppTestRunner.class)
public class AppUtilsTest {

    @Test
    public void matchTemplateGivesTheMatchCentreOrNull() {
        Mat img = new Mat(60, 100, CvType.CV_8UC1);
        Core.randu(img, 0, 255);
        Mat templ = img.submat(20, 27, 30, 41).clone();   // 11 x 7 at (30, 20)
        float[] match = AppUtils.matchTemplate(img, templ, 5, 0.97f, null);
        // The centre is the top-left plus half the size rounded down, 30 + 5 = 35 and 20 + 3 = 23;
        // an exact copy scores 1.
        assertEquals(35f, match[0], 0f);
        assertEquals(23f, match[1], 0f);
        assertEquals(1f, match[2], 1e-4f);
        // A template of 61 rows cannot fit in the 60-row image, so there is no match.
        assertNull(AppUtils.matchTemplate(img, new Mat(61, 10, CvType.CV_8UC1, new Scalar(1)), 5, 0f, null));
        // A uniform black image yields null even with a zero threshold.
        assertNull(AppUtils.matchTemplate(new Mat(60, 100, CvType.CV_8UC1, new Scalar(0)), templ, 2, 0f, null));
    }

    @Test
    public void locateTemplateScalesToTheFovAndWrapsThePanorama() {
        Mat pano = new Mat(40, 360, CvType.CV_8UC1);   // 1 px per degree
        Core.randu(pano, 0, 255);
        Mat window = new Mat();
        // Rows 5 to 24 of a 60-degree window from 330 to 30 degrees, crossing the seam where 360
        // meets 0.
        Core.hconcat(Arrays.asList(pano.submat(5, 25, 330, 360), pano.submat(5, 25, 0, 30)), window);
        Mat photo = new Mat();
        // Doubled to 120 x 40, like a photo at 2 px per degree covering a 60-degree field of view.
        Imgproc.resize(window, photo, new Size(120, 40), 0, 0, Imgproc.INTER_NEAREST);
        float[] found = AppUtils.locateTemplate(60f, photo, pano);
        // Found at the window's left edge, x 330, despite the wrap, and at row 5, with a perfect
        // score.
        assertEquals(330f, found[0], 0f);
        assertEquals(5f, found[1], 0f);
        assertEquals(1f, found[2], 1e-4f);
    }

    @Test
    public void gaussianKernelPeaksAtOneInTheCentre() {
        Mat kernel = AppUtils.gaussianKernel2d(7, 5, 0.5f);
        // Width comes first: 7 columns by 5 rows, with the peak of 1 at the centre cell, column 3
        // and row 2.
        assertEquals(5, kernel.rows());
        assertEquals(7, kernel.cols());
        Core.MinMaxLocResult max = Core.minMaxLoc(kernel);
        assertEquals(1.0, max.maxVal, 1e-6);
        assertEquals(new Point(3, 2), max.maxLoc);
    }

    @Test
    public void rotateImageMovesPointsAsRotatePoint() {
        Mat img = new Mat(101, 101, CvType.CV_8UC1, new Scalar(0));
        // The bright pixel is at row 50, column 80, that is Point(80, 50), 30 px right of the
        // centre (50, 50).
        img.put(50, 80, 255);
        Mat rotated = new Mat();
        AppUtils.rotateImage(img, 0.5f, rotated);
        // Rotating the image by 0.5 moves a point as rotatePoint does with -0.5 about the centre;
        // 1 px of tolerance allows for resampling.
        Point expected = AppUtils.rotatePoint(new Point(50, 50), new Point(80, 50), -0.5f);
        Point found = Core.minMaxLoc(rotated).maxLoc;
        assertEquals(expected.x, found.x, 1.0);
        assertEquals(expected.y, found.y, 1.0);
        // Rotating back by +0.5 restores the original x of 80.
        Point back = AppUtils.rotatePoint(new Point(50, 50), expected, 0.5f);
        assertEquals(80, back.x, 1e-6);
    }

    @Test
    public void windowsWrapAroundThePanorama() {
        assertTrue(AppUtils.isBetween(100, 500, 0, 50, 300, 10, false));
        assertFalse(AppUtils.isBetween(100, 500, 0, 50, 600, 10, false));
        assertFalse(AppUtils.isBetween(100, 500, 0, 50, 300, 50, false));
        // 3600 wide, window from 3400 to 3800 = 200
        assertTrue(AppUtils.isBetween(3400, 200, 0, 50, 100, 10, true));
        assertTrue(AppUtils.isBetween(3400, 200, 0, 50, 3500, 10, true));
        // 1000 lies in neither part of the wrapped window, 3400 to 3600 or 0 to 200.
        assertFalse(AppUtils.isBetween(3400, 200, 0, 50, 1000, 10, true));
        Mat view = new Mat(50, 400, CvType.CV_8UC1), pano = new Mat(100, 3600, CvType.CV_8UC1);
        // With a 400-wide view on a 3600-wide panorama, a window at 3400 wraps round to 200 and
        // holds x 100; one at 3000 ends at 3400 and does not.
        assertTrue(AppUtils.isInWindow(view, pano, 3400, 0, 100, 10, "LEFT"));
        assertFalse(AppUtils.isInWindow(view, pano, 3000, 0, 100, 10, "LEFT"));
    }

    @Test
    public void exifDmsOfTheAbsoluteValue() {
        // The sign is dropped: 46.5 becomes 46 degrees 30 minutes 0 seconds, as EXIF rationals
        // with seconds over 1000, and 7.25 gives 7 degrees 15 minutes.
        assertEquals("46/1,30/1,0/1000", AppUtils.formatDms(-46.5f));
        assertEquals("7/1,15/1,0/1000", AppUtils.formatDms(7.25f));
    }

    @Test
    public void cropToContentGivesRowsRemovedAboveAndBelow() {
        Mat img = new Mat(10, 4, CvType.CV_8UC1, new Scalar(0));
        img.put(3, 1, 9);
        img.put(6, 2, 9);
        // Content spans rows 3 to 6, so 4 rows are kept and 3 are removed on each side, rows 0 to
        // 2 above and 7 to 9 below.
        Object[] crop = AppUtils.cropToContent(img);
        assertEquals(4, ((Mat) crop[0]).rows());
        assertEquals(3, crop[1]);
        assertEquals(3, crop[2]);
    }

    @Test
    public void areaFilesRoundTrip() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // The area file lists one patch, N46E007, whose elevation file does not exist yet.
        try (FileWriter writer = new FileWriter(OfflineStorage.getAreaFile(context, "alps"))) {
            writer.write("{\"id\":\"alps\",\"name\":\"Alps\",\"url\":\"http://a/alps\",\"size\":2.5,\"version\":4,"
                    + "\"metadata\":[\"ch\"],\"patches\":[{\"id\":\"N46E007\",\"url\":\"http://a/p\"}]}");
        }
        assertEquals(Collections.singletonList("alps"), AppUtils.listLocalAreaIds(context));
        assertTrue(AppUtils.hasDownloadedAreas(context));
        assertEquals(4, AppUtils.getLocalAreaVersion("alps", context));
        assertEquals(Arrays.asList("ch"), AppUtils.readLocalArea("alps", 7, context).metadata);
        assertEquals(Collections.singletonList("N46E007"), AppUtils.getAreaPatches(context).get("alps"));
        // The area counts as corrupted while its patch file is missing.
        assertEquals(Collections.singletonList("alps"), AppUtils.getCorruptedAreas(context));

        File patch = OfflineStorage.getDemFile(context, "N46E007");
        try (FileWriter writer = new FileWriter(patch)) {
            writer.write("tile");
        }
        // Once the patch file exists, no area is reported corrupted.
        assertTrue(AppUtils.getCorruptedAreas(context).isEmpty());

        AppUtils.deleteAllAreas(context);
        // Deleting all areas also removes their patch files.
        assertFalse(patch.exists());
        assertFalse(AppUtils.hasDownloadedAreas(context));
    }
}
