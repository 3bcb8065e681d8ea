/*
 * Pairs a mask Mat with its score; clone copies the Mat data, so a cloned peak owns a separate
 * mask.
 */
package app.capture;

import org.opencv.core.Mat;

public class ScoredMat implements Cloneable{

	public final Mat mat; 
	public final float score;
	
	public ScoredMat(Mat mat, float score) {
		this.mat = mat;
		this.score = score;		
	}
	
	@Override
	public Object clone() {
		ScoredMat c = new ScoredMat(mat.clone(), score);
		return c;
	}
	
}
