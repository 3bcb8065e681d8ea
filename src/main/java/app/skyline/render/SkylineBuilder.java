/*
 * Builds a Skyline from a fetched render bundle and installs it in the capture session.
 * buildSkyline fetches the bundle, renders the skyline and sketch images and parses the peaks,
 * then snaps or drops peaks that sit off the skyline line. It then crops and pads the image,
 * reshapes the sketch, smooths the image, groups the peaks and renders one label layer per group.
 * The result is stored as session.currentSet, with a deep copy in backupSet. session must be set
 * before any call.
 */
package app.skyline.render;

import app.capture.CaptureSession;
import app.capture.Location2;
import app.capture.Peak;
import app.capture.RenderContext;
import app.capture.Skyline;
import app.geometry.GeometryUtil;
import app.util.AppUtils;

import com.welbetia.cv.exception.PanoramaDownloadException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public abstract class SkylineBuilder {
	
	public CaptureSession session;
	public static Logger logger = Logger.getLogger(SkylineBuilder.class.getName());

	public void updateScale() {
        // The result depends only on CaptureSession static values and not on the current image.
        session.scale = CaptureSession.MAX_CANDIDATES / 
        		(CaptureSession.imageWidth / CaptureSession.fovX); 
    }
    
    public void buildSkyline(Location2 location, float viewAngle, String languageCode) throws PanoramaDownloadException {
    	// the builder is always used through its JSON parser
    	JsonSkylineParser parser = (JsonSkylineParser) this;
    	Skyline requestedSkyline = null;
        
        float lon = location.longitude;
        float lat = location.latitude;
        float alt = location.altitude;
        
        try {

        	BundleSource loader = parser.source;
        	JSONObject render = loader.fetchBundle(lat, lon, alt, 
            				CaptureSession.MAX_CANDIDATES, 10.0F, (short) 1, languageCode);
        	
            if (render != null) {
                
                int width = render.getInt("width");
                int height = render.getInt("height");
                JSONArray skyline = render.getJSONArray("skyline");
                JSONArray sketch = new JSONArray();
                
                // Without a sketch array, each column's sketch is just its skyline row, so the
                // sketch image matches the skyline line image.
                if (render.has("sketch")) {
                    sketch = render.getJSONArray("sketch");
                    
                } else {
                    for (int i = 0; i < skyline.length(); i++) {
                        JSONArray sketchCol = new JSONArray();
                        sketchCol.put(skyline.get(i));
                        sketch.put(sketchCol);
                    }
                }
                
                Mat sketchIm = parser.renderSketch(skyline, sketch, height, width);
                JSONArray detectedPeaks = render.getJSONArray("peaks");

                // One white pixel per column at its skyline row. Peaks are snapped to this
                // single-pixel line below, and the smoothing later thickens it.
                Mat skylineIm = new Mat(height, width, CvType.CV_8UC1, new Scalar(0));
                for (int i = 0; i < width; i++) {
                    try {
                        skylineIm.put(skyline.getInt(i), i, new double[]{255});
                    } catch (JSONException ex) {
                    	logger.log(Level.SEVERE, "Failed to parse render peaks", ex);
                    }
                }
                
                // extract skyline
                int[] skylineInt = new int[skyline.length()];
                for (int i = 0; i < skyline.length(); i++) {
                    try {
                        skylineInt[i] = skyline.getInt(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                List<Peak> peaks = parser.parsePeaks(detectedPeaks, height, width);
                render.put("location", location.toString());
                requestedSkyline = new Skyline(skylineIm, sketchIm, skylineInt, peaks, location, render);

            } else {
                throw new PanoramaDownloadException();
            }

        } catch (Exception ex) {
            // A loader failure keeps its failureReason for the UI error codes.
            throw ex instanceof PanoramaDownloadException ? (PanoramaDownloadException) ex : new PanoramaDownloadException(ex.getMessage());
        }

        
        // Move peaks that are off the skyline line onto it, or remove them.
        Mat su8 = requestedSkyline.image;
        int rows = su8.rows();
        int cols = su8.cols();
        // The image is single-channel 8-bit, so it holds one byte per pixel, indexed row by row as
        // row * cols + column.
        byte[] data = new byte[(int) (su8.total())];
        su8.get(0, 0, data);
        int skyPixValue = 255;
        
        //  determine peak threshold
        float percentage = 1 * requestedSkyline.image.width() / 360f;
		// The threshold is the pixel width of one degree: a 3600 pixel wide image gives 10.
		int threshold = Math.round(percentage);
		
        for(Iterator<Peak> peakIter = requestedSkyline.peaks.iterator(); peakIter.hasNext();) {
        	Peak p = peakIter.next();

        	// skip peaks outside the image rows
        	if(p.row < 0 || p.row >= rows) {
        		continue;
        	}

        	// fetch pixel value at the peak position
        	int pixel = (data[p.row * cols + p.column] & 0xff);

        	// check if peak is not on the skyline.
        	if(p.row >= 0 && p.row < rows && pixel != skyPixValue) {

        		// find distance to skyline
        		boolean skyFound = false;
        		int minDPeak = 0;
        		// Scans the peak's column from the top row down and stops at the first skyline
        		// pixel, so minDPeak is the topmost white row in that column.
        		while(minDPeak < rows && !skyFound) {

        			// skyline height found, we can stop searching.
        			if((data[minDPeak * cols + p.column] & 0xff) == skyPixValue) {
        				skyFound = true;
        			}

        			else minDPeak++;
        			
        		}

        		// The value is positive when the peak lies below the skyline and negative when it
        		// lies above. A negative value always passes the threshold test, so peaks above
        		// the line are always snapped.
        		int dDistance = p.row - minDPeak;
        		if(!skyFound || dDistance == 0) continue;

        		// update offset, if drop down distance is small
        		if(dDistance <= threshold) {

        			// With threshold 10 and the skyline at row 114, a peak at row 120 (6 below) or
        			// row 100 (14 above) moves to row 114 with a recomputed bearing. A peak at row
        			// 140 (26 below) is removed.
        			p.row = minDPeak;
        			p.bearing = p.prevBearing = 
        					GeometryUtil.toBearing(p.column, minDPeak, 
        							requestedSkyline.image.height(), requestedSkyline.image.width());
        		}

        		// otherwise remove peak
        		else {
        			peakIter.remove();
        		}
        	}
        	
        }
        requestedSkyline.height = requestedSkyline.image.height();
        
        // cropping skyline image to its content size.
        Object[] crop = AppUtils.cropToContent(requestedSkyline.image);
        Mat cropped = (Mat) crop[0];
        int offsetX = (Integer) crop[1];
        int cropOffsetY = (Integer) crop[2];
       
        // use the cropped skyline image
        requestedSkyline.image = cropped;
        requestedSkyline.cropLeft = offsetX;
        requestedSkyline.cropTop = cropOffsetY;
        
        // set new scale after cropping image
        updateScale();

        // extend the target image with empty pixels
        int expandOffset = (int) (CaptureSession.imageHeight * session.scale); 
                
        Mat scaledSkyline = requestedSkyline.image;
        Mat emptySpaceMatHor = new Mat();
        // Adds expandOffset black rows above and below the cropped image and none at the sides;
        // OpenCV takes the border sizes in the order top, bottom, left, right. expandOffset is
        // imageHeight times scale, truncated to whole pixels.
        Core.copyMakeBorder(scaledSkyline, emptySpaceMatHor, 
        		expandOffset, expandOffset, 0,0, Core.BORDER_CONSTANT,
        		new Scalar(0, 0, 0));
        
        requestedSkyline.image = emptySpaceMatHor;
        requestedSkyline.cropLeft -= expandOffset;
        requestedSkyline.cropTop -= expandOffset;
        
        // crop and extend sketch
        Mat sketch = requestedSkyline.sketch;

        Mat extSketch = new Mat();

        Object[] cropVal = AppUtils.cropToContent(sketch);
        Mat croppedExpandedSketch = (Mat) cropVal[0];
        int scVOffset = (Integer) cropVal[1];
        int scHOffset = (Integer) cropVal[2];

        int sketchExpH = (int) (CaptureSession.imageHeight * session.scale);
        // extSketch starts as the cropped sketch with sketchExpH empty rows on top.
        Core.copyMakeBorder(croppedExpandedSketch, extSketch, sketchExpH, 0, 0, 0, 
        		Core.BORDER_CONSTANT, new Scalar(0, 0, 0));
        
        int extLeft = Math.max(sketchExpH - scVOffset, 0);
        int extRight = Math.max(sketchExpH - scHOffset, 0);
        // Pads the uncropped sketch in place, with extLeft rows on top and extRight rows at the
        // bottom. Each is sketchExpH less the matching crop offset and never negative, so
        // sketchExpH 50 with scVOffset 20 gives 30 top rows.
        Core.copyMakeBorder(sketch, sketch, extLeft, extRight, 0, 0, 
        		Core.BORDER_CONSTANT, new Scalar(0, 0, 0));
        extLeft = extLeft > 0 ? extLeft - 1 : 0; 
        int sketchOffsetH = extLeft + scVOffset;
        // A full-width region, sketchExpH rows tall, taken from the padded sketch; its rows are
        // stacked below extSketch.
        Rect roi = new Rect(0, 
        		croppedExpandedSketch.height() + sketchOffsetH - 1, 
        		sketch.width(), 
        		sketchExpH);
        Mat miniSketch = new Mat();
        
        try {
            miniSketch = sketch.submat(roi);

        } catch (CvException ex) {
            System.err.println(ex.getMessage());
            
		    int sketchHeight = sketch.height();

			System.err.println(new StringBuilder("sketch (w:")
					.append(sketch.width()).append(",").append("h:")
					.append(sketchHeight).append(") ")
					.append("has badly submat-ted.").toString());

			// The region's shortfall past the bottom: a sketch of height 500 with roi.y 480 and
			// height 40 needs 20 more rows, which are added before the retry. With no shortfall,
			// miniSketch stays the empty Mat created above.
			int exPxNeeded = (roi.y + roi.height) - sketchHeight;
            if (exPxNeeded > 0) {

		        System.err.println("Adding extra " + exPxNeeded 
		        		+ " empty pixels on the bottom...");

		        Core.copyMakeBorder(sketch, sketch, 0, exPxNeeded, 0, 0, 
		        		Core.BORDER_CONSTANT, new Scalar(0, 0, 0));

		        miniSketch = sketch.submat(roi);

            } 

        }
        
        Core.vconcat(Arrays.asList(extSketch, miniSketch), extSketch);
        requestedSkyline.sketch = extSketch;
        
        // release remaining images
        croppedExpandedSketch.release();
        miniSketch.release();
        
        // apply smoothing kernel
        Mat kernel = new Mat(5, 5, CvType.CV_32FC1);
        // Symmetric 5x5 weights in 32nds with a centre of 1. They sum to 180/32, about 5.6, so the
        // filter brightens as well as spreads and the 8-bit output saturates at 255.
        kernel.put(0, 0, new float[] {1/32f, 2/32f, 8/32f, 2/32f, 1/32f});
        kernel.put(1, 0, new float[] {2/32f, 8/32f, 16/32f, 8/32f, 2/32f});
        kernel.put(2, 0, new float[] {8/32f, 16/32f, 32/32f, 16/32f, 8/32f});
        kernel.put(3, 0, new float[] {2/32f, 8/32f, 16/32f, 8/32f, 2/32f});
        kernel.put(4, 0, new float[] {1/32f, 2/32f, 8/32f, 2/32f, 1/32f});
        
        Mat smoothed = requestedSkyline.image;
        // Applied in place on the padded image. On a straight one-pixel horizontal line of 255,
        // the rows one above and below get 36/32 of 255 and saturate, and the rows two away get
        // 14/32, about 112, so the line becomes three white rows with grey edges.
        Imgproc.filter2D(smoothed, smoothed, CvType.CV_8UC1, kernel);
        kernel.release();
        
        for(Peak p : requestedSkyline.peaks) {
        	// Uses the final cropLeft, which is set after both the crop and the padding
        	// adjustment, so this loop must run after them.
        	p.displayRow = p.row - requestedSkyline.cropLeft; 
        }

        requestedSkyline.computeGroups(new RenderContext(), viewAngle);
        Scalar white = new Scalar(255);
        
        // render a base layer and one layer per peak group
        List<Mat> layers = new ArrayList<Mat>();
        Mat layer0 = new Mat();
        // Every layer is a copy of the smoothed image with 200 black rows added on top to make
        // room for labels, which is why peak y positions are shifted down by 200.
        Core.copyMakeBorder(requestedSkyline.image.clone(), layer0, 200, 0, 0, 0, 
        		Core.BORDER_CONSTANT, new Scalar(0, 0, 0));
        
        layers.add(layer0);
        // layers[0] is the base with no annotations, and layers[i + 1] shows groups[i].
        for(List<Peak> group : requestedSkyline.groups) {

        	Mat layer = new Mat();
            Core.copyMakeBorder(requestedSkyline.image.clone(), layer, 
            		200, 0, 0, 0, Core.BORDER_CONSTANT, new Scalar(0, 0, 0));

            for (Peak p : group) {
                Point pPos = new Point(p.column, p.displayRow + 200);
                Point pPos2 = new Point(pPos.x, pPos.y - 10);
                // render a small indicator above the peak
                Imgproc.line(layer, pPos, pPos2, white);

                // cache peak name label as string
                String label = p.name.toUpperCase();

                // draw peak name                
                Point labelPos = new Point(pPos2.x - 5, pPos2.y - 5);
                // Letters are drawn from the last one upward, 15 pixels apart, so the name reads
                // top to bottom in a vertical column that ends just above the 10-pixel tick.
                for (int i = label.length() - 1; i >= 0; i--) {
                    Imgproc.putText(layer, Character.toString(label.charAt(i)), labelPos, 
                            Imgproc.FONT_HERSHEY_COMPLEX, 0.5, white);
                    labelPos = new Point(labelPos.x, labelPos.y - 15);
                }
            }

            // add layer to the list
            layers.add(layer);
        
        }

        requestedSkyline.layers = layers;
        try {

            // layers must be assigned before cloning, because Skyline.clone copies every layer and
            // regroups the peaks. The backup shares its Peak objects with currentSet but has its
            // own images.
            session.currentSet = requestedSkyline;
            session.backupSet = (Skyline) requestedSkyline.clone();
            
        } catch (CloneNotSupportedException ex) {
            throw new PanoramaDownloadException(ex);
        }

    }

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}
    
    
}
