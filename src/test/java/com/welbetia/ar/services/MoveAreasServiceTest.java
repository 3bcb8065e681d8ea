package com.welbetia.ar.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.welbetia.ar.AppTestRunner;
import com.welbetia.ar.control.WelbeTia;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.peaks.OfflineStorage;
import app.peaks.StorageUtils;

/** Job 23: MoveAreasService moves every patch of the downloaded areas and switches the storage. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class MoveAreasServiceTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    static File sdCard;

    /** The service on a device with an SD card (Robolectric reports one external files dir only). */
    public static class SdCardMoveService extends MoveAreasService {
        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(new ContextWrapper(base) {
                @Override
                public File[] getExternalFilesDirs(String type) {
                    return new File[]{getExternalFilesDir(type), sdCard};
                }

                @Override
                public Context getApplicationContext() {
                    return this;
                }
            });
        }
    }

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WelbeTia.appContext = app;
        sdCard = tmp.newFolder("sd");
    }

    /** An area with two patches in the DEM folder the preferences select. */
    private File writeArea() throws Exception {
        File dem = OfflineStorage.getPreferredDemDir(app);
        Files.write(new File(dem, "N46E007").toPath(), new byte[]{1, 2});
        Files.write(new File(dem, "N46E008").toPath(), new byte[]{3});
        Files.write(OfflineStorage.getAreaFile(app, "alps").toPath(),
                "{\"id\":\"alps\",\"patches\":[{\"id\":\"N46E007\"},{\"id\":\"N46E008\"}]}".getBytes(StandardCharsets.UTF_8));
        return dem;
    }

    private void move(boolean fromExternalEmulated, boolean toInternal) {
        MoveAreasService service = Robolectric.buildService(SdCardMoveService.class).create().get();
        service.onHandleIntent(new Intent().putExtra("PLens_MOVE_FROM_EXTERNAL_EMULATED", fromExternalEmulated)
                .putExtra("PLens_MOVE_TO_INTERNAL", toInternal));
    }

    @Test
    public void movesThePatchesFromThePhoneToTheSdCard() throws Exception {
        StorageUtils.setUsingInternalDirectory(app, true);
        StorageUtils.setUsingExternalEmulatedAsInternal(app, false);
        File phoneDem = writeArea();
        move(false, false);
        assertEquals(2, new File(sdCard, "dem").list().length);
        assertEquals(0, phoneDem.list().length);
        assertFalse(StorageUtils.isUsingInternalDirectory(app));
        assertFalse(MoveAreasService.running);
    }

    @Test
    public void movesThePatchesFromAppFilesToExternalAppFiles() throws Exception {
        StorageUtils.setUsingInternalDirectory(app, true);
        StorageUtils.setUsingExternalEmulatedAsInternal(app, false);
        File filesDem = writeArea();
        move(true, true);
        assertTrue(new File(app.getExternalFilesDir(null), "dem/N46E007").exists());
        assertEquals(0, filesDem.list().length);
        assertTrue(StorageUtils.isUsingExternalEmulatedAsInternal(app));
    }
}
