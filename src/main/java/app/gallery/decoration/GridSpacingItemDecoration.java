/*
 * Adds spacing around grid tiles based on their adapter position, for grids of three or four
 * columns. The top row gets top spacing and every tile gets bottom spacing, while other column
 * counts get no side spacing.
 */
package app.gallery.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    public final int spanCount;
    public final int spacing;

    public GridSpacingItemDecoration(int spacing, int spanCount) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Example with spacing 8 and spanCount 3: position 4 is not in the top row and 4 % 3 = 1,
        // so left 4, right 4, bottom 8. Outer columns get full spacing outside and half inside, so
        // two neighbours' halves make one full gap.
        int position = parent.getChildAdapterPosition(view);
        if (position < spanCount) { // top edge
            outRect.top = spacing;
        }
        if (spanCount == 3) {
            if (position % spanCount == 0) { // left edge
                outRect.left = spacing;
                outRect.right = spacing / 2;
            } else if (position % spanCount == 1) {  // center
                outRect.left = spacing / 2;
                outRect.right = spacing / 2;
            } else {  // right edge
                outRect.left = spacing / 2;
                outRect.right = spacing;
            }
        } else if (spanCount == 4) {
            if (position % spanCount == 0) { // left edge
                outRect.left = spacing;
                outRect.right = spacing / 2;
            } else if (position % spanCount == 1) {  // center
                outRect.left = spacing / 2;
                outRect.right = spacing / 2;
            } else if (position % spanCount == 2) {  // center
                outRect.left = spacing / 2;
                outRect.right = spacing / 2;
            } else {  // right edge
                outRect.left = spacing / 2;
                outRect.right = spacing;
            }
        }
        outRect.bottom = spacing; // item bottom
    }
}
