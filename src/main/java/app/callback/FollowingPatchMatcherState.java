/*
 * Overrides only the label and shouldRender; ranking, target tracking and fallback keep the
 * MatcherState defaults of rankable, no tracking and no fallback.
 */
package app.callback;

import app.capture.Peak;
import app.render.MatcherState;

/**
 * State of a peak followed by its patch; the global matcher leaves it alone.
 */
public class FollowingPatchMatcherState extends MatcherState {

    @Override
    public String getLabel() {
        return "FollowingPatchMatcherState";
    }

    @Override
    public boolean shouldRender(Peak peak) {
        return false;
    }
}
