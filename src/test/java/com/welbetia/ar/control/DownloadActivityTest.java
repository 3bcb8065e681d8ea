package com.welbetia.ar.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbetia.ar.AppTestRunner;
import com.welbetia.ar.R;
import com.welbetia.ar.services.DownloadService;
import com.welbetia.ar.services.MoveAreasService;
import com.welbetia.ar.services.SDStatusBroadCastReceiver;
import com.welbetia.ar.services.AreaDownloadTest;
import com.welbetia.stubs.AreaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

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
import app.peaks.StorageUtils;
import app.ui.Area;
import app.util.AppUtils;

/** The areas screen: its list, its buttons and dialogs, the services they start. */
@RunWith(AppTestRunner.class)
public class DownloadActivityTest {

    /**
     * JUnit gives each test a new temporary folder and deletes it afterwards. Both the served data
     * and the simulated SD card live in it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * tearDown stops the server without a null check, so every test must call open() first.
     */
    private AreaServer server;
    private ActivityController<DownloadActivity> controller;
    private DownloadActivity activity;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // screens opened by earlier tests were never paused: they leave the shared registries
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The receiver keeps its listeners in a static list, which would otherwise still point at
        // screens from earlier tests.
        SDStatusBroadCastReceiver.listeners.clear();
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    @After
    public void tearDown() {
        // The lifecycle is run down in order so the screen unregisters its receivers. controller
        // stays null only if open() failed before building it.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
        // Only the areas URL is cleared here; the runner sets it again before the next test.
        System.clearProperty("welbetia.areas.url");
    }

    /**
     * Builds the JSON by string concatenation, with the id used unescaped for both id and name.
     * For example, ("alps", 2, "N46E007") gives
     * {"id":"alps","name":"alps","url":"x","version":2,"patches":[{"id":"N46E007"}]}. A null patch
     * gives an empty patches array.
     */
    private static void writeLocalArea(String id, int version, String patch) throws Exception {
        Files.write(OfflineStorage.getAreaFile(WelbeTia.appContext, id).toPath(), ("{\"id\":\"" + id + "\",\"name\":\"" + id
                + "\",\"url\":\"x\",\"version\":" + version + ",\"patches\":[" + (patch == null ? "" : "{\"id\":\"" + patch + "\"}")
                + "]}").getBytes(StandardCharsets.UTF_8));
    }

