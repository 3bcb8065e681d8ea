/*
 * Static helpers, stateless apart from the undistortion tables: mapX, mapY and remapEnabled are
 * static fields another class sets and undistort reads, so they must be in place before frames are
 * undistorted. The offline-area helpers all read the per-area JSON files and build on each other:
 * listLocalAreaIds feeds getAreaPatches, and both feed getCorruptedAreas and deleteAllAreas. The
 * image helpers wrap OpenCV calls and return new Mats that the caller owns, and preprocessImage
 * and locateTemplate pair resizing with FeatureExtractor and template matching to place a photo in
 * the panorama.
 */
package app.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.welbetia.ar.R;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.capture.CaptureSession;
import app.capture.SearchConfig;
import app.feature.FeatureExtractor;
import app.peaks.JpgFilter;
import app.peaks.OfflineStorage;
import app.peaks.StorageUtils;
import app.ui.Area;

/**
 * Static helpers shared by every part of the app: dialogs, device and network state, the offline
 * area files, gallery listing, bitmaps and the OpenCV steps of the matchers.
 */
public class AppUtils {

    /** Set by GlobalMatcher; undistort remaps with mapX/mapY only when it is true. */
    public static boolean remapEnabled;
    /**
     * Remap tables for undistort; they are used only when they match the source image's size.
     */
    public static Mat mapX, mapY;

    /*
     * ###########################################   DIALOGS
     */

    /**
     * Shows the dialog, then fills its R.id.title and R.id.message views: the views of a dialog
     * exist only once it is shown.
     */
    public static void setDialogTexts(AlertDialog dialog, int title, int message) {
        // Resolves the message resource first, since the String overload takes the text itself.
        setDialogTexts(dialog, title, dialog.getContext().getString(message));
    }

    public static void setDialogTexts(AlertDialog dialog, int title, String message) {
        dialog.show();
        // The null checks cover layouts without these ids; a missing view is skipped silently.
        TextView titleView = dialog.findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(title);
        }
        TextView messageView = dialog.findViewById(R.id.message);
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    /**
     * As setDialogTexts, but nothing is shown over a finishing activity.
     */
    public static void setDialogTexts(Activity activity, AlertDialog dialog, int title, int message) {
        // Checked first, so a call during teardown does nothing at all, not even show.
        if (!activity.isFinishing()) {
            setDialogTexts(dialog, title, message);
        }
    }

    public static void showDialog(AlertDialog dialog) {
        dialog.show();
    }

