/*
 * Carries one camera image with its orientation and the data derived from it: a resized copy, a
 * depth map, two masks and offsets. warp stores the resized image together with its scale. clone
 * deep-copies every non-null Mat but shares the orientation. retain counts holders under the
 * frame's own monitor.
 */
package app.capture;

import app.util.AppUtils;

import org.opencv.core.Mat;

public class Frame implements Cloneable {
    public int refCount;
    public Mat image;
    public Orientation orientation;
    public Mat depthMap;
    public Mat warpedImage;
    public float warpScale;
    public int offsetX = 0;
    public int offsetY = 0;
    public boolean valid = false;
    public Float heading = null;
    public float scale;
    public float tilt = 0;
    public Mat maskA;
    public Mat maskB;

    public Frame(Mat image, Orientation orientation) {
        this.image = image;
        this.orientation = orientation;
        this.refCount = 0;
    }

    public Mat warp(float warpScale) {
        this.warpedImage = AppUtils.resizeByScale(this.image, warpScale);
        this.warpScale = warpScale;
        return warpedImage;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Frame clone = (Frame) super.clone();
        // image is cloned without a null check, so a frame must always have one.
        clone.image = this.image.clone();
        if (this.depthMap != null) {
            clone.depthMap = this.depthMap.clone();
        }
        if (this.warpedImage != null) {
            clone.warpedImage = this.warpedImage.clone();
        }
        if (this.maskA != null) {
            clone.maskA = this.maskA.clone();
        }
        if (this.maskB != null) {
            clone.maskB = this.maskB.clone();
        }
        // The orientation object is shared by the original and the clone.
        clone.orientation = this.orientation;
        return clone;
    }

    public synchronized void retain() {
        this.refCount++;
    }

}
