package com.welbetia.ar.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.welbetia.ar.AppTestRunner;
import com.welbetia.ar.services.AreaDownloadTest;
import com.welbetia.stubs.AreaServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.peaks.OfflineStorage;
import app.ui.Area;

/** Jobs 20, 22 and 24: the areas screen lists the published and local areas with their states. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private AreaServer server;

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("welbetia.areas.url");
    }

    private static void writeLocalArea(String id, int version, String patch) throws Exception {
        Files.write(OfflineStorage.getAreaFile(WelbeTia.appContext, id).toPath(), ("{\"id\":\"" + id + "\",\"name\":\"" + id
                + "\",\"url\":\"x\",\"version\":" + version + ",\"patches\":[" + (patch == null ? "" : "{\"id\":\"" + patch + "\"}")
                + "]}").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void listsPublishedAndLocalAreasWithTheirStates() throws Exception {
        WelbeTia.appContext = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        File data = tmp.newFolder("data");
        AreaDownloadTest.writeArea(data, "alps", 3, "N46E007");
        AreaDownloadTest.writeArea(data, "jura", 1, "N47E007");
        AreaDownloadTest.writeArea(data, "dolomites", 1, "N46E011");
        server = new AreaServer(data, 0);
        System.setProperty("welbetia.areas.url", server.getListUrl());
        // alps: an older version; jura: its patch is missing; gone: no longer published
        writeLocalArea("alps", 2, "N46E007");
        Files.write(OfflineStorage.getDemFile(WelbeTia.appContext, "N46E007").toPath(), new byte[]{1});
        writeLocalArea("jura", 1, "N47E007");
        writeLocalArea("gone", 1, null);
        ShadowStatFs.registerStats(WelbeTia.appContext.getExternalFilesDir(null), 600000, 500000, 500000);

        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        loads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Map<String, Area> areas = new HashMap<>();
        for (Area area : DownloadActivity.downloads) areas.put(area.areaId, area);
        assertEquals(4, areas.size());
        assertEquals(Area.OfflineStatus.OUTDATED, areas.get("alps").status);
        assertEquals(Area.OfflineStatus.CORRUPTED, areas.get("jura").status);
        assertEquals(Area.OfflineStatus.DEPRECATED, areas.get("gone").status);
        assertEquals(Area.OfflineStatus.NOT_OFFLINE, areas.get("dolomites").status);
        DownloadFragment all = (DownloadFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DownloadActivity.fragmentTag(activity.viewPager.getId(), 0));
        DownloadFragment offline = (DownloadFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DownloadActivity.fragmentTag(activity.viewPager.getId(), 1));
        assertEquals(4, all.areas.size());
        assertEquals(3, offline.areas.size());
        // 500000 free blocks of 4096 bytes
        assertEquals("2,048 MB free", ((TextView) activity.findViewById(2131231086)).getText().toString());

        // a cleared search shows every area again
        all.filterAreas("al");
        waitFor(() -> all.adapter.getItemCount() == 1);
        all.filterAreas("");
        waitFor(() -> all.adapter.areas == all.areas);
    }

    /** The filter runs on its own thread and publishes on the main one. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
