package app.callback;

import app.capture.Peak;
import app.render.RenderData;

/**
 * State of a peak placed by the global matcher on its target bearing.
 */
public class ResultCallback2 extends RenderData {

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
