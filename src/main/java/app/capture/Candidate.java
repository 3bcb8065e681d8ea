/*
 * Holds a peak with a fixed base rank and score, plus nullable overrides that apply sets later.
 * Ordering uses the override rank when one is set and the base rank otherwise, so calling apply
 * can change where a candidate sorts.
 */
package app.capture;

import app.geometry.Vector3;
import app.render.MatcherState;

import org.opencv.core.Mat;

public class Candidate implements Comparable {

	public final Peak peak;
	
	public final Integer baseRank;
	public final Float baseScore;
	
	public Integer rankOverride;
	public Float scoreOverride;
	public Boolean flagOverride;
	
	public Vector3 bearingOverride;
	public MatcherState matcherState;
	
	public boolean drawn;
	
	public Mat mask;
	
	public Candidate(Peak peak, Integer rank, Integer column, Float score, Boolean visible) {
		this.peak = peak;
		baseRank = rank;
		baseScore = score;
	}
	
	public Integer getRank() {
		return rankOverride == null ? baseRank : rankOverride;
	}
	
	@Override
	public int compareTo(Object another) {
		Candidate other = (Candidate) another;
		
		// A null rank sorts before any ranked candidate, and two null ranks compare equal; ranks
		// null, 3, 1 sort as null, 1, 3.
		if(this.getRank() == null) return other.getRank() == null ? 0 : -1;
		if(other.getRank() == null) return 1;
		
		return this.getRank() - other.getRank();
	}
	
	public void apply(Integer rank, Integer column, Float score, Boolean visible, Vector3 targetVec, MatcherState matcherState, boolean drawn, Mat mask) {
		this.rankOverride = rank;
		this.scoreOverride = score;
		this.flagOverride = visible;
		this.bearingOverride = targetVec;
		this.matcherState = matcherState;
		this.drawn = drawn;
		this.mask = mask;
	}

	
	
}
