/*
 * One-shot layout listener. Once the TouchImageView has been laid out, it reads the displayed
 * image size, truncates it to whole pixels and publishes it as WelbeTia.mapView. It then asks the
 * owning activity to size its container from its previewSize to that new size.
 */
package app.ui;

import android.view.ViewTreeObserver;

import com.welbetia.ar.control.WelbeTia;
import com.welbetia.ar.imageGallery.view.TouchImageView;

import app.peaks.PreviewSize;

public class ImageSizeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final AbstractAlignmentActivity owner;

    public final TouchImageView view;

    public ImageSizeLayoutListener(AbstractAlignmentActivity owner, TouchImageView view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        float newHeight = this.view.getImageHeight();
        float newWidth = this.view.getImageWidth();
        // The zero sizes are overwritten right away. For example, a height of 540.7 and a width of
        // 812.2 become 540 and 812.
        PreviewSize newSize = new PreviewSize(0, 0);
        newSize.height = (int) newHeight;
        newSize.width = (int) newWidth;
        WelbeTia.mapView = newSize;
        this.owner.sizeContainer(this.owner.previewSize, newSize);
        // Unregisters itself, so only the first layout pass sets WelbeTia.mapView; later layouts
        // leave it alone.
        this.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

    }
}
