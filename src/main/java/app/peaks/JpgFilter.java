/*
 * Accepts a name only when it ends in lowercase ".jpg", so ".JPG" is rejected.
 */
package app.peaks;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filter for jpg files.
 */
public class JpgFilter implements FilenameFilter {
    @Override
    public boolean accept(File file, String s) {
        return s.endsWith(".jpg");
    }
}
