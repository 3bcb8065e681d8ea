/*
 * Tests GeometryUtil's conversions between pixels of a 3600 by 1800 panorama, unit bearing vectors
 * and pixels of a 640 by 480 camera image. toBearing puts column 0 at north (+y), column 900 at
 * east (+x) and rows above 900 at positive z. projectToImage works through an orientation's
 * inverse matrix, and pixelToBearing, given the forward matrix, undoes it.
 */
package app.geometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.capture.Orientation;

import org.junit.Test;

public class GeometryUtilTest {

    // An upright camera facing north: roll pi (the remapped axes), so image left is west.
    private final Orientation north = new Orientation(new float[]{0f, 0f, (float) Math.PI});

    @Test
    public void panoramaPixelsGiveCompassBearings() {
        Vector3 n = GeometryUtil.toBearing(0, 900, 1800, 3600);
        assertEquals(1f, n.y, 1e-5f);
        Vector3 east = GeometryUtil.toBearing(900, 900, 1800, 3600);
        assertEquals(1f, east.x, 1e-5f);
        Vector3 up = GeometryUtil.toBearing(0, 800, 1800, 3600);
        // Row 800 is 100 rows, 10 degrees, above the horizon row 900, so z is sin 10°.
        assertEquals(Math.sin(Math.toRadians(10)), up.z, 1e-5f);
    }

    @Test
    public void projectionPutsNorthAtTheCentreAndEastToTheRight() {
        Matrix4 toCamera = north.getInverseMatrix();
        assertArrayEquals(new int[]{320, 240},
                GeometryUtil.projectToImage(GeometryUtil.toBearing(0, 900, 1800, 3600), toCamera, 480, 640, 45f, 60f));
        // Column 100 and row 880 are 10 degrees east and 2 degrees up, so the point falls right of
        // and above the centre.
        int[] east = GeometryUtil.projectToImage(GeometryUtil.toBearing(100, 880, 1800, 3600), toCamera, 480, 640, 45f, 60f);
        assertTrue(east[0] > 320 && east[1] < 240);
        // 30 degrees east is the right edge of a 60 degree view
        assertEquals(640, GeometryUtil.projectToImage(GeometryUtil.toBearing(300, 900, 1800, 3600), toCamera, 480, 640, 45f, 60f)[0]);
        // Column 1800 is due south, behind the camera, which gives null.
        assertNull(GeometryUtil.projectToImage(GeometryUtil.toBearing(1800, 900, 1800, 3600), toCamera, 480, 640, 45f, 60f));
    }

    @Test
    public void pixelToBearingInvertsTheProjection() {
        Orientation tilted = new Orientation(new float[]{0.7f, 0.2f, 2.9f});
        Vector3 b = GeometryUtil.toBearing(500, 850, 1800, 3600);
        int[] px = GeometryUtil.projectToImage(b, tilted.getInverseMatrix(), 480, 640, 45f, 60f);
        Vector3 back = GeometryUtil.pixelToBearing(px[0], px[1], tilted.getRotationMatrix(), 480, 640, 45f, 60f);
        // A tolerance of 0.003 allows for the projected point being rounded to whole pixels.
        assertEquals(b.x, back.x, 0.003f);
        assertEquals(b.y, back.y, 0.003f);
        assertEquals(b.z, back.z, 0.003f);
    }
}
