/*
 * Turns JSON arrays from a render bundle into OpenCV images and Peak objects for SkylineBuilder,
 * and keeps the BundleSource used to fetch those bundles. Both methods log JSON errors and carry
 * on rather than fail.
 */
package app.skyline.render;

import app.capture.Peak;
import app.geometry.GeometryUtil;
import app.geometry.Vector3;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

public class JsonSkylineParser extends SkylineBuilder {

    public final BundleSource source;

    public JsonSkylineParser(BundleSource source) {
		super();
		this.source = source;
	}

    public final Mat renderSketch(JSONArray skyline, JSONArray sketch, int height, int width) {
        
    	Mat sketchIm = new Mat(height, width, CvType.CV_8UC1, new Scalar(0));
        for (int i = 0; i < width; i++) {
            try {
                // Column i gets its skyline pixel at row skyline[i] and every row listed in
                // sketch[i] set to 255. A JSON error is logged and skips only the rest of that
                // column.
                sketchIm.put(skyline.getInt(i), i, new double[]{255});
                JSONArray sCol = sketch.getJSONArray(i);
                for (int k = 0; k < sCol.length(); k++) {
                    sketchIm.put(sCol.getInt(k), i, new double[]{255});
                }
            } catch (JSONException ex) {
                logger.log(Level.SEVERE, 
                		"Failed to render sketch", ex);
            }
        }
        
        return sketchIm;
    }

    public final List<Peak> parsePeaks(JSONArray detectedPeaks, 
    		int height, int width) {
        
        List<Peak> peaks = new ArrayList<Peak>();
        for (int i = 0; i < detectedPeaks.length(); i++) {
            try {
                JSONObject peakJson = detectedPeaks.getJSONObject(i);
                String id = peakJson.getString("id");
                String name = peakJson.getString("name");
                // x is wrapped into the image width, so 3700 on a 3600 wide image becomes 100. A
                // negative x stays negative and is dropped by the bounds check.
                int pos = peakJson.getInt("x") % width;
                int row = peakJson.getInt("y");
                int skylineHeight = peakJson.getInt("height");
                // Distance is read as an integer and then widened to float.
                float distance = peakJson.getInt("distance");
                
                // ensure that peak coordinates are within [0;width] and [0;height]
                if(pos < 0 || pos > width || row < 0 || row > height) {
                	continue;
                }
                
                Vector3 bearing = GeometryUtil.toBearing(pos, row, height, width);                
                // Every parsed peak starts out visible; a JSON error skips only that peak.
                Peak p = new Peak(id, name, pos, row, skylineHeight, distance, bearing, true);
                peaks.add(p);
            } catch (JSONException ex) {
            	logger.log(Level.SEVERE, "Failed to parse render peaks", ex);
            }
        }
        
        return peaks;
        
    }
    
}
