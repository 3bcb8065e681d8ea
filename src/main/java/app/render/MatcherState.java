/*
 * Base of the per-peak states: subclasses override the label and the four predicates the matchers
 * ask, and apply passes the new bearing together with the state itself to Peak.update.
 */
package app.render;

import app.capture.Peak;
import app.geometry.Vector3;

/**
 * Tracking state of a peak: which matcher placed it last. The label names the state for the
 * overlay.
 */
public abstract class MatcherState implements Cloneable {

    public abstract String getLabel();

    /**
     * Whether a peak in this state takes part in the ranking order check.
     */
    public boolean isRankable() {
        return true;
    }

    /**
     * Whether the global matcher may place a peak in this state.
     */
    public boolean shouldRender(Peak peak) {
        return true;
    }

    /**
     * Whether the position is followed through the peak's target bearing and cached pixel.
     */
    public boolean tracksTarget() {
        return false;
    }

    /**
     * Whether a peak the local matcher could not place falls back to its global target.
     */
    public boolean needsFallback(Peak peak) {
        return false;
    }

    public void apply(Peak peak, Vector3 bearing, boolean visible) {
        peak.update(bearing, this, visible);
    }

    @Override
    public Object clone() {
        try {
            // The class implements Cloneable, so Object.clone cannot throw here and the catch only
            // turns an impossible case into an error; the copy is shallow.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
