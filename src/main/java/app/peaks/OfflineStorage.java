/*
 * Resolves the app's offline storage locations. Area JSON files live under internal files/offline,
 * and DEM files sit in a preferred or alternate directory chosen by the internal-directory
 * setting. A labeled-renders folder is kept under the app's external directory. Most lookups
 * create the folders they return through StorageUtils.ensureDirectoryExists. getStorageOption
 * sorts the device's storage layout into one StorageOption value by Android version, where the app
 * is installed and whether an SD card is present.
 */
package app.peaks;

import android.content.Context;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.AppUtils;

import java.io.File;

/**
 * Utilities specially for OffLine use.
 */
public class OfflineStorage extends StorageUtils {

    public static File getAreaFile(Context context, String areaName) {
        // Adds the extension only when it is missing, so "alps" and "alps.json" both give
        // areas/alps.json.
        if (!areaName.endsWith(".json")) {
            areaName += ".json";
        }
        return new File(getAreasDir(context), areaName);
    }
    public static File getDemFile(Context context, String name) {
        // If the preferred DEM dir is null, new File(null, name) resolves to the bare name.
        return new File(getPreferredDemDir(context), name);
    }

    public static File findFile(Context context, String name) {
        // Searches the preferred DEM dir, then external files, internal files and the external SD
        // card dir, and returns the first file that exists.
        File tryOnPreferredDir = getDemFile(context, name);
        if (tryOnPreferredDir.exists())
            return tryOnPreferredDir;
        try {
            File tryOnExternalFilesDir = new File(context.getExternalFilesDir(null), name);
            if (tryOnExternalFilesDir.exists())
                 return tryOnExternalFilesDir;
            File tryOnInternalFilesDir = new File(context.getFilesDir(), name);
            if (tryOnInternalFilesDir.exists())
                 return tryOnInternalFilesDir;
            File tryOnExternalSdCardDir = new File(getExternalSdCardDir(context), name);
            if (tryOnExternalSdCardDir.exists())
                return tryOnExternalSdCardDir;
        } catch (Exception e) {
            // An exception in the later lookups is logged to Crashlytics and ends the search.
            FirebaseCrashlytics.getInstance().log("issue when trying to recover file in all posisble locations");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // When nothing is found it returns a relative File of the bare name rather than null, so
        // callers must check exists().
        return new File(name);
    }

    public static File getAreasDir(Context context) {
        // Creates files/offline and then files/offline/areas on demand.
        File path = new File(context.getFilesDir().getPath(), "offline");
        ensureDirectoryExists(path);
        File dir = new File(path, "areas");
        ensureDirectoryExists(dir);
        return dir;
    }
    public static String[] listAreas(Context context) {
        // Returns bare names, not paths; File.list gives null if the directory cannot be read.
        return getAreasDir(context).list();
    }

    public static File getAreasJsonFile(Context context) {
        // Only the offline folder is created; areas.json itself may not exist yet.
        File path = new File(context.getFilesDir().getPath(), "offline");
        ensureDirectoryExists(path);
        return new File(path, "areas.json");
    }

    public static File getLabeledRendersDir() {
        File rootDir = getWelbeTiaExternalDir();
        File path = new File(rootDir, "LabeledRenders");
        ensureDirectoryExists(path);
        // A .nomedia marker keeps media scanners from indexing the rendered images.
        createNoMediaFile(path);
        return path;
    }

    public static File getDemDirForApp(Context context) {
        File appDem = null;
        // Emulated external storage uses the internal files dir. Otherwise it uses the primary
        // external files dir, which can be null and then yields null.
        if (isUsingExternalEmulatedAsInternal(context)) {
            appDem = getDemDir(context.getFilesDir());
        } else {
            File externalFilesDir = context.getExternalFilesDir(null);
            appDem = getDemDir(externalFilesDir);
        }
        return appDem;
    }

    /*
     * ###########################################   STORAGE CHOOSERS
     * 
     */

    public enum StorageOption {ONLY_INTERNAL,
                              INTERNAL_OPTION_TO_MOVE_APP,
                              EXTERNAL_STORAGE_MISSING,
                              INTERNAL_OR_EXTERNAL,
                              INTERNAL_OR_EXTERNAL_NOT_AVAILABLE,
                              MOVE_AREAS_TO_SD_APP_IN_SD,
                              MOVE_AREAS_TO_PHONE_APP_IN_SD};

    public static StorageOption getStorageOption(Context c) {

        StorageOption result = StorageOption.INTERNAL_OR_EXTERNAL;
        // Before KitKat only an SD card and the internal-directory setting decide the option.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (hasExternalSdCard(c)) {
                result = StorageOption.INTERNAL_OR_EXTERNAL;
            } else if (!isUsingInternalDirectory(c))
                result = StorageOption.EXTERNAL_STORAGE_MISSING;
            else
                result = StorageOption.ONLY_INTERNAL;
        }

