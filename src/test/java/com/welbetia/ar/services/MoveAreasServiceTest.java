/*
 * Calls MoveAreasService.onHandleIntent directly to check three things: the patches of a
 * downloaded area leave the DEM folder the storage preferences select and land under
 * getExternalFilesDir's dem folder, the external-emulated preference is switched, and
 * notifications go to a channel that is not muted.
 */
package com.welbetia.ar.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.welbetia.ar.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.peaks.OfflineStorage;
import app.peaks.StorageUtils;

/** Moving the areas: MoveAreasService moves every patch of the downloaded areas and switches the storage. */
@RunWith(AppTestRunner.class)
public class MoveAreasServiceTest {

    @Test
    public void movesThePatchesFromAppFilesToExternalAppFiles() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // These two preferences decide which folder getPreferredDemDir returns just below.
        StorageUtils.setUsingInternalDirectory(app, true);
        StorageUtils.setUsingExternalEmulatedAsInternal(app, false);
        // an area with two patches in the DEM folder the preferences select
        File filesDem = OfflineStorage.getPreferredDemDir(app);
        Files.write(new File(filesDem, "N46E007").toPath(), new byte[]{1, 2});
        Files.write(new File(filesDem, "N46E008").toPath(), new byte[]{3});
        Files.write(OfflineStorage.getAreaFile(app, "alps").toPath(),
                "{\"id\":\"alps\",\"patches\":[{\"id\":\"N46E007\"},{\"id\":\"N46E008\"}]}".getBytes(StandardCharsets.UTF_8));
        // onHandleIntent runs on the test thread, so the move has finished when it returns.
        Robolectric.buildService(MoveAreasService.class).create().get().onHandleIntent(new Intent()
                .putExtra("PLens_MOVE_FROM_EXTERNAL_EMULATED", true).putExtra("PLens_MOVE_TO_INTERNAL", true));
        assertTrue(new File(app.getExternalFilesDir(null), "dem/N46E007").exists());
        // The source folder ends up empty, so both patches were moved, not copied; only N46E007's
        // arrival is checked.
        assertEquals(0, filesDem.list().length);
        assertTrue(StorageUtils.isUsingExternalEmulatedAsInternal(app));
        // the move's progress and result notifications go to a channel that shows them
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // getNotificationChannel gives null if no channel with this id exists, so this line also
        // requires the channel to have been created.
        assertTrue(manager.getNotificationChannel("com.welbetia.ar").getImportance() > NotificationManager.IMPORTANCE_NONE);
    }
}
