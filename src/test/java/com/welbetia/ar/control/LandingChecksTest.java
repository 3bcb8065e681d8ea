/*
 * Drives LandingActivity under Robolectric against maps written into the app's preferred DEM
 * directory, and checks the three outcomes of its start-up checks. When a listed tile's peak data
 * cannot be read, the stored maps are reset and a cleanup dialog shows. When the maps are meant to
 * be on external storage, a data-required dialog shows. Tiles that no registered area lists are
 * removed without a dialog. Each test writes the tiles and area files first and only then builds
 * the activity that inspects them.
 */
package com.welbetia.ar.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.welbetia.ar.AppTestRunner;
import com.welbetia.ar.R;

import app.model.geo.PanoramaLoaderTest;
import app.peaks.OfflineStorage;
import app.peaks.StorageUtils;
import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The landing screen's checks: map integrity (hard reset), missing map data, leftover tiles. */
@RunWith(AppTestRunner.class)
public class LandingChecksTest {

    private Context context;

    @Before
    public void setUp() {
        // The activity inspects the application context's storage directories, so files created
        // through this context are the ones it checks.
        context = RuntimeEnvironment.getApplication();
        // both run once per process
        LandingActivity.missingDataDialogShown = false;
        LandingActivity.mapsCheckDone = false;
    }

    /** A tile bundle whose "peak" entry starts with the given line. */
    private File tile(String name, String peakLine) throws IOException {
        File file = new File(OfflineStorage.getPreferredDemDir(context), name);
        PanoramaLoaderTest.writeTile(file, "peak", peakLine + "\n");
        return file;
    }

    private void registerArea(String patch) throws IOException {
        // Registers area "alps" with one patch whose id matches a tile file name; a tile listed
        // this way counts as downloaded and is kept.
        Files.write(OfflineStorage.getAreaFile(context, "alps").toPath(),
                ("{\"id\":\"alps\",\"patches\":[{\"id\":\"" + patch + "\"}]}").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void unreadablePeakDataResetsTheStoredMaps() throws IOException {
        registerArea("N46E007");
        // a first line longer than one read of the archive stream
        File good = tile("N46E007", "{\"id\":1,\"name\":\"Peak\",\"note\":\"" + "x".repeat(4000) + "\"}");
        // First launch with readable peak data: no dialog shows and the tile survives.
        Robolectric.buildActivity(LandingActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(good.exists());

        // Same file name as the good tile, so the file is overwritten in place with a first peak
        // line that is not JSON.
        File bad = tile("N46E007", "<html>");
        File info = new File(context.getFilesDir(), "info.json");
        // createNewFile returns true only if the file was absent, so the file is new and its
        // removal below is the reset's doing.
        assertTrue(info.createNewFile());
        Robolectric.buildActivity(LandingActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.title_perform_cleanup), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertFalse(bad.exists());
        assertFalse(info.exists());
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        // Runs the work the OK click posted to the main looper before checking that the dialog is
        // gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void mapsOnAMissingCardOfferTheInternalStorage() throws IOException {
        registerArea("N46E007");
        // the maps are kept on an SD card that is not there
        StorageUtils.setUsingInternalDirectory(context, false);
        Robolectric.buildActivity(LandingActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.data_required_warning), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // The right button switches storage to the internal directory; afterwards
        // hasDownloadedAreas reports no areas.
        dialog.findViewById(R.id.dialogButtonRight).performClick();
        assertTrue(StorageUtils.isUsingInternalDirectory(context));
        assertFalse(AppUtils.hasDownloadedAreas(context));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tilesOfNoDownloadedAreaAreRemoved() throws IOException {
        // No area is registered, so this tile belongs to no downloaded area.
        File leftover = tile("N46E007", "{\"id\":1}");
        Robolectric.buildActivity(LandingActivity.class).setup();
        assertFalse(leftover.exists());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
