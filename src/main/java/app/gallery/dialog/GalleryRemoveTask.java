package app.gallery.dialog;

import android.os.Build;

import com.welbetia.ar.imageGallery.activities.GalleryDataHolder;

public class GalleryRemoveTask implements Runnable {

    public final GalleryDataHolder holder;

    public final int position;

    public GalleryRemoveTask(GalleryDataHolder holder, int position) {
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void run() {
        holder.outerHolder.outerAdapter.activity.imagePaths.remove(position);
        // The URI list is kept only on API 29 and up, and both lists must stay index-aligned with
        // the adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            holder.outerHolder.outerAdapter.activity.imageUris.remove(position);
        }
        // Notify after both removals so the adapter already sees the shorter list.
        holder.outerHolder.outerAdapter.activity.recyclerView.getAdapter().notifyItemRemoved(position);
    }
}
