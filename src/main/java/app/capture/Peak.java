/*
 * A landmark placed on the skyline image, with its pixel positions, three bearing vectors, matcher
 * state, an optional scored mask and a highlight flag. update takes per-frame observations and
 * flips visibility only after three disagreeing updates in a row. clone returns a copy whose
 * vectors, matcher state and mask are independent of the original. Peaks order by column.
 */
package app.capture;

import app.geometry.Vector3;
import app.render.DefaultMatcherState;
import app.render.MatcherState;

import java.util.Date;

public class Peak extends Landmark implements Cloneable, Comparable {

	/**
	 * Location on the skyline (in pixels).
	 */
	public int column;

	/**
	 * Location in the transformed collage/sketch image.
	 */
	public int row;

	/**
	 * Location in the cropped skyline image.
	 */
	public int displayRow;

	/**
	 * Bearing vector.
	 */
	public Vector3 bearing;

	/**
	 * Bearing vector position on the previous frame.
	 */
	public Vector3 prevBearing;

	/**
	 * Bearing vector target position.
	 */
	public Vector3 targetBearing;

	/**
	 * Matcher state of the peak.
	 */
	public MatcherState matcherState;

	/**
	 * Cached previous position in the frame (pixels).
	 */
	public Integer cachedX;
	public Integer cachedY;

	/**
	 * Peak mask and its score.
	 */
	public ScoredMat scoredMask = null;

	/**
	 * Is the peak highlighted (i.e. peak is active).
	 */
	public boolean highlighted = false;

	/**
	 * Counts update calls in a row whose visibility differs from the current flag; it returns to 0
	 * on any agreeing call and once the flip is applied.
	 */
	public int pendingChanges = 0;

	/**
	 * Peak parameter, location in the full panoramic image.
	 * Location on the skyline (in pixels).
	 * @param column
	 * @param row
	 */
	public Peak(String id, String name, int column, int row, int height, float distance, Vector3 bearing, boolean visible){
		super(id, name, height, distance, visible, new Date());
		this.column = column;
		this.row = row;
		this.displayRow = row;
		this.bearing = bearing;
		this.prevBearing = bearing;
		this.targetBearing = bearing;
		this.matcherState = new DefaultMatcherState();
	}

	public float getScore() {
		return scoredMask == null ? 0 : scoredMask.score;
	}

	public void update(Vector3 bearing, MatcherState matcherState, boolean visible) {

		// The incoming bearing becomes prevBearing; bearing and targetBearing keep their values.
		prevBearing = bearing;
		this.matcherState = matcherState;

		// handle visibility change
		if(visible != this.visible) {

			pendingChanges += 1;

			// pending changes count as observed changes
			if(pendingChanges >= 3) {
				// With visible true, three false updates give counts 1, 2 and 3, and only the
				// third sets visible to false; a true update in between restarts the count.
				this.visible = visible;
				pendingChanges = 0;
			}

		}

		// unchanged visibility resets pending changes
		else {
			pendingChanges = 0;
		}

		timestamp = new Date();

	}

	@Override
	public Object clone() {

		Peak c = null;
		try {

			// super.clone copies fields shallowly, so id, name and the timestamp Date stay shared
			// with the original; only the objects replaced below become separate copies.
			c = (Peak) super.clone();
			c.bearing = (Vector3) bearing.clone();
			c.prevBearing = (Vector3) prevBearing.clone();
			c.targetBearing = (Vector3) targetBearing.clone();
			c.matcherState = (MatcherState) matcherState.clone();

			if(scoredMask != null) {
				c.scoredMask = (ScoredMat) scoredMask.clone();
			}

		} catch(Throwable e) { throw sneakyThrow(e); }

		return c;

	}

	@Override
	public int compareTo(Object another) {

		Peak other = (Peak) another;
		// Ascending column order, so sorted lists run left to right across the skyline image.
		return this.column - other.column;
	}

	// rethrows the exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
