/*
 * Tests the two sources PanoramaLoader takes a bundle from: a RenderServer on a local port, named
 * through the render server system property, and ZIP tiles in the app's files directory when no
 * network is active. The helpers write four synthetic one-degree tiles, each with a dem1 height
 * grid and a peak entry of JSON lines. The same tiles feed both paths, so the online and offline
 * bundles can be compared as strings. A last test checks that verifyBundle counts no tile whose
 * signature cannot be verified for this device.
 */
package app.model.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.welbetia.ar.AppTestRunner;
import com.welbetia.ar.control.WelbeTia;
import com.welbetia.cv.exception.PanoramaDownloadException;
import com.welbetia.render.RenderServer;

import app.ui.OfflineFallbackListener;
import app.ui.SessionController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.function.BiFunction;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/** The AR view's panorama bundle: from the render server on 127.0.0.1, else rendered from the device's tiles. */
@RunWith(AppTestRunner.class)
public class PanoramaLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public HttpServer server;

    /**
     * The property and the server are cleared after each test so no later test reaches a stopped
     * server.
     */
    @After
    public void tearDown() {
        System.clearProperty("welbetia.render.server");
        if (server != null) {
            server.stop(0);
        }
    }

    /** 120 samples per degree; flat at 0 m but for a 1000 m ridge at 46.6 N, 7.3-7.7 E. */
    public static byte[] dem(int lon, int lat) {
        // 121 by 121 samples, 120 per degree plus a shared edge row and column, written as
        // big-endian 2-byte shorts; allocate fills them with 0, so everything else stays flat at 0
        // m.
        int n = 121;
        ByteBuffer buffer = ByteBuffer.allocate(n * n * 2);
        if (lon == 7 && lat == 46) {
            // Columns 36 to 84 are 0.3 to 0.7 degrees east of 7 E, i.e. 7.3 to 7.7 E.
            for (int col = 36; col <= 84; col++) {
                // Absolute write at byte offset (row · 121 + column) · 2.
                buffer.putShort((48 * n + col) * 2, (short) 1000); // row 48 = 47 - 0.4
            }
        }
        return buffer.array();
    }

    /** One peak a line, each tile some: A on the ridge (north), B and E behind it, C to the east with a German name. */
    public static byte[] peaks(int lon, int lat) {
        // One line per tile: A for 7 E 46 N, B for 7 E 47 N, C for 8 E 46 N and E for 8 E 47 N.
        String json = lon == 7 && lat == 46
                ? "{\"id\":\"A\",\"name\":\"Ridge\",\"latitude\":46.6,\"longitude\":7.5,\"height\":1000}\n"
                : lon == 7
                ? "{\"id\":\"B\",\"name\":\"Behind\",\"latitude\":47.2,\"longitude\":7.5,\"height\":1200}\n"
                : lat == 46
                ? "{\"id\":\"C\",\"name\":\"East\",\"name_de\":\"Ost\",\"latitude\":46.5,\"longitude\":8.0,\"height\":2000}\n"
                : "{\"id\":\"E\",\"name\":\"Far\",\"latitude\":47.5,\"longitude\":8.0,\"height\":1000}\n";
        return json.getBytes(StandardCharsets.UTF_8);
    }

    /** A tile as the areas screen stores it: stored (uncompressed) ZIP entries. */
    public static void writeTile(File file, String... namesAndTexts) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments alternate name and text; an odd count would read past the end of the
            // array.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                put(zip, namesAndTexts[i], namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
        // rejects it.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    /** The four synthetic tiles around 46.5 N 7.5 E, unsigned, each with the peaks that peaks(lon, lat) gives. */
    public static void writeTerrain(File dir, BiFunction<Integer, Integer, byte[]> peaks) throws IOException {
        for (int lat = 46; lat <= 47; lat++) {
            for (int lon = 7; lon <= 8; lon++) {
                // Each tile file is named by GeoCoordinate(lon, lat).toString(), one for each of
                // the four corners 7 to 8 E and 46 to 47 N.
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, new GeoCoordinate(lon, lat).toString())))) {
                    put(zip, "dem1", dem(lon, lat));
                    put(zip, "peak", peaks.apply(lon, lat));
                }
            }
        }
    }

    @Test
    public void bundleComesFromTheServerElseFromTheDeviceTiles() throws Exception {
        File served = folder.newFolder();
        writeTerrain(served, PanoramaLoaderTest::peaks);
        // Port 0 lets the server pick a free port, read back from its address.
        server = RenderServer.start(served, 0);
        System.setProperty("welbetia.render.server", "http://127.0.0.1:" + server.getAddress().getPort());

        PanoramaLoader loader = new PanoramaLoader(false);
        // The de-CH language is what selects C's German name.
        JSONObject online = loader.fetchBundle(46.5f, 7.5f, 0f, 10, 10f, (short) 1, "de-CH");
        assertEquals(PanoramaLoader.ConnectionMode.ONLINE, loader.getMode());
        assertEquals(3600, online.getInt("width"));
        // Column 0 faces north, where the 1000 m ridge is 0.1 degrees (about 11 km) away: about 5
        // degrees, or 50 rows, above the horizon row 900.
        assertEquals(850, online.getJSONArray("skyline").getInt(0), 1);
        // The second peak is C, named from its name_de field.
        assertEquals("Ost", online.getJSONArray("peaks").getJSONObject(1).getString("name"));

        // no network: SessionController's listener hears of the fallback, the tiles are needed
        ConnectivityManager connectivity = (ConnectivityManager) WelbeTia.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the loader falls back to the device's tiles.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        List<Integer> sent = new ArrayList<>();
        // Records the what code of every message sent to the session controller's UI handler.
        SessionController.INSTANCE.uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(msg.what);
            }
        };
        loader.setListener(new OfflineFallbackListener(SessionController.INSTANCE, new Handler(Looper.getMainLooper())));
        try {
            // The files directory holds no tiles yet, so the offline fetch fails with NETWORK_NO.
            loader.fetchBundle(46.5f, 7.5f, 0f, 10, 10f, (short) 1, "de-CH");
            fail("no tiles on the device");
        } catch (PanoramaDownloadException expected) {
            assertEquals(PanoramaLoader.ConnectionMode.OFFLINE, loader.getMode());
            assertEquals(PanoramaDownloadException.FailureKind.NETWORK_NO, expected.failureReason);
        }
        writeTerrain(WelbeTia.appContext.getFilesDir(), PanoramaLoaderTest::peaks);
        JSONObject offline = loader.fetchBundle(46.5f, 7.5f, 0f, 10, 10f, (short) 1, "de-CH");
        // Idling the main looper delivers any messages posted for the fallback.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PanoramaLoader.ConnectionMode.OFFLINE, loader.getMode());
        // The tiles rendered on the device give exactly the bundle the server sent.
        assertEquals(online.toString(), offline.toString());
        // Two messages, both code 1, after the two offline fetches.
        assertEquals(List.of(1, 1), sent);
    }

    /** A tile whose peaks take more than one read of its ZIP entry: every peak is drawn. */
    @Test
    public void everyPeakOfALargeTileIsDrawn() throws Exception {
        StringBuilder east = new StringBuilder();
        // Eight peaks C0 to C7 at 46.5 N and 8.0 to 8.7 E, one JSON line each.
        for (int k = 0; k < 8; k++) {
            east.append("{\"id\":\"C").append(k).append("\",\"name\":\"East ").append(k)
                    .append("\",\"latitude\":46.5,\"longitude\":8.").append(k).append(",\"height\":2000}\n");
        }
        // Only the 8 E 46 N tile gets the eight peaks; the others keep their usual single line.
        writeTerrain(WelbeTia.appContext.getFilesDir(), (lon, lat) -> lon == 8 && lat == 46
                ? east.toString().getBytes(StandardCharsets.UTF_8) : peaks(lon, lat));
        JSONArray peaks = new PanoramaLoader(false).fetchBundle(46.5f, 7.5f, 0f, 1, 10f, (short) 1, "en").getJSONArray("peaks");
        // Nine is the eight east peaks plus A; B and E lie behind the ridge.
        assertEquals(9, peaks.length());
    }

    @Test
    public void onlyTheEmbeddedKeysSignatureForThisDeviceCounts() throws Exception {
        File tile = folder.newFile();
        writeTile(tile, "dem3", "", "peak", "");
        // A tile with no signature entry counts as 0.
        assertEquals(0, PanoramaLoader.verifyBundle(tile)); // unsigned

        String forged = Base64.encodeToString(new byte[256], Base64.NO_WRAP);
        // A content id for some other device does not make the signature count.
        writeTile(tile, "dem1", "", "content", "{\"id\":\"another-device\"}", "signature", forged);
        assertEquals(0, PanoramaLoader.verifyBundle(tile));

        writeTile(tile, "dem1", "", "content", "{\"id\":\"" + WelbeTia.deviceId + "\"}", "signature", forged);
        // The device id is set, so the content really names this device, yet the same signature
        // bytes still give 0.
        assertTrue(WelbeTia.deviceId != null);
        assertEquals(0, PanoramaLoader.verifyBundle(tile));
    }
}
