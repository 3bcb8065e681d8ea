/*
 * Reads and writes app settings in one private SharedPreferences file; each method opens it by the
 * same name and touches a single key. Writes use apply(), which updates memory at once and disk in
 * the background. The fake location is kept as a JSON string with lat, long and alt and is turned
 * into a Location2, or into null when it is absent, empty or unparsable.
 */
package app.peaks;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import app.capture.Location2;

public class Preferences {

    public static void setDebugOptions(Context context, boolean bool) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "preference_file_key", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("debugOptions", bool);
        editor.apply();
    }

    public static String getLabelSize(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "preference_file_key", Context.MODE_PRIVATE);
        // Defaults to PEAKS_LS_NORMAL, so callers get a non-null value unless some other string
        // was stored.
        return sharedPref.getString("PEAKS_LABEL_SIZE", "PEAKS_LS_NORMAL");
    }

    public static boolean isFakeLocationUsed(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "preference_file_key", Context.MODE_PRIVATE);
        return sharedPref.getBoolean("USING_FAKE_LOCATION", false);
    }

    public static boolean isMetricsEEUUOption(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "preference_file_key", Context.MODE_PRIVATE);
        return sharedPref.getBoolean("metricsEEUUOption", false);
    }

    public static boolean isPeaksDistanceOverAltitude(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "preference_file_key", Context.MODE_PRIVATE);
        // Unlike the other flags, this one defaults to true.
        return sharedPref.getBoolean("peaksDistanceOverAltitude", true);
    }

    public static void setStorageMessageShown(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "preference_file_key", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("com.welbetia.ar.storageMessageShowBefore", true);
        editor.apply();
    }

    public static void setLabelSize(Context context, String labelSize) {
        // Only the two known sizes are stored; any other value, null included, is ignored and the
        // old setting is kept.
        if (!("PEAKS_LS_NORMAL".equals(labelSize) || "PEAKS_LS_BIG".equals(labelSize)))
            return;
        SharedPreferences sharedPref = context.getSharedPreferences(
                "preference_file_key", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("PEAKS_LABEL_SIZE", labelSize);
        editor.apply();
    }

    public static Location2 getFakeLocation(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "preference_file_key", Context.MODE_PRIVATE);
        // A missing key, an empty string and a JSON error all give null. For example,
        // {"lat":46.5,"long":7.9,"alt":3000} gives Location2(46.5f, 7.9f, 3000f), with the doubles
        // narrowed to float.
        if (sharedPref.contains("FAKE_LOCATION")) {
            String jsonLocation = sharedPref.getString("FAKE_LOCATION", "");
            if (!jsonLocation.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonLocation);
                    // A missing lat, long or alt key makes getDouble throw JSONException, so the
                    // result is null.
                    return new Location2((float) jsonObject.getDouble("lat"),
                            (float) jsonObject.getDouble("long"),
                            (float) jsonObject.getDouble("alt"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }
}
