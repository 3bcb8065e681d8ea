/*
 * Static helpers that pick, create and clear the app's storage folders and detect a removable SD
 * card. Two boolean storage flags live in the private "preference_file_key" preferences file, and
 * getPreferredStorageDir reads one of them, clearing it when external storage is unavailable. SD
 * detection uses getExternalFilesDirs on KitKat and later, and the SECONDARY_STORAGE environment
 * variable before that. The folder getters route through ensureDirectoryExists, and most outcomes
 * are logged to Crashlytics instead of being thrown.
 */
package app.peaks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.control.WelbeTia;

import java.io.File;
import java.io.IOException;

public abstract class StorageUtils {

  /**
   * Static, so it lasts for the process: once the pre-KitKat no-SD path has logged, later calls
   * skip the logging.
   */
  public static boolean sdWarningLogged;

  @SuppressLint("ApplySharedPref")
  public static void setUsingExternalEmulatedAsInternal(Context context, boolean usingExternalEmulatedAsInternal) {
    // The key string must stay identical to the one read in isUsingExternalEmulatedAsInternal, or
    // the stored value is never seen; commit writes synchronously, so the value is readable as
    // soon as this returns.
    final SharedPreferences.Editor editor = context.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).edit();
    editor.putBoolean("usingExternalEmulatedAsInteral", usingExternalEmulatedAsInternal);
    FirebaseCrashlytics.getInstance().log("setUsingExternalEmulatedAsInternalDirectory" + usingExternalEmulatedAsInternal);
    editor.commit();
  }

  public static boolean isUsingInternalDirectory(Context context) {
    final SharedPreferences preferences = context.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE);
    // Returns true when the flag was never written; the key matches setUsingInternalDirectory.
    return preferences.getBoolean("com.welbetia.ar.usingInternalDirectory", true);
  }

  public static File getWelbeTiaExternalDir() {
    // If getExternalFilesDir returns null, the File constructor uses only the child name, giving
    // the relative path "WelbeTia".
    File externalFilesDir = WelbeTia.appContext.getExternalFilesDir(null);
    File welbeTiaDir = new File(externalFilesDir, "WelbeTia");
    StorageUtils.ensureDirectoryExists(welbeTiaDir);
    return welbeTiaDir;
  }

  /**
   * Public DCIM/WelbeTia folder, created if missing.
   */
  public static File getDcimDirectory() {
    // Creation failure is only logged, so the returned folder may not exist.
    File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    File welbeTiaDir = new File(dcimDir, "WelbeTia");
    StorageUtils.ensureDirectoryExists(welbeTiaDir);
    return welbeTiaDir;
  }

  public static boolean isUsingExternalEmulatedAsInternal(Context context) {
    // Read by getPreferredStorageDir on every call, so changing this flag switches where files go.
    final SharedPreferences preferences = context.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE);
    return preferences.getBoolean("usingExternalEmulatedAsInteral", true); // defaults to using external
  }

  public static void createNoMediaFile(File folder) {
    // A ".nomedia" file tells Android's media scanner to skip the folder.
    createFileIfMissing(new File(folder, ".nomedia"));
  }

  /**
   * Reports free space in decimal megabytes (1,000,000 bytes), or -1 for a null folder or any
   * StatFs failure; example: block size 4096 with 500000 free blocks gives 2,048,000,000 /
   * 1,000,000 = 2048.
   */
  public static long getFreeSpaceMb(File folder) {
    long freeSpaceMb;
    if (folder != null) {
      try {
        StatFs stat = new StatFs(folder.getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
          freeSpaceMb = stat.getBlockSizeLong() * stat.getAvailableBlocksLong() / 1000000;
        } else {
          // Casting one operand to long makes the product long, so large volumes don't overflow
          // int.
          freeSpaceMb = stat.getBlockSize() * ((long) stat.getAvailableBlocks()) / 1000000;
        }
      } catch (Exception ex) {
        freeSpaceMb = -1;
      }
    } else {
      freeSpaceMb = -1;
    }
    return freeSpaceMb;
  }

  @SuppressLint("ApplySharedPref")
  public static void setUsingInternalDirectory(Context context, boolean usingInternalDirectory) {
    final SharedPreferences.Editor editor = context.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).edit();
    editor.putBoolean("com.welbetia.ar.usingInternalDirectory", usingInternalDirectory);
    FirebaseCrashlytics.getInstance().log("setUsingInternalDirectory" + usingInternalDirectory);
    // Synchronous commit so a read right after this call sees the new value.
    editor.commit();
  }

  /**
   * Uses the app-specific external files folder while the flag is set (true by default) and
   * otherwise the internal files folder.
   */
  public static File getPreferredStorageDir(Context context) {
    if (isUsingExternalEmulatedAsInternal(context)) {

      File dir = context.getExternalFilesDir(null);
      if (dir != null) {
        return dir;
      } else {
        // ensure consistency if something goes wrong
        StorageUtils.setUsingExternalEmulatedAsInternal(context, false);
        return context.getFilesDir();
      }
    } else {
      return context.getFilesDir();
    }
  }

  /**
   * Returns the first colon-separated SECONDARY_STORAGE entry whose lowercase path contains "sd"
   * but not "usb" and that exists, is readable and is writable; null if the variable is unset or
   * nothing matches. Example: "/storage/usbdisk:/storage/sdcard1" skips the first and returns the
   * second when it is accessible.
   */
  public static File getSecondaryStorage() {
    String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
    if (rawSecondaryStoragesStr != null) {
      String[] rawSecondaryStorageArray = rawSecondaryStoragesStr.split(":");
      for (int i = 0; i <= rawSecondaryStorageArray.length - 1; i++) {
        if (!rawSecondaryStorageArray[i].toLowerCase().contains("usb") && rawSecondaryStorageArray[i].toLowerCase().contains("sd")) {
          File secondaryStorageDir = new File(rawSecondaryStorageArray[i]);
          if (secondaryStorageDir.exists() && secondaryStorageDir.canRead() && secondaryStorageDir.canWrite()) {
            return secondaryStorageDir;
          }
        }
      }
    }
    return null;
  }

  /**
   * On KitKat and later, counts the non-null entries of getExternalFilesDirs and needs more than
   * one, since the first is the primary volume; [primary, null] counts 2, drops to 1 and returns
   * false.
   */
  public static boolean hasExternalSdCard(Context context) {
    int count;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
      count = dirs != null ? dirs.length : 0;
      if (count > 1) {
        for (File dir : dirs) {
          if (dir == null) count--;
        }
      }
      return count > 1;
    } else {
      if (getSecondaryStorage() != null) {
        return true;
      } else {
        // Pre-KitKat failure details and the "no-sd" exception are reported only on the first
        // failing call.
        if (!sdWarningLogged) {
          FirebaseCrashlytics.getInstance().log(System.getenv("SECONDARY_STORAGE"));
          if (System.getenv("EXTERNAL_SDCARD_STORAGE") != null) {
            File externalSDCard = new File(System.getenv("EXTERNAL_SDCARD_STORAGE"));
            FirebaseCrashlytics.getInstance().log(externalSDCard.getPath() + " can read" + externalSDCard.canRead() + "can write " + externalSDCard.canWrite() + " exists " + externalSDCard.exists());
          } else {
            FirebaseCrashlytics.getInstance().log("System.getenv(EXTERNAL_SDCARD_STORAGE) ==null");
          }
          FirebaseCrashlytics.getInstance().recordException(new Exception("no-sd"));
          sdWarningLogged = true;
        }
        return false;
      }
    }
  }

  /**
   * Unlike hasExternalSdCard, null entries still count, so a listed but unavailable volume makes
   * this true.
   */
  public static boolean hasMultipleExternalFilesDirs(Context context) {
    File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
    return (dirs != null ? dirs.length : 0) > 1;
  }

  /**
   * Reads FLAG_EXTERNAL_STORAGE from the app's own ApplicationInfo; a failed package lookup is
   * recorded and treated as false.
   */
  public static boolean isAppOnExternalStorage(Context context) {
    PackageManager packageManager = context.getPackageManager();
    try {
      PackageInfo pkgInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
      ApplicationInfo ai = pkgInfo.applicationInfo;

      boolean isOnExternal = (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
      FirebaseCrashlytics.getInstance().log("(ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE " + isOnExternal);
      return isOnExternal;
    } catch (PackageManager.NameNotFoundException e) {
      FirebaseCrashlytics.getInstance().recordException(e);
      return false;
    }
  }

  /**
   * On KitKat and later, returns the last getExternalFilesDirs entry when there are several, and
   * that entry can be null; otherwise it records an exception and returns null. Older versions
   * fall back to getSecondaryStorage.
   */
  public static File getExternalSdCardDir(Context context) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
      if (dirs != null && dirs.length > 1) {
        return dirs[dirs.length - 1];
      } else {
        FirebaseCrashlytics.getInstance().recordException(new Exception("getExternalDemDirParent ContextCompat.getExternalFilesDirs(context, null)== null"));
      }
    } else {
      File secondaryStorge = getSecondaryStorage();
      if (secondaryStorge != null && secondaryStorge.exists()
        && secondaryStorge.canRead()
        && secondaryStorge.canWrite()) {
          return secondaryStorge;
      }
    }

    return null;
  }

  /**
   * Makes up to three createNewFile attempts, stopping at the first success; IOExceptions are
   * swallowed and the caller gets no result, so the file may still be missing.
   */
  public static void createFileIfMissing(File dcimFile) {
    if (!dcimFile.exists()) {
      for (int i = 0; i < 3; i++) {
        try {
          if (dcimFile.createNewFile()) {
            break;
          }
        } catch (IOException e) {
          e.getMessage();
        }
      }
    }
  }

  public static void deleteFileWithRetry(File file) {
    if (file != null) {
      // Up to four attempts (0 through 3); a null file is ignored. File.delete fails on a
      // non-empty directory, so such entries stay.
      for (int i = 0; i <= 3; i++) {
        if (file.delete()) {
          break;
        }
      }
    }
  }

  public static void deleteDirectoryContents(File dir) {
    // Only direct children are passed to deleteFileWithRetry, so nested folders with contents
    // survive; listFiles returns null for a non-directory or on I/O error.
    if (dir != null && dir.exists() && dir.listFiles() != null && dir.listFiles().length > 0) {
      for (File f : dir.listFiles()) {
        StorageUtils.deleteFileWithRetry(f);
      }
    }

  }

  /**
   * Makes up to three mkdirs attempts, which also creates missing parents; failure is only logged,
   * so callers must not assume the folder exists.
   */
  public static void ensureDirectoryExists(File folder) {
    if (!folder.exists()) {
      boolean created = false;
      for (int i = 0; i < 3; i++) {
        created = folder.mkdirs();
        if (created) {
          break;
        }
      }
      if (!created) {
        FirebaseCrashlytics.getInstance().log("Failed to create " + folder.getPath());
      }
    }
  }

}
