/*
 * Skyline variant whose image does not wrap around; it keeps an extra overlay Mat and starts with
 * an empty layer list.
 */
package app.capture;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;

public class LinearSkyline extends Skyline {

	public Mat overlay;

	public LinearSkyline(Mat image, List<Peak> peaks, Location2 location, Mat overlay) {
		super(image, peaks, location);
		this.overlay = overlay;
		layers = new ArrayList<Mat>();
	}

	/**
	 * Plain column difference with no wrap-around, so columns 100 and 3500 give 3400 even where
	 * Skyline would measure the shorter way round.
	 */
	@Override
	public int angularDistance(Peak p1, Peak p2) {
		int minY = Math.min(p1.column, p2.column);
		int maxY = Math.max(p1.column, p2.column);
		return maxY - minY;
	}

}
