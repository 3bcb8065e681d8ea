/*
 * Shows image thumbnails as square tiles in a RecyclerView grid and routes taps and long presses
 * through a shared MultiSelector. onCreateViewHolder sizes each new tile from the display width
 * and stores that edge in thumbWidth. onBindViewHolder then passes thumbWidth to thumbnailLoader,
 * reading uris on Android 10 (Q) and later and paths before it. Holders forward taps to
 * itemListener unless the selector consumes them. thumbnailLoader must be set before binding, and
 * on Q and later uris must cover every index of paths.
 */
package app.gallery.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;
import com.welbetia.ar.R;

import app.util.AppUtils;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The String form receives entries of paths and the Uri form entries of uris; size is the tile
     * edge in pixels taken from thumbWidth.
     */
    public interface ThumbnailLoader {
        void loadThumbnail(ImageView imageView, String path, int size);
        void loadThumbnail(ImageView imageView, Uri uri, int size);
    }

    /**
     * Non-static, so each event reads the adapter's current selection and itemListener; the click
     * listeners sit on the thumbnail view, not on itemView.
     */
    public class GalleryViewHolder extends SwappingHolder implements View.OnLongClickListener, View.OnClickListener
    {

        public final ImageView thumbnail;
        public final CheckBox checkBox;

        public GalleryViewHolder(View v)
        {
            super(v, selection);
            this.itemView.setLongClickable(true);
            this.thumbnail = v.findViewById(R.id.image);
            this.checkBox = v.findViewById(R.id.gallery_checkbox);
            this.thumbnail.setOnLongClickListener(this);
            this.thumbnail.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            MultiSelector manager = selection;
            // In selection mode a tap toggles the item's selection and is not forwarded to
            // itemListener.
            boolean handled = manager.tapSelection(this);
            if (!handled)
            {
                // Skip NO_POSITION, which a holder reports once its item was removed or the
                // adapter has pending changes.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && itemListener != null)
                {
                    itemListener.onItemClicked(position);
                }
            } else
            {
                // The selector has just toggled this holder and itemView's activated flag now
                // carries the new state, so copying it updates the checkbox without a rebind.
                checkBox.setChecked(this.itemView.isActivated());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            MultiSelector manager = selection;
            // Only the first long press makes the selection selectable and notifies the listener;
            // later ones return false, leaving the event unconsumed so the release still arrives
            // as a click.
            if (!manager.isSelectable())
            {
                manager.setSelectable(true);
                if (itemListener != null)
                {
                    itemListener.onItemLongClicked(this);
                }
                // Returning true consumes the press, so the tap that turned selection mode on is
                // not also handled by onClick.
                return true;
            }
            return false;
        }

    }

    // Reports item clicks and long clicks
    public interface SelectionListener {

        /**
         * Receives an adapter position that is never NO_POSITION.
         */
        void onItemClicked(int position);

        /**
         * Receives the holder whose long press turned selection mode on.
         */
        void onItemLongClicked(GalleryViewHolder holder);
    }

    /**
     * paths sets the item count; uris is read by the same index on Q and later and is null after
     * the two-argument constructor.
     */
    public final List<String> paths;
    public final List<Uri> uris;

    /**
     * Rewritten by every onCreateViewHolder call; binding uses the latest value for all tiles.
     */
    public int thumbWidth;

    public MultiSelector selection;

    public ThumbnailLoader thumbnailLoader;

    public SelectionListener itemListener;

    public GalleryAdapter(List<String> paths, MultiSelector selection) {
        this.paths = paths;
        this.uris = null;
        this.selection = selection;
    }

    public GalleryAdapter(List<String> paths, List<Uri> uris, MultiSelector selection) {
        this.paths = paths;
        this.uris = uris;
        this.selection = selection;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflating against the parent without attaching gives the root LayoutParams, which are
        // resized below.
        View rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.thumbnail, viewGroup, false);

        ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
        Context context = rootView.getContext();
        // The RecyclerView's context must be an Activity, because its window manager supplies the
        // display size; any other context fails the cast.
        Point point = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getSize(point);
        // Four columns in landscape, else three: a 1080 px wide display gives 270 or 360
        // px tiles.
        this.thumbWidth = point.x / (AppUtils.isLandscape(rootView.getContext()) ? 4 : 3);
        layoutParams.width = this.thumbWidth;
        layoutParams.height = this.thumbWidth;

        rootView.setLayoutParams(layoutParams);

        return new GalleryViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        GalleryAdapter.GalleryViewHolder galleryViewHolder = (GalleryAdapter.GalleryViewHolder) viewHolder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = this.uris.get(i);
            this.thumbnailLoader.loadThumbnail(galleryViewHolder.thumbnail, uri, this.thumbWidth);
        } else {
            String path = this.paths.get(i);
            this.thumbnailLoader.loadThumbnail(galleryViewHolder.thumbnail, path, this.thumbWidth);
        }

        // The checkbox shows only while the selection is selectable, so a mode change appears once
        // holders are rebound.
        if (this.selection.isSelectable()) {
            galleryViewHolder.checkBox.setVisibility(View.VISIBLE);
        } else {
            galleryViewHolder.checkBox.setVisibility(View.GONE);
        }

        // Recycled holders keep their last checkbox state, so each bind resets it from itemView's
        // activated flag.
        galleryViewHolder.checkBox.setChecked(galleryViewHolder.itemView.isActivated());
    }

    @Override
    public int getItemCount() {
        return this.paths != null ? this.paths.size() : 0;
    }

}
