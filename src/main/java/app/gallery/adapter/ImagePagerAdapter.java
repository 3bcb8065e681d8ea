/*
 * Supplies one page per image to a ViewPager, each page holding an image view and a progress
 * container. instantiateItem inflates the page and asks loader for the image at the display width
 * in pixels, using uris on Android 10 (Q) and later and paths before it. It then adds the page to
 * the container and returns the view itself as the page key. isViewFromObject therefore compares
 * by identity, and destroyItem removes that same view.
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
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.welbetia.ar.R;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    /**
     * size is the display width in pixels; progressBarContainer is the page's own container,
     * passed along with its image view.
     */
    public interface ImageLoader {
        void loadImage(ImageView imageView, String path, int size, LinearLayout progressBarContainer);
        void loadImage(ImageView imageView, Uri uri, int size, LinearLayout progressBarContainer);
    }

    /**
     * Must be set before the first page is instantiated.
     */
    public ImageLoader loader;

    public final List<String> paths;
    public final List<Uri> uris;

    public ImagePagerAdapter(List<String> paths) {
        this.paths = paths;
        this.uris = null;
    }

    public ImagePagerAdapter(List<String> paths, List<Uri> uris) {
        this.paths = paths;
        this.uris = uris;
    }

    @Override
    public int getCount() {
        return this.paths != null ? this.paths.size() : 0;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        // Inflated with no parent, so the page is attached only by addView below.
        View rootView = ((LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.image, null);
        ImageView imageView = rootView.findViewById(R.id.image);
        LinearLayout progressBarContainer = rootView.findViewById(R.id.progress_container);

        String path = this.paths.get(position);

        Context context = imageView.getContext();
        // The context must be an Activity to reach the display size.
        Point point = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getSize(point);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = this.uris.get(position);
            this.loader.loadImage(imageView, uri, point.x, progressBarContainer);
        } else {
            this.loader.loadImage(imageView, path, point.x, progressBarContainer);
        }

        container.addView(rootView, 0);

        return rootView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
