package mbanje.kurt.fabbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Stand-in for the FabButton library view (not served here): a round icon button that can show an
 * indeterminate progress ring around its icon and, once the progress completes, a "done" icon.
 */
public class FabButton extends FrameLayout {

    private final ImageView image;
    private final ProgressBar ring;
    private int endIcon;

    public FabButton(Context context) {
        this(context, null);
    }

    public FabButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FabButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ring = new ProgressBar(context);
        ring.setIndeterminate(true);
        ring.setVisibility(GONE);
        addView(ring, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /** Sets the icon shown now and the one shown once the progress has completed. */
    public void setIcon(int icon, int endIcon) {
        this.endIcon = endIcon;
        image.setImageResource(icon);
    }

    public void showProgress(boolean show) {
        ring.setVisibility(show ? VISIBLE : GONE);
    }

    public void onProgressCompleted() {
        ring.setVisibility(GONE);
        if (endIcon != 0) {
            image.setImageResource(endIcon);
        }
    }
}
