/*
 * Copies a Peak's landmark fields together with its matcher label, a rank and an index, and sorts
 * by ascending rank so lower ranks come first.
 */
package app.capture;

public class RankedPeak extends Landmark implements Comparable {

	public int rank;
	public int index;
	public String label;
	
	@Override
	public int compareTo(Object another) {
		RankedPeak other = (RankedPeak) another;
		return this.rank - other.rank;
	}
	
	public RankedPeak() { }
	
	public RankedPeak(Peak p, int rank, int index) {
		super(p.id, p.name, p.height, p.distance, p.visible, p.timestamp, p.tag, p.kind);
		this.label = p.matcherState.getLabel();
		this.rank = rank;
		this.index = index;
	}
	
}