    /** The areas screen over the stand-in server's data folder, its list loaded. */
    private DownloadActivity open(File data) throws Exception {
        server = new AreaServer(data, 0);
        System.setProperty("welbetia.areas.url", server.getListUrl());
        // The arguments are 600000 blocks in total, with 500000 free and 500000 available. At 4096
        // bytes a block that is 2,048,000,000 bytes, which the screen shows as "2,048 MB free".
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 600000, 500000, 500000);
        List<Runnable> loads = new ArrayList<>();
        // Background work of AsyncTask is collected instead of run, so the loads run later on the
        // test thread, after setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        activity = controller.get();
        // The first idle lets main-thread work posted during setup run, including any that queues
        // more loads. The second idle, after the loads run, delivers their results posted back to
        // the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        loads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // This forgets services started while the screen opened, so the next
        // getNextStartedService() returns the intent of the tap under test.
        shadowOf(app).clearStartedServices();
        return activity;
    }

    /** Leaves the screen and comes back to it: the list loads again. */
    private void reload() {
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        // Going through pause and resume makes the screen load its list again. The executor is
        // overridden again first, so this reload's loads are caught too.
        controller.pause().resume();
        loads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DownloadFragment page(int position) {
        // Pages are found by the tag the pager gives its fragments, which
        // DownloadActivity.fragmentTag builds from the pager id and the position.
        return (DownloadFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DownloadActivity.fragmentTag(activity.viewPager.getId(), position));
    }

    /** The row of the area on the page, as laid out now. */
    private DownloadFragment.ItemAdapter.ItemHolder row(int position, String areaId) {
        // 100 ms of main-looper time lets pending adapter updates and layout run first. If the
        // area has no bound row, the holder returned is null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        DownloadFragment fragment = page(position);
        return (DownloadFragment.ItemAdapter.ItemHolder) fragment.recyclerView
                .findViewHolderForAdapterPosition(fragment.indexOfArea(fragment.areas, areaId));
    }

    private static Area area(String areaId) {
        // This is a linear search of the static list the screen fills. It returns null when no
        // area has that id.
        for (Area area : DownloadActivity.downloads) if (area.areaId.equals(areaId)) return area;
        return null;
    }

    /** Taps a button of the dialog on top. */
    private static void tapDialog(int buttonId) {
        // The button is looked up in the most recently shown dialog. If the id is not there,
        // findViewById returns null and performClick throws.
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a download button, then "Continue" on the question asked off Wi-Fi: the service intent. */
    private Intent tapDownload(View button) {
        button.performClick();
        // Off Wi-Fi the download asks first, so the tap alone starts no service. Only "Continue"
        // on that question records the service intent.
        tapDialog(R.id.positiveButton);
        return shadowOf(app).getNextStartedService();
    }

    /** DownloadService runs the job of the intent; its broadcasts reach the screen. */
    private static void runService(Intent intent) {
        // startCommand(0, 1) passes flags 0 and start id 1. The service puts the job on its own
        // handler thread, so that looper is idled to run the job. The main looper is idled after
        // it so the broadcasts reach the pages, and only then is the service destroyed.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        shadowOf(service.get().handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
    }

    /** A device with an SD card (Robolectric reports one external files dir only). */
    @Implements(className = "android.app.ContextImpl")
    public static class SdCardContext extends ShadowContextImpl {
        /**
         * Static because the shadow is built by Robolectric, not by the test. sdCard() sets it
         * before open() so the screen sees the card from its first load.
         */
        static File sd;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // The primary external files dir comes first and the card folder second.
            return new File[]{getExternalFilesDir(type), sd};
        }
    }

    /** The SD card's files dir for this app, 250000 blocks free. */
    private File sdCard() throws Exception {
        // 250000 available blocks of 4096 bytes are 1,024,000,000 bytes, which the screen shows as
        // "1,024 MB free".
        SdCardContext.sd = tmp.newFolder("sd");
        ShadowStatFs.registerStats(SdCardContext.sd, 600000, 250000, 250000);
        return SdCardContext.sd;
    }

    private String storageText() {
        return ((TextView) activity.findViewById(R.id.storage_text)).getText().toString();
    }

    @Test
    public void listsPublishedAndLocalAreasWithTheirStates() throws Exception {
        File data = tmp.newFolder("data");
        // Three areas are published and one more exists only locally, so the merged list has four
        // entries.
        AreaDownloadTest.writeArea(data, "alps", 3, "N46E007");
        AreaDownloadTest.writeArea(data, "jura", 1, "N47E007");
        AreaDownloadTest.writeArea(data, "dolomites", 1, "N46E011");
        // alps: an older version; jura: its patch is missing; gone: no longer published
        writeLocalArea("alps", 2, "N46E007");
        // A one-byte tile is enough for alps's patch to count as present, so alps reads as
        // outdated rather than corrupted. jura has no tile, which makes it corrupted.
        Files.write(OfflineStorage.getDemFile(WelbeTia.appContext, "N46E007").toPath(), new byte[]{1});
        writeLocalArea("jura", 1, "N47E007");
        writeLocalArea("gone", 1, null);
        DownloadActivity activity = open(data);

        Map<String, Area> areas = new HashMap<>();
        for (Area area : DownloadActivity.downloads) areas.put(area.areaId, area);
        assertEquals(4, areas.size());
        assertEquals(Area.OfflineStatus.OUTDATED, areas.get("alps").status);
        assertEquals(Area.OfflineStatus.CORRUPTED, areas.get("jura").status);
        assertEquals(Area.OfflineStatus.DEPRECATED, areas.get("gone").status);
        assertEquals(Area.OfflineStatus.NOT_OFFLINE, areas.get("dolomites").status);
        DownloadFragment all = page(0);
        DownloadFragment offline = page(1);
        assertEquals(4, all.areas.size());
        // The offline page holds the three stored areas (alps, jura, gone). dolomites exists only
        // on the server.
        assertEquals(3, offline.areas.size());
        reload();
        // After a second load the list still has four entries, so reloading replaces the list
        // rather than appending to it.
        assertEquals(4, DownloadActivity.downloads.size());
        // 500000 free blocks of 4096 bytes
        assertEquals("2,048 MB free", ((TextView) activity.findViewById(2131231086)).getText().toString());

        // a cleared search shows every area again
        all.filterAreas("al");
        // "al" matches only alps among alps, jura, gone and dolomites, so one row is left.
        waitFor(() -> all.adapter.getItemCount() == 1);
        all.filterAreas("");
        // The check is identity, not equality: an empty query must give back the page's own list
        // object rather than a filtered copy.
        waitFor(() -> all.adapter.areas == all.areas);
    }

    /** The filter runs on its own thread and publishes on the main one. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop polls up to 200 times, 10 ms apart, for at most about 2 s, idling the main
        // looper each round to deliver the filter's result. The final assert makes a timeout fail
        // the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The row's button downloads the area, its progress shows in the row, a second tap stops it. */
    @Test
    public void downloadsAnAreaFromItsRowShowingProgressOrStopped() throws Exception {
        File data = tmp.newFolder("data");
        AreaDownloadTest.writeArea(data, "alps", 3, "N46E007");
        open(data);
        Area alps = area("alps");
        // The row is taken from page 0. The service intent carries the area's URL under the served
        // list URL, its size, and the area's incremental id as the message id.
        Intent start = tapDownload(row(0, "alps").statusButton);
        assertEquals("actionDownloadStart", start.getAction());
        assertEquals(server.getListUrl() + "/alps", start.getStringExtra("areaUrl"));
        assertEquals(alps.size, start.getFloatExtra("areaSize", 0), 0);
        assertEquals(alps.incrementalId, start.getIntExtra("dataMessageId", -1));

        // the job waits in the service's queue while it reports progress
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        shadowOf(service.get().handler.getLooper()).pause();
        service.get().onStartCommand(start, 0, 1);
        // Progress 40 is sent straight from the service and reaches the row as "40%". The offline
        // page then lists alps while it downloads.
        service.get().updateProgress("alps", alps.incrementalId, 40);
        shadowOf(Looper.getMainLooper()).idle();
        DownloadFragment.ItemAdapter.ItemHolder holder = row(0, "alps");
        assertEquals(View.VISIBLE, ((View) holder.progressBar.getParent()).getVisibility());
        assertEquals("40%", holder.progressText.getText().toString());
        assertEquals(1, page(1).areas.size());

        // The same button on a downloading row sends a force stop, not a second start.
        holder.statusButton.performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("actionDownloadForceStop", stop.getAction());
        // Start id 2 follows the first command's id 1. Running the handler afterwards lets the
        // stop act on the queued job, which leaves no area file behind.
        service.get().onStartCommand(stop, 0, 2);
        shadowOf(service.get().handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        assertEquals(View.GONE, ((View) row(0, "alps").progressBar.getParent()).getVisibility());
        assertFalse(OfflineStorage.getAreaFile(app, "alps").exists());

        // A full run this time: the tile gets written, alps becomes OFFLINE_OK, and the offline
        // page still holds it once.
        runService(tapDownload(row(0, "alps").statusButton));
        assertEquals(Area.OfflineStatus.OFFLINE_OK, alps.status);
        assertTrue(OfflineStorage.getDemFile(app, "N46E007").length() > 0);
        assertEquals(View.GONE, ((View) row(0, "alps").progressBar.getParent()).getVisibility());
        assertEquals(1, page(1).areas.size());
    }

    /** Delete areas, update an outdated one and re-download a corrupted one from their buttons. */
    @Test
    public void updatesRedownloadsAndDeletesAreasFromTheirButtons() throws Exception {
        File data = tmp.newFolder("data");
        AreaDownloadTest.writeArea(data, "alps", 3, "N46E007");
        AreaDownloadTest.writeArea(data, "jura", 1, "N47E007");
        writeLocalArea("alps", 2, "N46E007");
        Files.write(OfflineStorage.getDemFile(app, "N46E007").toPath(), new byte[]{1});
        writeLocalArea("jura", 1, "N47E007");
        writeLocalArea("old", 1, null);
        writeLocalArea("older", 1, null);
        open(data);

        // areas no longer published: their update button deletes them, one after the other
        for (int i = 0; i < 2; i++) {
            row(1, page(1).areas.get(2).areaId).updateButton.performClick();
            tapDialog(R.id.positiveButton);
            runService(shadowOf(app).getNextStartedService());
        }
        assertEquals(2, page(1).areas.size());

        row(0, "alps").updateButton.performClick();
        // The update button opens a dialog first. Its positive button then leads to the Wi-Fi
        // question that tapDownload answers.
        Intent update = tapDownload(ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton));
        assertEquals("actionDownloadUpdateArea", update.getAction());
        runService(update);
        assertEquals(Area.OfflineStatus.OFFLINE_OK, area("alps").status);
        // The local area file now records the served version 3 in place of 2, so the update button
        // hides.
        assertEquals(3, AppUtils.getLocalAreaVersion("alps", app));
        assertEquals(View.GONE, row(0, "alps").updateButton.getVisibility());

        // On a corrupted area the download button starts a plain download of the whole area.
        row(0, "jura").downloadButton.performClick();
        Intent redownload = tapDownload(ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton));
        assertEquals("actionDownloadStart", redownload.getAction());
        runService(redownload);
        assertEquals(Area.OfflineStatus.OFFLINE_OK, area("jura").status);
        assertTrue(OfflineStorage.getDemFile(app, "N47E007").length() > 0);
        assertEquals(View.GONE, row(0, "jura").downloadButton.getVisibility());

        // On a downloaded area the status button asks to delete it. Confirming sends the cancel
        // action, which removes its tile and leaves only jura offline.
        row(0, "alps").statusButton.performClick();
        tapDialog(R.id.positiveButton);
        Intent delete = shadowOf(app).getNextStartedService();
        assertEquals("actionDownloadCancel", delete.getAction());
        runService(delete);
        assertEquals(Area.OfflineStatus.NOT_OFFLINE, area("alps").status);
        assertFalse(OfflineStorage.getDemFile(app, "N46E007").exists());
        assertEquals(1, page(1).areas.size());
    }

    /** With the area list unreachable, a failed download takes a local area off the offline page; its deletion still removes it. */
    @Test
    public void deletedAreaMissingFromTheOfflinePageLeavesTheList() throws Exception {
        // The list is loaded once from the empty server. After that a local area is written and
        // the cached list file is deleted, so the reload has no cached list and no server to fall
        // back on.
        open(tmp.newFolder("data"));
        writeLocalArea("alps", 1, null);
        Files.delete(OfflineStorage.getAreasJsonFile(app).toPath());
        System.setProperty("welbetia.areas.url", "http://127.0.0.1:9/api/areas");
        reload();
        assertEquals(1, page(1).areas.size());

        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // The service's progress and notification calls are made directly, without any download.
        // The error status drops alps from the offline page, and the deleted status also drops it
        // from the full page.
        service.updateProgress("alps", 0, 0);
        service.updateNotification("alps", 0, "errorDownloadingStatus", "WelbeTia", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, page(1).areas.size());
        service.updateNotification("alps", 0, "deletedStatus", "WelbeTia", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, page(0).areas.size());
    }

    /** The move menu moves the downloaded areas to the SD card, whose free space is then shown. */
    @Test
    @Config(shadows = SdCardContext.class)
    public void movesTheAreasToTheSdCardFromTheMenu() throws Exception {
        // The card must be registered before open() so the screen's first storage check sees it.
        File sd = sdCard();
        File data = tmp.newFolder("data");
        AreaDownloadTest.writeArea(data, "alps", 3, "N46E007");
        writeLocalArea("alps", 3, "N46E007");
        Files.write(OfflineStorage.getDemFile(app, "N46E007").toPath(), new byte[]{1});
        open(data);
        assertEquals("2,048 MB free", storageText());

        ((Toolbar) activity.findViewById(R.id.download_toolbar)).getMenu().performIdentifierAction(R.id.move_storage, 0);
        tapDialog(R.id.radio_external);
        tapDialog(R.id.confirm_move_button);
        Intent move = shadowOf(app).getNextStartedService();
        // The extra defaults to true in the read, so an intent missing it fails the assert just
        // like one asking for internal storage.
        assertFalse(move.getBooleanExtra("PLens_MOVE_TO_INTERNAL", true));
        // onHandleIntent is called directly, so the move runs synchronously on the test thread.
        // Idling the main looper afterwards delivers its results.
        Robolectric.buildService(MoveAreasService.class, move).create().get().onHandleIntent(move);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(sd, "dem/N46E007").exists());
        assertEquals("1,024 MB free", storageText());
    }

    /** The info dialog of an area on the SD card follows the area when another card is mounted. */
    @Test
    @Config(shadows = SdCardContext.class)
    public void showsAreaInfoAndRechecksTheAreasWhenTheCardChanges() throws Exception {
        File sd = sdCard();
        // The storage choice is stored before the screen opens, so areas are read from the card
        // and the card's 1,024 MB is shown.
        StorageUtils.setUsingInternalDirectory(app, false);
        File data = tmp.newFolder("data");
        AreaDownloadTest.writeArea(data, "alps", 3, "N46E007");
        writeLocalArea("alps", 3, "N46E007");
        Files.write(OfflineStorage.getDemFile(app, "N46E007").toPath(), new byte[]{1});
        open(data);
        assertEquals("1,024 MB free", storageText());

        // Tapping the row opens the info dialog. The test keeps a reference to it, and it is still
        // the open dialog after the card changes.
        row(0, "alps").rowView.performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("alps", ((TextView) info.findViewById(R.id.areaTitle)).getText().toString());
        assertEquals(app.getString(R.string.offline_status_offline_title), ((TextView) info.findViewById(R.id.offline_status)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.status_description_container).getVisibility());
        assertEquals(app.getString(R.string.cancel_action_button), ((Button) info.findViewById(R.id.actionButton)).getText().toString());

        // a card without the area's tile and with less free space
        Files.delete(new File(sd, "dem/N46E007").toPath());
        // 100000 available blocks are 409,600,000 bytes, shown as "409 MB free".
        ShadowStatFs.registerStats(sd, 600000, 100000, 100000);
        // the system sends it with the card's file: URI, which Robolectric's copy of the manifest filter lacks
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        // The result is dropped: the call is made for its 100 ms idle, which lets the screen
        // recheck the areas after the broadcast.
        row(0, "alps");
        assertEquals(Area.OfflineStatus.CORRUPTED, area("alps").status);
        assertEquals(View.VISIBLE, row(0, "alps").downloadButton.getVisibility());
        // The dialog opened earlier updates in place, showing the corrupted description without
        // being reopened.
        assertEquals(app.getString(R.string.offline_status_corrupted_description),
                ((TextView) info.findViewById(R.id.status_description)).getText().toString());
        assertEquals("409 MB free", storageText());
    }
}
