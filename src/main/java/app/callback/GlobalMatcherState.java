/*
 * Turns on target tracking and fallback for every peak, whatever the peak; rankability and
 * shouldRender keep the MatcherState defaults, both true.
 */
package app.callback;

import app.capture.Peak;
import app.render.MatcherState;

/**
 * State of a peak placed by the global matcher on its target bearing.
 */
public class GlobalMatcherState extends MatcherState {

    @Override
    public String getLabel() {
        return "GlobalMatcherState";
    }

    @Override
    public boolean tracksTarget() {
        return true;
    }

    @Override
    public boolean needsFallback(Peak peak) {
        return true;
    }
}
