package e.c.a.b.n;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.circularreveal.CircularRevealWidget;
import com.google.android.material.transformation.FabTransformationBehavior;

public class c_2 extends AnimatorListenerAdapter {
        public final CircularRevealWidget a;

        public c_2(FabTransformationBehavior fabTransformationBehavior, CircularRevealWidget circularRevealWidget) {
            this.a = circularRevealWidget;
        }

        // Reset the reveal radius once the animation has ended
        @Override
        public void onAnimationEnd(Animator animator) {
            // The info is edited and passed back through setRevealInfo so the widget picks up the
            // new radius.
            CircularRevealWidget.RevealInfo revealInfo = this.a.getRevealInfo();
            // Float.MAX_VALUE exceeds any view size, so nothing stays clipped once the reveal is
            // over.
            revealInfo.radius = Float.MAX_VALUE;
            this.a.setRevealInfo(revealInfo);
        }
    }
