/*
 * Runs DownloadService under Robolectric against an AreaServer that serves a temporary data
 * folder; the server's list url reaches the app through the welbetia.areas.url system property.
 * setUp writes the area alps with synthetic terrain, starts the server, and records every local
 * PL_DOWNLOAD_UPDATE_BROADCAST_ACTION broadcast as status followed by progress. tearDown stops the
 * server and clears the property. Each test builds the start intent from the server's own area
 * list with start(), may redirect the descriptor with serveDescriptor, and then calls run(). run()
 * delivers the command and drains the service's handler looper and the main looper, so the job has
 * finished before the asserts.
 */
package com.welbetia.ar.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbetia.ar.AppTestRunner;
import com.welbetia.ar.control.LandingActivity;
import com.welbetia.stubs.AreaServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.model.geo.PanoramaLoader;
import app.model.geo.PanoramaLoaderTest;
import app.peaks.OfflineStorage;
import app.ui.Area;
import app.util.AppUtils;

/** Area downloads: an area from the stand-in area server through DownloadService's real download path. */
@RunWith(AppTestRunner.class)
public class AreaDownloadTest {

    /**
     * JUnit deletes this folder after each test, so the data folder and its tiles are rebuilt in
     * every setUp.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private AreaServer server;
    private Context context;
    /**
     * Holds the status and progress of each broadcast in arrival order, for example
     * activeStatus100 or errorDownloadingStatus-1.
     */
    private final List<String> statuses = new ArrayList<>();

