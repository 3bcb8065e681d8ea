/*
 * Changes only the label; every predicate keeps its MatcherState default.
 */
package app.scoring;

import app.render.MatcherState;

/**
 * State of a peak refined (or left unmatched) by the local matcher.
 */
public class LocalMatcherState extends MatcherState {

    @Override
    public String getLabel() {
        return "LocalMatcherState";
    }
}
