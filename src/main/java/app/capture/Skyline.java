/*
 * Holds one captured skyline: a grayscale image, an optional sketch, per-column skyline rows, the
 * peaks found on it and the grouping of those peaks for display. computeGroups filters the peaks
 * by view bounds, splits them greedily into groups of well-separated peaks, trims the list to
 * maxGroups and rebuilds visiblePeaks and the index maps. advanceGroup then cycles which group is
 * highlighted. sortPeaks keeps the lists in column order, and layers must be set before clone or
 * releaseResources is called.
 */
package app.capture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.render.DefaultMatcherState;

import org.json.JSONObject;
import org.opencv.core.Mat;

public class Skyline implements Cloneable {

	public JSONObject metadata;

	/**
	 * Location from where the skyline was captured.
	 */
	public Location2 location;

	/**
	 * Skyline image (grayscale).
	 */
	public Mat image;

	public Mat sketch;

	public int[] skyline;

	/**
	 * Offset in PX from the panorama's topmost point to this cropped image.
	 */
	public int cropTop = 0;
	public int cropLeft = 0;

	/**
	 * List of peaks that can be displayed on the skyline.
	 */
	public List<Peak> peaks;

	/**
	 * List of skyline height peak groups.
	 */
	public List<List<Peak>> groups = new ArrayList<List<Peak>>();
	public List<Peak> visiblePeaks = new ArrayList<Peak>();

	/**
	 * One map per group that gives each peak its position in the group's column-sorted order.
	 */
	public List<Map<Peak, Integer>> groupIndexes = new ArrayList<Map<Peak, Integer>>(); 

	public RenderContext viewBounds;

	/**
	 * Skyline angle in camera view in degrees.
	 */
	public float viewAngle;

	/**
	 * Index of the current peak group on the skyline.
	 */
	public int currentGroupIndex = 0;

	public int height;


	/**
	 * Image layers used for rendering optimization.
	 */
	public List<Mat> layers;

	/**
	 * Creates new skyline object.
	 * @param image image of the skyline.
	 * @param peaks detected peaks 
	 * @param location location from where the skyline was observed.
	 */
	public Skyline(Mat image, List<Peak> peaks, Location2 location) {
		this.image = image;
		this.peaks = peaks;
		this.location = location;

		// Sorts the supplied list in place, so the caller's list is reordered too.
		sortPeaks();
	}

	public Skyline(Mat image, Mat sketch, int[] skyline, List<Peak> peaks, Location2 location, JSONObject metadata) {
		this.image = image;
		this.peaks = peaks;
		this.location = location;

		this.metadata = metadata;

		sortPeaks();		

		this.sketch = sketch;
		this.skyline = skyline;
	}

	public List<Peak> currentPeaks() {
		if(groups.isEmpty()) return new ArrayList<Peak>();
		else return groups.get(currentGroupIndex);
	}

	public int angularDistance(Peak p1, Peak p2) {
		int minY = Math.min(p1.column, p2.column);
		int maxY = Math.max(p1.column, p2.column);
		// Measures the shorter way round a wrapping panorama. With width 3600, columns 100 and
		// 3500 are 3400 apart directly but 200 apart across the seam, so the result is 200.
		return Math.min(maxY - minY, minY + image.width() - maxY);
	}

	public void sortPeaks() {

		Collections.sort(peaks);
		for(List<Peak> pG : groups) {
			Collections.sort(pG);
		}
		Collections.sort(visiblePeaks);

	}