        else if (isAppOnExternalStorage(c)) {
            // App installed on external storage: emulated storage gives
            // MOVE_AREAS_TO_SD_APP_IN_SD; otherwise the external files dirs decide.
            if (isUsingExternalEmulatedAsInternal(c)) {
                result = StorageOption.MOVE_AREAS_TO_SD_APP_IN_SD;
            } else { // app on external storage: look for app files dirs
                boolean suggestMove = false;
                File[] extAppFilesDirs = ContextCompat.getExternalFilesDirs(c, null);
                // A non-empty array leads to MOVE_AREAS_TO_PHONE_APP_IN_SD; a null or empty one
                // gives ONLY_INTERNAL.
                suggestMove = extAppFilesDirs != null && extAppFilesDirs.length > 0;
               if (suggestMove)
                    result = StorageOption.MOVE_AREAS_TO_PHONE_APP_IN_SD;
                else
                    result = StorageOption.ONLY_INTERNAL;
            }
        } else if (hasExternalSdCard(c)) {
            result = StorageOption.INTERNAL_OR_EXTERNAL;
        } else if (isUsingInternalDirectory(c)) {
            // Example: KitKat or later, app not on external storage, no SD card, internal setting
            // on, a single external dir and API 28 gives INTERNAL_OPTION_TO_MOVE_APP; before M it
            // would be ONLY_INTERNAL.
            if (hasMultipleExternalFilesDirs(c))
                result = StorageOption.INTERNAL_OR_EXTERNAL_NOT_AVAILABLE;
            else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    result = StorageOption.ONLY_INTERNAL;
                else
                    result = StorageOption.INTERNAL_OPTION_TO_MOVE_APP;
            }
        }
        else
            result = StorageOption.EXTERNAL_STORAGE_MISSING;
        return result;
    }

    public static long getAreasFreeSpaceMb(Context context) {
        File areasDir = null;
        // Measures free space where new areas would go under the current setting.
        if (isUsingInternalDirectory(context)) {
            // get free space of internal path
            areasDir = getPreferredStorageDir(context);
        } else {
            areasDir = getExternalSdCardDir(context);
        }
        long freeSpaceMb = getFreeSpaceMb(areasDir);
        return freeSpaceMb;
    }

    public static File getPreferredDemDir(Context context) {
        File result = null;
        if (isUsingInternalDirectory(context)) {
            File internalStorage = getPreferredStorageDir(context);
            result = getDemDir(internalStorage);
        } else {
            File externalSdDir = getExternalSdCardDir(context);
            result = getDemDir(externalSdDir);
        }
        return result;
    }

    public static File getAlternateDemDir(Context context) {
        // Picks the storage side that getPreferredDemDir does not, for the same setting.
        File result = null;
        if (isUsingInternalDirectory(context)) {
            File externalSdDir = getExternalSdCardDir(context);
            result = getDemDir(externalSdDir);
        } else {
            File internalStorage = getPreferredStorageDir(context);
            result = getDemDir(internalStorage);
        }
        return result;
    }

    public static File getDemDir(File storageDir) {
        File demDir = null;
        // Null storage gives null rather than a relative "dem" folder; otherwise storageDir/dem is
        // created on demand.
        if (storageDir != null) {
            demDir = new File(storageDir.getPath(), "dem");
            ensureDirectoryExists(demDir);
        }
        return demDir;
    }

    /**
     * Leaves the setting alone when already internal or when AppUtils.hasDownloadedAreas reports downloaded areas. Otherwise switches
     * to internal unless multiple external files dirs exist.
     */
    public static void maybeShowStorageMessage(Context context) {
        if (isUsingInternalDirectory(context))
            return;
        boolean hasDownloadedAreas = AppUtils.hasDownloadedAreas(context);
        if (hasDownloadedAreas)
            return;
        if (!hasMultipleExternalFilesDirs(context)) {
            setUsingInternalDirectory(context, true);
        }
    }
}