    /** One area of the server's data folder: area.json and its tiles. */
    public static void writeArea(File data, String id, int version, String... tiles) throws IOException {
        File dir = new File(data, id);
        dir.mkdirs();
        // area.json is assembled by hand, with the id used as both id and name, an empty
        // description and metadata, and the given version.
        Files.write(new File(dir, "area.json").toPath(), ("{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"description\":\"\","
                + "\"metadata\":[],\"version\":" + version + "}").getBytes(StandardCharsets.UTF_8));
        // Each named tile gets one peak, Top, at 46.5 N 7.5 E and 1000 high.
        for (String tile : tiles) PanoramaLoaderTest.writeTile(new File(dir, tile), "dem1", "dem", "peak",
                "{\"id\":\"T\",\"name\":\"Top\",\"latitude\":46.5,\"longitude\":7.5,\"height\":1000}\n");
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the four synthetic tiles around 46.5 N 7.5 E
        writeArea(tmp.newFolder("data"), "alps", 2);
        PanoramaLoaderTest.writeTerrain(new File(tmp.getRoot(), "data/alps"), PanoramaLoaderTest::peaks);
        // The port is given as 0, and the tests reach the server only through getListUrl, never
        // through a fixed port.
        server = new AreaServer(new File(tmp.getRoot(), "data"), 0);
        // The property is set here, before start() fetches the area list.
        System.setProperty("welbetia.areas.url", server.getListUrl());
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // dataProgress defaults to -1, so a status sent without progress reads, for
                // example, deletedStatus-1.
                statuses.add(intent.getStringExtra("dataStatus") + intent.getIntExtra("dataProgress", -1));
            }
        }, new IntentFilter("PL_DOWNLOAD_UPDATE_BROADCAST_ACTION"));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("welbetia.areas.url");
    }

    /** The service with the intent DownloadFragment.createIntent builds for the listed area. */
    private ServiceController<DownloadService> start() throws Exception {
        // Fetches the list from the running server; getJSONObject(0) is alps, the only area in the
        // data folder.
        Area area = AppUtils.parseArea(AppUtils.fetchAreaList(context).getJSONObject(0), 0);
        Intent intent = new Intent(context, DownloadService.class).setAction("actionDownloadStart")
                .putExtra("areaID", area.areaId).putExtra("areaSize", area.size).putExtra("dataMessageId", 0)
                .putExtra("areaUrl", area.url);
        // create() only creates the service, and run() delivers the command later, so a test can
        // change the intent in between.
        return Robolectric.buildService(DownloadService.class, intent).create();
    }

    private void run(ServiceController<DownloadService> controller) {
        // The command is delivered with flags 0 and startId 1.
        controller.startCommand(0, 1);
        // The service's handler looper is drained first, which runs the job, and then the main
        // looper, where LocalBroadcastManager delivers the broadcasts.
        shadowOf(controller.get().handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Points the job at a descriptor of "alps" with one patch: the server's answer for an unknown
     * patch (ownPatch false), or here the tile, served after beforePatch has run.
     */
    private void serveDescriptor(ServiceController<DownloadService> controller, boolean ownPatch, Runnable beforePatch) {
        // Cuts the /api/areas path from the list url, leaving the scheme, host and port.
        String base = server.getListUrl().replace("/api/areas", "");
        String patchUrl = ownPatch ? base + "/test/patch" : base + "/api/patches/alps/N00E000";
        // HttpServer matches contexts by path prefix, so this one handler answers both /test and
        // /test/patch.
        server.server.createContext("/test", exchange -> {
            byte[] body;
            if (exchange.getRequestURI().getPath().equals("/test")) {
                // A descriptor of alps with the single patch N46E007, whose url is patchUrl.
                body = ("{\"id\":\"alps\",\"name\":\"alps\",\"url\":\"x\",\"patches\":[{\"id\":\"N46E007\",\"url\":\""
                        + patchUrl + "\"}]}").getBytes(StandardCharsets.UTF_8);
            } else {
                // Runs inside the server's handler while the service is waiting for its last
                // patch, so a test can act mid-download; it is null only when ownPatch is false,
                // and then this path is never requested.
                beforePatch.run();
                // Serves the tile that writeTerrain put in the data folder.
                body = Files.readAllBytes(new File(tmp.getRoot(), "data/alps/N46E007").toPath());
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Replaces the list's url on the intent before run() delivers it, so the service asks for
        // this descriptor.
        controller.getIntent().putExtra("areaUrl", base + "/test");
    }

    /** The downloaded tiles pass the landing screen's map check, and the AR view renders their peaks offline. */
    @Test
    public void downloadsTheAreaIntoTheDemFolder() throws Exception {
        run(start());
        // The saved area file lists the patches from the descriptor the server gave.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(OfflineStorage.getAreaFile(context, "alps").toPath())));
        assertEquals("N46E007", saved.getJSONArray("patches").getJSONObject(0).getString("id"));
        // Completion shows up as activeStatus with progress 100.
        assertTrue(statuses.contains("activeStatus100"));
        Robolectric.buildActivity(LandingActivity.class).setup();
        // No dialog means the landing screen's map check accepted the downloaded tiles.
        assertNull(ShadowDialog.getLatestDialog());
        // no render server: drawn from the tiles, found by longitude and latitude; B and E stay behind the ridge
        JSONArray peaks = new PanoramaLoader(false).fetchBundle(46.5f, 7.5f, 0f, 1, 10f, (short) 1, "de").getJSONArray("peaks");
        assertEquals(2, peaks.length());
        assertEquals("Ridge", peaks.getJSONObject(0).getString("name"));
        assertEquals("Ost", peaks.getJSONObject(1).getString("name"));
    }

    @Test
    public void aPatchAnsweredWithAnErrorFailsTheDownload() throws Exception {
        ServiceController<DownloadService> controller = start();
        // The patch url is a path of the server itself, and its answer fails the download, so
        // beforePatch can stay null.
        serveDescriptor(controller, false, null);
        run(controller);
        assertFalse(OfflineStorage.getAreaFile(context, "alps").exists());
        // The error arrives without progress, no completion follows, and no area file is kept.
        assertTrue(statuses.contains("errorDownloadingStatus-1"));
        assertFalse(statuses.contains("activeStatus100"));
    }

    @Test
    public void anAbortDuringTheLastPatchDeletesTheArea() throws Exception {
        ServiceController<DownloadService> controller = start();
        // Sets abortMessageId to 0, the dataMessageId that start() put on the intent, while the
        // last patch is being served.
        serveDescriptor(controller, true, () -> controller.get().abortMessageId = 0);
        run(controller);
        assertFalse(OfflineStorage.getAreaFile(context, "alps").exists());
        assertFalse(OfflineStorage.getDemFile(context, "N46E007").exists());
        assertTrue(statuses.contains("deletedStatus-1"));
        assertFalse(statuses.contains("activeStatus100"));
    }

    /** A tap on the download notification during a job opens the downloads with the job's latest progress. */
    @Test
    public void theNotificationCarriesTheLatestProgress() throws Exception {
        ServiceController<DownloadService> controller = start();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // -2 shows that the patch handler never ran, while -1 would mean the saved intent had no
        // progressBarInfo.
        int[] tapped = {-2};
        serveDescriptor(controller, true, () -> tapped[0] = shadowOf(shadowOf(manager).getNotification(1).contentIntent)
                .getSavedIntent().getIntExtra("progressBarInfo", -1));
        run(controller);
        // While the only patch is being served, the notification's intent still carries progress
        // 0.
        assertEquals(0, tapped[0]);
    }

    @Test
    public void deletingAnAreaKeepsThePatchesOtherAreasUse() throws Exception {
        run(start());
        // A one-byte tile that only alps will list.
        File alpsOnly = OfflineStorage.getDemFile(context, "N45E007");
        Files.write(alpsOnly.toPath(), new byte[]{1});
        Files.write(OfflineStorage.getAreaFile(context, "alps").toPath(),
                "{\"id\":\"alps\",\"patches\":[{\"id\":\"N46E007\"},{\"id\":\"N45E007\"}]}".getBytes(StandardCharsets.UTF_8));
        // jura lists N46E007 as well, so that tile is shared, while N45E007 belongs to alps alone.
        Files.write(OfflineStorage.getAreaFile(context, "jura").toPath(),
                "{\"id\":\"jura\",\"patches\":[{\"id\":\"N46E007\"}]}".getBytes(StandardCharsets.UTF_8));
        ServiceController<DownloadService> controller = start();
        // The same freshly fetched intent with the cancel action deletes alps instead of
        // downloading it.
        controller.getIntent().setAction("actionDownloadCancel");
        run(controller);
        assertFalse(OfflineStorage.getAreaFile(context, "alps").exists());
        assertFalse(alpsOnly.exists());
        // N46E007 stays because jura still lists it, while N45E007 went with alps.
        assertTrue(OfflineStorage.getDemFile(context, "N46E007").exists());
        assertTrue(statuses.contains("deletedStatus-1"));
    }
}
