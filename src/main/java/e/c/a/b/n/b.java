package e.c.a.b.n;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.Drawable;

import com.google.android.material.circularreveal.CircularRevealWidget;
import com.google.android.material.transformation.FabTransformationBehavior;

/**
 * Shows the overlay drawable on the reveal widget only while the animation runs.
 */
public class b extends AnimatorListenerAdapter {
        public final CircularRevealWidget a;
        public final Drawable b;

        public b(FabTransformationBehavior fabTransformationBehavior, CircularRevealWidget revealWidget, Drawable drawable) {
            this.a = revealWidget;
            this.b = drawable;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Cleared on end, which also runs after a cancel, so the overlay never outlives the
            // animation.
            this.a.setCircularRevealOverlayDrawable(null);
        }

        @Override
        public void onAnimationStart(Animator animator) {
            this.a.setCircularRevealOverlayDrawable(this.b);
        }
    }
