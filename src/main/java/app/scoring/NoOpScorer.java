package app.scoring;

import app.render.RenderData;

/**
 * State of a peak refined (or left unmatched) by the local matcher.
 */
public class NoOpScorer extends RenderData {

    @Override
    public String getLabel() {
        return "LocalMatcherState";
    }
}
