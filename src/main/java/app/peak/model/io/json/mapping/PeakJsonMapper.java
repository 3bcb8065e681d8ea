/*
 * Builds a flat JSONObject from six peak fields, with the peak's column as x and its displayRow as
 * y.
 */
package app.peak.model.io.json.mapping;

import app.capture.Peak;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps a peak to its entry in a saved picture's JSON, with the keys PictureSaveTask.drawPeaks
 * writes.
 */
public final class PeakJsonMapper {

    private PeakJsonMapper() {
    }

    public static JSONObject toJson(Peak peak) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", peak.id);
            json.put("name", peak.name);
            json.put("x", peak.column);
            json.put("y", peak.displayRow);
            json.put("peakHeight", peak.height);
            json.put("peakDistance", peak.distance);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