    /**
     * Shows a message with one OK button that runs the listener. The dialog is built on the first
     * call (the message dialog layout, as AbstractAlignmentActivity.showErrorDialog) and reused.
     */
    public static AlertDialog showInfoDialog(Context context, View.OnClickListener listener, AlertDialog dialog, int message) {
        // Passing the returned dialog back in reuses it; passing null builds a new one on every
        // call.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_GreyDialog);
            builder.setView(R.layout.dialog_message);
            // Not cancelable, so back and outside touches leave the dialog open.
            builder.setCancelable(false);
            dialog = builder.create();
        }
        setDialogTexts(dialog, R.string.app_name, message);
        Button abort = dialog.findViewById(R.id.button_abort);
        // The layout's abort button is hidden and its wait button relabelled OK, so one layout
        // serves both kinds of message.
        if (abort != null) abort.setVisibility(View.GONE);
        Button ok = dialog.findViewById(R.id.button_wait);
        if (ok != null) {
            ok.setText(R.string.error_ok);
            ok.setOnClickListener(listener);
        }
        return dialog;
    }

    /*
     * ###########################################   SEARCH MODES
     */

    /** Mode codes (WelbeTia.searchModeCode) are the SearchConfig.Mode ordinals. */
    public static SearchConfig.Mode toOrientationMode(int modeCode) {
        // An out-of-range code throws ArrayIndexOutOfBoundsException.
        return SearchConfig.Mode.values()[modeCode];
    }

    public static int toModeCode(SearchConfig.Mode mode) {
        return mode.ordinal();
    }

    /**
     * The array index is the mode code, so this order must match SearchConfig.Mode's ordinals.
     */
    private static final int[] MODE_RADIO_IDS = {R.id.radio_mode_sensor, R.id.radio_mode_global,
            R.id.radio_mode_local, R.id.radio_mode_global_following, R.id.radio_mode_local_following};

    /**
     * The radio button of a mode in the settings dialogs, View.NO_ID for an unknown code.
     */
    public static int getModeRadioId(int modeCode) {
        // A code of -1 or 5 gives View.NO_ID instead of throwing.
        return modeCode >= 0 && modeCode < MODE_RADIO_IDS.length ? MODE_RADIO_IDS[modeCode] : View.NO_ID;
    }

    /**
     * Inverse of getModeRadioId; with no mode button checked, the default code 3 (GLOBAL_FOLLOWING).
     */
    public static int getModeCode(int radioId) {
        for (int i = 0; i < MODE_RADIO_IDS.length; i++) {
            if (MODE_RADIO_IDS[i] == radioId) return i;
        }
        // View.NO_ID and every unknown id fall through to 3.
        return 3;
    }

    /*
     * ###########################################   DEVICE
     */

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null with no active network, which counts as not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A device at least 600 dp wide both ways (a tablet) runs the app in landscape. */
    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp is the shorter side in dp, so the result does not change when the
        // device rotates.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static Display getDefaultDisplay(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay();
    }

    /** The full language tag, e.g. "en-US". */
    public static String getLanguageCode(Context context) {
        // Configuration.locale is the primary locale, written as a BCP 47 tag.
        return context.getResources().getConfiguration().locale.toLanguageTag();
    }

    /**
     * EXIF GPS rational of |value|: 46.5 gives "46/1,30/1,0/1000".
     */
    public static String formatDms(Float value) {
        // Only the magnitude is written: -46.5 gives the same string as 46.5.
        double v = Math.abs(value.doubleValue());
        int degrees = (int) v;
        double minutesFull = (v - degrees) * 60;
        int minutes = (int) minutesFull;
        // Seconds are rounded to thousandths: 46.5 leaves 0.5 degree, which is 30 minutes and 0
        // seconds.
        long seconds = Math.round((minutesFull - minutes) * 60 * 1000);
        return degrees + "/1," + minutes + "/1," + seconds + "/1000";
    }

    /*
     * ###########################################   FILES AND BITMAPS
     */

    public static JSONObject readJsonFile(String path) throws IOException, JSONException {
        // The whole file is read as UTF-8; a missing file throws IOException and malformed content
        // JSONException.
        return new JSONObject(FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8));
    }

    /**
     * The labelled photos of DCIM/WelbeTia (the gallery below Android Q), newest first, as URIs
     * that Picasso loads and other apps can open.
     */
    public static ArrayList<String> listGalleryUris(Context context) {
        File[] files = StorageUtils.getDcimDirectory().listFiles(new JpgFilter());
        ArrayList<String> result = new ArrayList<>();
        // listFiles gives null when the directory is missing or unreadable, and that yields an
        // empty list.
        if (files == null) return result;
        // Comparing b to a sorts the newest file first.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : files) {
            Uri uri;
            // From Android N on, handing a file URI to another app throws, so a content URI from
            // the app's FileProvider, with authority package name plus .provider, is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            result.add(uri.toString());
        }
        return result;
    }

    public static Bitmap loadBitmap(ContentResolver resolver, Uri uri) throws IOException {
        // try-with-resources closes the stream even when decoding throws; decodeStream returns
        // null for data it cannot decode.
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Turns the bitmap upright for its EXIF orientation (1..8); 1 or unknown returns it as is.
     */
    public static Bitmap rotateByExif(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        // Cases follow the EXIF orientation values: 2 and 4 mirror, 3 turns half way, 6 and 8 turn
        // a quarter either way, 5 and 7 turn and mirror.
        switch (orientation) {
            case 2: matrix.setScale(-1, 1); break;
            case 3: matrix.setRotate(180); break;
            case 4: matrix.setScale(1, -1); break;
            case 5: matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case 6: matrix.setRotate(90); break;
            case 7: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
            case 8: matrix.setRotate(-90); break;
            default: return bitmap;
        }
        // A new bitmap is made from the whole source with filtering; for 5 to 8 its width and
        // height swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Copies a BGR Mat into an ARGB_8888 bitmap of the same size. */
    public static void copyMatToBitmap(Mat bgr, Bitmap bitmap) {
        Mat rgba = new Mat();
        // OpenCV keeps BGR while the bitmap is RGBA, so channels are reordered and alpha added
        // before matToBitmap; the bitmap must already have the Mat's size.
        Imgproc.cvtColor(bgr, rgba, Imgproc.COLOR_BGR2RGBA);
        Utils.matToBitmap(rgba, bitmap);
        rgba.release();
    }

    /** Copies a bitmap into a BGR Mat. */
    public static void copyBitmapToMat(Bitmap bitmap, Mat bgr) {
        Mat rgba = new Mat();
        Utils.bitmapToMat(bitmap, rgba);
        // bitmapToMat yields RGBA, and the alpha channel is dropped on the way to BGR.
        Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_RGBA2BGR);
        rgba.release();
    }

    /*
     * ###########################################   OFFLINE AREAS
     * One JSON file per downloaded area (OfflineStorage.getAreaFile): the area descriptor with
     * the list fields and "patches":[{"id","url"}]; the patches are files of the DEM directory.
     */

    /** HTTP GET of a JSON object; throws on any failure. */
    public static JSONObject downloadJson(String url) throws IOException, JSONException {
        return new JSONObject(httpGet(url));
    }

    private static String httpGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Only opening the connection is limited, to 20 seconds.
        connection.setConnectTimeout(20000);
        try {
            // Any final status other than 200 throws, with the status and URL in the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } finally {
            // disconnect runs on every path, whether the body was read or the status rejected.
            connection.disconnect();
        }
    }

    /**
     * The published area list, kept in OfflineStorage.getAreasJsonFile; without a connection the
     * kept list is returned. Null when neither can be read.
     */
    public static JSONArray fetchAreaList(Context context) {
        File cache = OfflineStorage.getAreasJsonFile(context);
        try {
            // The published area list, a JSON array of area entries; the system property
            // "welbetia.areas.url" points runs and tests at another server
            String content = httpGet(System.getProperty("welbetia.areas.url", "https://render.panorama.example/api/areas"));
            // The text is parsed before it is cached, so content that is not a JSON array never
            // overwrites the kept list.
            JSONArray areas = new JSONArray(content);
            try (FileWriter writer = new FileWriter(cache)) {
                writer.write(content);
            }
            return areas;
        } catch (IOException | JSONException e) {
            // Any network or parse failure falls through to the kept copy.
            e.printStackTrace();
        }
        try {
            return new JSONArray(FileUtils.readFileToString(cache, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // No kept file yet, or an unreadable one, gives null, so callers must expect it.
            return null;
        }
    }

    /**
     * An Area from a list entry or area file; null (skip it) when id, name or url is missing.
     */
    public static Area parseArea(JSONObject json, int incrementalId) {
        try {
            List<String> metadata = new ArrayList<>();
            JSONArray tags = json.optJSONArray("metadata");
            // metadata is optional: a missing or non-array value gives an empty list.
            for (int i = 0; tags != null && i < tags.length(); i++) {
                metadata.add(tags.getString(i));
            }
            // id, name and url are required, since getString throws for them; size, description
            // and version default to 0, empty and 0.
            return new Area(json.getString("id"), json.getString("name"), (float) json.optDouble("size", 0),
                    incrementalId, json.getString("url"), json.optString("description", ""), metadata,
                    json.optInt("version", 0));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The area from its local file; null when it cannot be read. */
    public static Area readLocalArea(String areaId, int incrementalId, Context context) {
        try {
            return parseArea(readJsonFile(OfflineStorage.getAreaFile(context, areaId).getPath()), incrementalId);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The version of the downloaded area, 0 when its file cannot be read. */
    public static int getLocalAreaVersion(String areaId, Context context) {
        try {
            return readJsonFile(OfflineStorage.getAreaFile(context, areaId).getPath()).optInt("version", 0);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** Ids of the downloaded areas (their file names without ".json"). */
    public static List<String> listLocalAreaIds(Context context) {
        List<String> ids = new ArrayList<>();
        // A null listing is handled as no areas.
        String[] names = OfflineStorage.listAreas(context);
        if (names == null) return ids;
        for (String name : names) {
            if (name.endsWith(".json")) {
                // An area id is the file name minus .json, so alps.json gives alps; other files
                // are ignored.
                ids.add(name.substring(0, name.length() - ".json".length()));
            }
        }
        return ids;
    }

    public static boolean hasDownloadedAreas(Context context) {
        return !listLocalAreaIds(context).isEmpty();
    }

    /**
     * Area id to the ids of its patches, for every downloaded area whose file can be read.
     */
    public static Map<String, List<String>> getAreaPatches(Context context) {
        HashMap<String, List<String>> result = new HashMap<>();
        for (String areaId : listLocalAreaIds(context)) {
            try {
                // An area whose file cannot be read, or lacks a patches array, is left out of the
                // map without stopping the others.
                JSONArray patches = readJsonFile(OfflineStorage.getAreaFile(context, areaId).getPath()).getJSONArray("patches");
                List<String> ids = new ArrayList<>();
                for (int i = 0; i < patches.length(); i++) {
                    ids.add(patches.getJSONObject(i).getString("id"));
                }
                result.put(areaId, ids);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Downloaded areas with a patch file missing or empty in the DEM directory, or whose area
     * file cannot be read.
     */
    public static List<String> getCorruptedAreas(Context context) {
        List<String> result = new ArrayList<>();
        Map<String, List<String>> patches = getAreaPatches(context);
        File demDir = OfflineStorage.getPreferredDemDir(context);
        for (String areaId : listLocalAreaIds(context)) {
            List<String> ids = patches.get(areaId);
            // A missing map entry means the area file could not be read; with no DEM directory
            // every area counts as corrupted.
            boolean corrupted = ids == null || demDir == null;
            // The !corrupted test comes first, so ids.size() is never reached on null, and the
            // loop stops at the first missing or empty patch.
            for (int i = 0; !corrupted && i < ids.size(); i++) {
                File patch = new File(demDir, ids.get(i));
                corrupted = !patch.exists() || patch.length() == 0;
            }
            if (corrupted) result.add(areaId);
        }
        return result;
    }

    /** Deletes every downloaded area: its patches in the DEM directory and its area file. */
    public static void deleteAllAreas(Context context) {
        File demDir = OfflineStorage.getPreferredDemDir(context);
        Map<String, List<String>> patches = getAreaPatches(context);
        for (String areaId : listLocalAreaIds(context)) {
            // Patches are deleted only when both the directory and the patch list are known, but
            // the area file is deleted in every case, so an unreadable area still goes away.
            if (demDir != null && patches.containsKey(areaId)) {
                for (String patchId : patches.get(areaId)) {
                    StorageUtils.deleteFileWithRetry(new File(demDir, patchId));
                }
            }
            StorageUtils.deleteFileWithRetry(OfflineStorage.getAreaFile(context, areaId));
        }
    }

    /*
     * ###########################################   WINDOWS AND RANGES
     */

    public static boolean isInRange(int x, int y, int width, int height) {
        // Half-open bounds: x equal to width is outside.
        return x >= 0 && x < width && y >= 0 && y < height;
    }

    /**
     * Is (x, y) inside columns [left, right) and rows [top, bottom)? With wraps, the columns run
     * past the panorama's right edge: right has wrapped around and x lies at or after left, or
     * before right.
     */
    public static boolean isBetween(int left, int right, int top, int bottom, int x, int y, boolean wraps) {
        // With wraps, right is the wrapped column: left 3500 and right 100 on a 3600 wide panorama
        // accept x = 3550 and x = 50.
        boolean inColumns = wraps ? (x >= left || x < right) : (x >= left && x < right);
        return inColumns && y >= top && y < bottom;
    }

    /**
     * Is (x, y) of the panorama src inside the window of view's size at (offsetX, offsetY)? The
     * window wraps around src's right edge. The label side does not change the test: the overlay
     * places the labels itself.
     */
    public static boolean isInWindow(Mat view, Mat src, int offsetX, int offsetY, int x, int y, String side) {
        int right = offsetX + view.width();
        // A 1000 wide view at offsetX 3000 on a 3600 wide panorama ends at 4000, so it wraps and
        // its right edge becomes column 400.
        boolean wraps = right > src.width();
        return isBetween(offsetX, wraps ? right - src.width() : right, offsetY, offsetY + view.height(), x, y, wraps);
    }

    /*
     * ###########################################   IMAGES
     */

    /** A new Mat scaled by s both ways (INTER_AREA when shrinking). */
    public static Mat resizeByScale(Mat src, float s) {
        Mat dst = new Mat();
        // INTER_AREA avoids aliasing when shrinking; a scale of 1 or more uses INTER_LINEAR.
        Imgproc.resize(src, dst, new Size(), s, s, s < 1 ? Imgproc.INTER_AREA : Imgproc.INTER_LINEAR);
        return dst;
    }

    /**
     * A new Mat: remapped with mapX/mapY when remapping is on and the tables fit, else a copy.
     */
    public static Mat undistort(Mat src) {
        Mat dst = new Mat();
        // Tables of another size are ignored, so a frame of a different size is copied unchanged
        // rather than remapped.
        if (remapEnabled && mapX != null && mapY != null && mapX.size().equals(src.size())) {
            Imgproc.remap(src, dst, mapX, mapY, Imgproc.INTER_LINEAR);
        } else {
            src.copyTo(dst);
        }
        return dst;
    }

    /**
     * Rotates about the image centre by rad (counter-clockwise on screen), keeping the size. A
     * point p moves to rotatePoint(centre, p, -rad).
     */
    public static void rotateImage(Mat src, float rad, Mat dst) {
        // getRotationMatrix2D takes degrees, so rad is converted; the centre uses integer halves,
        // and corners turned out of the frame are cut off because the size stays the same.
        Mat rotation = Imgproc.getRotationMatrix2D(new Point(src.cols() / 2, src.rows() / 2), Math.toDegrees(rad), 1);
        Imgproc.warpAffine(src, dst, rotation, src.size());
        rotation.release();
    }

    /** p rotated about c by phi: c + [[cos, -sin], [sin, cos]] (p - c). */
    public static Point rotatePoint(Point c, Point p, float phi) {
        double cos = Math.cos(phi), sin = Math.sin(phi);
        double dx = p.x - c.x, dy = p.y - c.y;
        // Example: c = (0, 0), p = (1, 0), phi = π/2 gives (0, 1).
        return new Point(c.x + cos * dx - sin * dy, c.y + sin * dx + cos * dy);
    }

    /**
     * A copy of the w x h window centred at (cx, cy), clipped to the image; null when nothing is
     * left.
     */
    public static Mat cropCopy(Mat src, int w, int h, int cx, int cy) {
        // The window is clipped, so at an edge it comes back smaller: w 100 at cx 20 gives left 0
        // and right 70, columns 0 to 69.
        int left = Math.max(cx - w / 2, 0), top = Math.max(cy - h / 2, 0);
        int right = Math.min(cx - w / 2 + w, src.cols()), bottom = Math.min(cy - h / 2 + h, src.rows());
        if (right <= left || bottom <= top) return null;
        // clone detaches the result from src, since a submat alone shares src's pixels.
        return src.submat(new Rect(left, top, right - left, bottom - top)).clone();
    }

    /**
     * Removes the empty (all zero) rows above and below the content: {cropped, rows removed
     * above, rows removed below}. An empty image is returned whole.
     */
    public static Object[] cropToContent(Mat src) {
        Mat rows = new Mat();
        // reshape(1, rows) views all channels of a row as one channel, and REDUCE_MAX along
        // dimension 1 leaves one column holding each row's largest value, 0 only for an empty row.
        Core.reduce(src.reshape(1, src.rows()), rows, 1, Core.REDUCE_MAX);
        int top = 0, bottom = src.rows();
        while (top < bottom && rows.get(top, 0)[0] == 0) top++;
        while (bottom > top && rows.get(bottom - 1, 0)[0] == 0) bottom--;
        rows.release();
        // For an all-empty image top meets bottom, and src itself, not a copy, comes back with 0
        // rows removed both ways.
        if (top == bottom) {
            return new Object[]{src, 0, 0};
        }
        // Example: 10 rows with content in rows 2 to 6 give top 2 and bottom 7, so rows 2 to 6 are
        // kept with 2 removed above and 3 below.
        return new Object[]{src.rowRange(top, bottom).clone(), top, src.rows() - bottom};
    }

    /**
     * Separable Gaussian of rows x cols (CV_32FC1) with its peak 1.0 at the centre, so that
     * weighted 8-bit images keep their range. Sigma is k times half the size on each axis: no
     * caller pins it, this is the plainest choice.
     */
    public static Mat gaussianKernel2d(int cols, int rows, float k) {
        // Example: 5 columns with k 1 give sigma 2.5 along x.
        float[] kx = gaussian(cols, k * cols / 2f);
        float[] ky = gaussian(rows, k * rows / 2f);
        Mat kernel = new Mat(rows, cols, CvType.CV_32FC1);
        float[] row = new float[cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                row[c] = ky[r] * kx[c];
            }
            kernel.put(r, 0, row);
        }
        return kernel;
    }

    private static float[] gaussian(int n, float sigma) {
        float[] values = new float[n];
        // An even n centres between two samples, so no sample reaches 1 before the division below.
        float centre = (n - 1) / 2f;
        float max = 0;
        for (int i = 0; i < n; i++) {
            values[i] = (float) Math.exp(-(i - centre) * (i - centre) / (2 * sigma * sigma));
            max = Math.max(max, values[i]);
        }
        for (int i = 0; i < n; i++) {
            // Dividing by the largest sample makes the middle 1.0; n of 0 leaves an empty array.
            values[i] /= max;
        }
        return values;
    }

    /**
     * Best match of templ in img by an Imgproc TM_* method (a higher score is better):
     * {centre x, centre y, score}. The result map is first multiplied by resultWeights when they
     * have its size. Null when templ does not fit in img or the score is below minScore (or not
     * above 0).
     */
    public static float[] matchTemplate(Mat img, Mat templ, int method, float minScore, Mat resultWeights) {
        // Checked first, since Imgproc.matchTemplate fails when the template is larger than the
        // image.
        if (templ.cols() > img.cols() || templ.rows() > img.rows()) {
            return null;
        }
        Mat result = new Mat();
        Imgproc.matchTemplate(img, templ, result, method);
        // Weights of another size are ignored and the raw scores used.
        if (resultWeights != null && resultWeights.size().equals(result.size())) {
            Core.multiply(result, resultWeights, result);
        }
        Core.MinMaxLocResult best = Core.minMaxLoc(result);
        result.release();
        // Besides minScore, a best score of 0 or below is always rejected, even when minScore is
        // negative.
        if (best.maxVal < minScore || best.maxVal <= 0) {
            return null;
        }
        // maxLoc is the template's top-left corner in img, so half the template size, in integer
        // halves, moves it to the centre.
        return new float[]{(float) best.maxLoc.x + templ.cols() / 2, (float) best.maxLoc.y + templ.rows() / 2, (float) best.maxVal};
    }

    /**
     * The skyline mask of a photo at the panorama's scale (CaptureSession.outputWidth pixels for
     * 360 degrees), hFov being the photo's horizontal angle in degrees.
     */
    public static Mat preprocessImage(Mat src, float hFov) {
        // The scale is the panorama pixels the photo should span over its width: hFov 60 with
        // outputWidth 3600 makes the photo 600 pixels wide.
        Mat resized = resizeByScale(src, hFov * CaptureSession.outputWidth / 360f / src.width());
        Mat mask = new FeatureExtractor().extract(resized);
        resized.release();
        return mask;
    }

    /**
     * Where img, scaled to hFov degrees of the panorama, matches best (TM_CCORR_NORMED), the
     * panorama wrapping around its right edge: {left, top, score}. A CvException escapes when the
     * scaled image is taller than the panorama.
     */
    public static float[] locateTemplate(float hFov, Mat img, Mat pano) {
        // The same scale as preprocessImage, but against pano's own width.
        Mat templ = resizeByScale(img, hFov * pano.width() / 360f / img.width());
        Mat extended = new Mat();
        if (templ.cols() > 1) {
            // The first templ.cols() - 1 columns are appended on the right, so a match may
            // straddle column 0, while result x stays within [0, pano.width()).
            Core.hconcat(Arrays.asList(pano, pano.colRange(0, templ.cols() - 1)), extended);
        } else {
            // A template one column wide needs no wrap, and colRange(0, 0) would be empty.
            pano.copyTo(extended);
        }
        Mat result = new Mat();
        try {
            Imgproc.matchTemplate(extended, templ, result, Imgproc.TM_CCORR_NORMED);
            Core.MinMaxLocResult best = Core.minMaxLoc(result);
            // TM_CCORR_NORMED puts the best match at the maximum; x and y are the template's
            // top-left corner, not its centre as in matchTemplate.
            return new float[]{(float) best.maxLoc.x, (float) best.maxLoc.y, (float) best.maxVal};
        } finally {
            // finally releases all three Mats whether or not matching throws.
            templ.release();
            extended.release();
            result.release();
        }
    }
}