	/**
	 * Generate peak groups to optimize display rendering (grouping peaks by skyline angular distance).
	 */
	public void computeGroups(RenderContext viewBounds, float viewAngle) {

		// the peaks made visible last time are reset before the list is emptied
		resetPeaks();
		currentGroupIndex = 0;
		groups = new ArrayList<List<Peak>>();
		visiblePeaks = new ArrayList<Peak>();
		groupIndexes = new ArrayList<Map<Peak,Integer>>();

		this.viewBounds = viewBounds;

		this.viewAngle = viewAngle;

		// determine display bounds. all peaks outside this bound 
		// are filtered out and not selected.
		List<Peak> candidates = new ArrayList<Peak>();
		for(Peak p: peaks) {
			if(p.height >= viewBounds.minHeight && p.height <= viewBounds.maxHeight && 
					p.distance >= viewBounds.minDistance && p.distance <= viewBounds.maxDistance) {
				candidates.add(p);
			}
		}

		// determine group threshold based on number of skyline pixels and view angle.
		float percentage = viewAngle * image.width() / 360;
		// The threshold is the pixel width of the view angle: a 60 degree view on a 3600 pixel
		// image gives 600.
		int threshold = Math.round(percentage);

		// sort peaks by height and distance
		Collections.sort(candidates, new Comparator<Peak>() {
			// Equal heights put the nearer peak first; since the sort is stable, ties on both keep
			// their input order.
			public int compare(Peak lhs, Peak rhs) {

				// higher values come first
				if(lhs.height > rhs.height) return -1;
				else if(lhs.height < rhs.height) return 1;

				// if heights are equal, then compare distances 
				else {
					if(lhs.distance < rhs.distance) return -1;
					else if(lhs.distance > rhs.distance) return 1;
				}
				return 0;
			}
		});

		// group all candidate peaks into smaller groups according to threshold
		for(Peak c: candidates) {

			// Greedy placement: the peak joins the first group in which it is farther than the
			// threshold from every member, or else starts a new group. Because candidates arrive
			// tallest first, group 0 holds the tallest peak.
			boolean assigned = false;
			int index = 0;
			while(!assigned && index < groups.size()) {

				List<Peak> group = groups.get(index);

				// determine if the peak is far enough from any peak in this group.
				boolean near = false;
				int i = 0;
				while(!near && i < group.size()) {
					near = angularDistance(c, group.get(i)) <= threshold;
					i++;
				} 				

				// add to group
				if(!near) {
					group.add(c);
					assigned = true;
				}

				index++;
			}

			if(!assigned) {
				List<Peak> group = new ArrayList<Peak>();
				group.add(c);
				groups.add(group);
			}

		}

		if(!groups.isEmpty()) {
			for(Peak p : groups.get(0)) {
				p.highlighted = true;
			}
		}

		// Drops groups from the end until at most maxGroups remain; 5 groups with maxGroups 3 keep
		// indexes 0 to 2.
		for(int i = groups.size(); i > viewBounds.maxGroups; i--) groups.remove(i - 1);

		Set<Peak> vp = new LinkedHashSet<Peak>();
		for(List<Peak> g : groups) vp.addAll(g);
		visiblePeaks = new ArrayList<Peak>(vp);
		// Must run before the index maps are built, so that positions follow column order within
		// each group.
		sortPeaks();

		// generate indexes to order peaks in a group
		for(List<Peak> group : groups) {
			int j = 0;
			Map<Peak,Integer> index = new LinkedHashMap<Peak, Integer>();
			for(Peak p : group) {
				index.put(p, j);
				j++;
			}
			groupIndexes.add(index);
		}

	}

	/**
	 * Reset the rendering state of the visible peaks and mark them visible.
	 */
	public void resetPeaks() {
		for(Peak p : visiblePeaks) {
			p.prevBearing = p.bearing;
			p.cachedX = null;
			p.cachedY = null;
			p.targetBearing = p.prevBearing;
			p.matcherState = new DefaultMatcherState();
			p.scoredMask = null;
			// Sets visibility directly and skips the three-update delay in Peak.update.
			p.visible = true;
		}
	}

	public int advanceGroup() {

		int next = 0;
		// Wraps to 0 after the last group, so with 3 groups index 2 advances to 0. With no groups
		// next stays 0 and nothing is highlighted.
		if(currentGroupIndex + 1 < groups.size()) next = currentGroupIndex + 1;

		// un-highlight current peaks
		List<Peak> cPeaks = currentPeaks();
		for(Peak p : cPeaks) {
			p.highlighted = false;
		}

		// highlight next peaks
		if(next < groups.size()) {
			List<Peak> nPeaks = groups.get(next);
			for(Peak p : nPeaks) {
				p.highlighted = true;
			}
		}

		currentGroupIndex = next;
		return next;

	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone shares every list and the metadata object, so the images, the skyline array,
		// the layers and the peaks list are replaced with copies below.
		Skyline o = (Skyline) super.clone();
		o.image = image.clone();
		if(sketch != null) {
			o.sketch = sketch.clone();
		}

		if(skyline != null) {
			int[] sCopy = skyline.clone();
			o.skyline = sCopy;
		}

		List<Mat> lCopy = new ArrayList<Mat>();
		// Needs layers to be non-null, which the constructors here do not guarantee;
		// releaseResources has the same need.
		for(Mat l : layers) {
			lCopy.add(l.clone());
		}
		o.layers = lCopy; 

		ArrayList<Peak> pCopy = new ArrayList<Peak>();
		// Only the list is new: the Peak objects are shared with the original, so state changes on
		// them show in both skylines.
		pCopy.addAll(peaks);

		o.peaks = pCopy;

		// Regroups the copy with the stored bounds. Its reset step walks the visiblePeaks list
		// that is still shared from super.clone, and afterwards the saved group index is restored.
		o.computeGroups(viewBounds, viewAngle);

		o.currentGroupIndex = currentGroupIndex;

		return o;
	}

	public void releaseResources() {

		if(image != null) image.release();
		for(Mat l : layers) l.release();
		layers.clear();
		peaks.clear();
		groups.clear();
		visiblePeaks.clear();
		groupIndexes.clear();

	}

}
