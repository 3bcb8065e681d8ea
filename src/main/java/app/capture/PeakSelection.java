/*
 * Bundles ranked peaks with a flag that records whether the selection is treated as circular.
 */
package app.capture;

import java.util.List;

public class PeakSelection {

	public List<RankedPeak> peaks;
	public boolean circular;
	
	public PeakSelection(List<RankedPeak> peaks, boolean circular) {
		this.peaks = peaks;
		this.circular = circular;		
	}
	
	
}
