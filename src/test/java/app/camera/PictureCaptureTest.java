/*
 * Robolectric tests for the picture save task: which drawn peaks reach the sidecar JSON and at
 * what coordinates, which EXIF tags and GPS values are copied into the saved photo, and that a
 * refused gallery insert yields the failure result.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import app.peaks.FieldOfView;
import app.peaks.PreviewSize;
import app.peaks.PrimaryLabelFormatter;

import com.welbetia.ar.AppTestRunner;
import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.imageGallery.activities.ImageGalleryActivityTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class PictureCaptureTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        WelbeTia.appContext = context;
        WelbeTia.fieldOfView = new FieldOfView(60f, 40f);
        WelbeTia.labelFormat = PrimaryLabelFormatter.INSTANCE;
        // The renderer is static and other tests change it by roll, so it is fixed here before the
        // orientation in the sidecar is checked.
        OverlayDrawer.renderer = ArrowLabelRenderer.INSTANCE;
    }

    @Test
    public void drawnPeaksAreRecordedInTheSidecarJson() throws Exception {
        PictureCapture.pictureParams = new PictureCapture.PictureParams(480, 640, 480, 640);
        PictureCapture.scaleX = 1f;
        PictureCapture.scaleY = 1f;
        PictureCapture.peaks.clear();
        PictureCapture.peaks.add(OverlayDrawerTest.peak("a", 100, 50, true));
        // Of these three peaks, only "a" is expected in the sidecar: "hidden" is not visible, and
        // "outside" lies beyond the picture once scaled.
        PictureCapture.peaks.add(OverlayDrawerTest.peak("hidden", 120, 60, false));
        PictureCapture.peaks.add(OverlayDrawerTest.peak("outside", 500, 50, true));
        PictureCapture.PictureSaveTask task = new PictureCapture.PictureSaveTask(PictureCapture.INSTANCE, null, null);
        // With a scale factor of 2, peak "a" at (100, 50) is recorded at (200, 100).
        task.scaleFactor = 2f;
        task.image = new Mat(480, 640, CvType.CV_8UC3, new Scalar(0, 0, 0));

        task.drawPeaks(640, 480, 0);
        File json = new File(tmp.getRoot(), "PKLNS_1.json");
        task.writeMetadataJson(json.getPath(), false, 640, 480, null);

        JSONObject sidecar = new JSONObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
        JSONArray peaks = sidecar.getJSONArray("peaks");
        assertEquals(1, peaks.length());
        assertEquals("a", peaks.getJSONObject(0).getString("id"));
        assertEquals(200, peaks.getJSONObject(0).getInt("x"));
        assertEquals(100, peaks.getJSONObject(0).getInt("y"));
        // hFov comes from the 60-degree field of view set in setUp.
        assertEquals(60.0, sidecar.getDouble("hFov"), 0);
        assertEquals("RIGHT", sidecar.getString("peaksOrientation"));
        // Drawing the peaks leaves the image at its 640 columns.
        assertEquals(640, task.image.cols());
    }

    @Test
    public void exifTagsAndGpsAreCopiedButNotTheOrientation() throws Exception {
        String raw = new File(tmp.getRoot(), "raw.jpg").getPath();
        String photo = new File(tmp.getRoot(), "photo.jpg").getPath();
        // Real JPEG files are written so that ExifInterface can read and save tags on them.
        Imgcodecs.imwrite(raw, new Mat(8, 8, CvType.CV_8UC3, new Scalar(90, 90, 90)));
        Imgcodecs.imwrite(photo, new Mat(8, 8, CvType.CV_8UC3, new Scalar(90, 90, 90)));
        ExifInterface rawExif = new ExifInterface(raw);
        rawExif.setAttribute(ExifInterface.TAG_MODEL, "Cam X");
        // Orientation 6 is set on the source; the assert below shows it is not carried over to the
        // photo.
        rawExif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        rawExif.saveAttributes();

        // The second and third values end up as latitude and longitude. The negative longitude
        // gives the "W" reference. The first value is not checked here.
        PictureCapture.PictureSaveTask.writeExif(new Float[]{1200f, 46.5f, -7.25f}, raw, photo);

        ExifInterface exif = new ExifInterface(photo);
        assertEquals("Cam X", exif.getAttribute(ExifInterface.TAG_MODEL));
        assertNotEquals("6", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
        assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        double[] latLong = exif.getLatLong();
        assertEquals(46.5, latLong[0], 1e-4);
        assertEquals(-7.25, latLong[1], 1e-4);
    }

    @Test
    public void aRefusedGalleryInsertFailsTheSave() {
        // this media store stand-in inserts nothing; the tests' SDK is past Q
        Robolectric.setupContentProvider(ImageGalleryActivityTest.FakeMediaStore.class, MediaStore.AUTHORITY);
        WelbeTia.mapView = new PreviewSize(640, 480);
        PictureCapture.pictureParams = new PictureCapture.PictureParams(480, 640, 480, 640);
        PictureCapture.peaks.clear();
        MatOfByte jpeg = new MatOfByte();
        // The task receives valid JPEG bytes, so the failure comes from the insert and not from
        // decoding.
        Imgcodecs.imencode(".jpg", new Mat(480, 640, CvType.CV_8UC3, new Scalar(90, 90, 90)), jpeg);
        PictureCapture.PictureSaveTask task = new PictureCapture.PictureSaveTask(PictureCapture.INSTANCE, jpeg.toArray(),
                WelbeTia.sensorProvider.new OrientationSnapshot());
        // An argument of true runs the save path that inserts into the gallery. The refused insert
        // returns the FAIL label.
        assertEquals(PictureCapture.SaveResult.FAIL.label, task.doInBackground(new Object[]{true}));
    }
}
