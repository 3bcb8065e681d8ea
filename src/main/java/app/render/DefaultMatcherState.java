/*
 * Keeps every MatcherState default except isRankable, which is false, so these peaks stay out of
 * the ranking order check.
 */
package app.render;

/**
 * Initial state: the peak sits where the sensors put it and no matcher has placed it yet.
 */
public class DefaultMatcherState extends MatcherState {

    @Override
    public String getLabel() {
        return "DefaultRenderData";
    }

    @Override
    public boolean isRankable() {
        return false;
    }
}
