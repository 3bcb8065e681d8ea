/*
 * Builds paths for an original capture from a base name: a .jpg and a .json in an Originals
 * folder, plus a further .jpg outside it. On Android Q and later these sit under the app's
 * external directory; before Q they sit under the DCIM directory. Each call to getOriginalsDir
 * creates the folder and a .nomedia marker if they are missing.
 */
package app.peaks;

import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OriginalsStorage extends StorageUtils {
    public static List<File> getOriginalFiles(String name) {
        // Always returns three files in this order: the Originals jpg, the Originals json, then
        // the version-dependent jpg; none of them need exist.
        List<File> result = new ArrayList<>();
        result.add(new File(getOriginalsDir(), name + ".jpg"));
        result.add(new File(getOriginalsDir(), name + ".json"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            result.add(new File(getWelbeTiaExternalDir().getPath(), name + ".jpg"));
        else
            result.add(new File(getDcimDirectory().getPath(), name + ".jpg"));

        return result;
    }
    public static String getJsonPath(String name) {
        return getOriginalsDir().getPath() + File.separator + name + ".json";
    }

    public static String getJpgPath(String name) {
        return getOriginalsDir().getPath() + File.separator + name + ".jpg";
    }

    /**
     * Unlike getOriginalFiles, this and getPublicJpgPath ignore the Android version and always
     * give the external-app path or the DCIM path.
     */
    public static String getPrivateJpgPath(String name) {
        return getWelbeTiaExternalDir().getPath() + File.separator + name + ".jpg";
    }

    public static String getPublicJpgPath(String name) {
        return getDcimDirectory().getPath() + File.separator + name + ".jpg";
    }

    public static File getOriginalsDir() {
        File originalsDir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File parent = getWelbeTiaExternalDir();
            originalsDir = new File(parent, "Originals");
            ensureDirectoryExists(originalsDir);
            createNoMediaFile(originalsDir);
        } else {
            File parent = getDcimDirectory();
            originalsDir = new File(parent, "Originals");
            ensureDirectoryExists(originalsDir);
            createNoMediaFile(originalsDir);
        }

        return originalsDir;
    }
}
