package e.c.a.b.n;

import android.animation.ValueAnimator;
import android.view.View;

import com.google.android.material.transformation.FabTransformationBehavior;

/**
 * Invalidates the view on every animation frame so it redraws with the current animated values.
 */
public class a implements ValueAnimator.AnimatorUpdateListener {
    public final View a;

    public a(FabTransformationBehavior fabTransformationBehavior, View view) {
        this.a = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        a.invalidate();
    }
}
