/*
 * Removes one image at a given index from the activity's path list, and on Android 10 (Q) and
 * later from its uri list too, keeping both lists aligned, then tells the grid's adapter that item
 * is gone.
 */
package app.gallery.dialog;

import android.os.Build;

import com.welbetia.ar.imageGallery.activities.ImageGalleryActivity;

public class GalleryRemoveTask implements Runnable {

    public final ImageGalleryActivity activity;

    public final int position;

    public GalleryRemoveTask(ImageGalleryActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void run() {
        activity.imagePaths.remove(position);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.imageUris.remove(position);
        }
        activity.recyclerView.getAdapter().notifyItemRemoved(position);
    }
}
