package com.welbetia.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.dem.DemProvider;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 11's bundle as the stand-in renderer draws it: skyline and peak angles over a synthetic DEM. */
public class PlainRendererTest {

    /** 120 samples per degree; flat at 0 m but for a 1000 m ridge at 46.6 N, 7.3-7.7 E. */
    public static byte[] dem(int lon, int lat) {
        int n = 121;
        ByteBuffer buffer = ByteBuffer.allocate(n * n * 2);
        if (lon == 7 && lat == 46) {
            for (int col = 36; col <= 84; col++) {
                buffer.putShort((48 * n + col) * 2, (short) 1000); // row 48 = 47 - 0.4
            }
        }
        return buffer.array();
    }

    /** A on the ridge (north), B behind it, C to the east with a German name. */
    public static byte[] peaks(int lon, int lat) {
        String json = lon == 7 && lat == 46
                ? "[{\"id\":\"A\",\"name\":\"Ridge\",\"latitude\":46.6,\"longitude\":7.5,\"height\":1000},"
                + "{\"id\":\"B\",\"name\":\"Behind\",\"latitude\":46.8,\"longitude\":7.5,\"height\":1200}]"
                : lon == 8 && lat == 46
                ? "[{\"id\":\"C\",\"name\":\"East\",\"name_de\":\"Ost\",\"latitude\":46.5,\"longitude\":8.0,\"height\":2000}]"
                : "";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    public static final DemProvider TERRAIN = new DemProvider() {
        public byte[] getDemPatch(int lon, int lat) {
            return dem(lon, lat);
        }

        public byte[] getPeaksPatch(int lon, int lat) {
            return peaks(lon, lat);
        }
    };

    @Test
    public void skylineAndPeaksFollowTheTerrainAngles() throws Exception {
        // 10 px per degree, eye 10 m above the ground at 46.5 N 7.5 E
        JSONObject bundle = new JSONObject(PlainRenderer.mobilebundle(46.5f, 7.5f, (short) 3600, TERRAIN,
                (short) 3600, (short) 1800, 10f, (short) 1, "de"));
        assertEquals(3600, bundle.getInt("width"));
        assertEquals(1800, bundle.getInt("height"));
        JSONArray skyline = bundle.getJSONArray("skyline");
        assertEquals(3600, skyline.length());
        // north: the ridge 11.1 km away, 980 m above the eye after the earth's curvature: 5.04 deg
        assertEquals(850, skyline.getInt(0), 1);
        // south: flat ground, its highest point just under the horizon
        assertTrue(skyline.getInt(1800) >= 900 && skyline.getInt(1800) <= 902);

        JSONArray peaks = bundle.getJSONArray("peaks");
        assertEquals(2, peaks.length()); // B is hidden by the ridge
        JSONObject a = peaks.getJSONObject(0);
        assertEquals("A", a.getString("id"));
        assertEquals(0, a.getInt("x"));
        assertEquals(850, a.getInt("y"), 1);
        JSONObject c = peaks.getJSONObject(1);
        assertEquals("Ost", c.getString("name"));
        assertEquals(900, c.getInt("x"), 1); // due east
        // 38.3 km away, 1875 m above the eye after the curvature: 2.80 deg
        assertEquals(38270, c.getInt("distance"), 100);
        assertEquals(872, c.getInt("y"), 1);
        assertEquals(2000, c.getInt("height"));
    }
}
