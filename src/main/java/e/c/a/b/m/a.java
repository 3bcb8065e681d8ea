package e.c.a.b.m;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * View that only holds a text, a drawable and an int, with no drawing of its own.
 */
public class a extends View {
    public CharSequence b;
    public Drawable c;
    public int d;

    public a(Context context) {
        super(context);
    }
}
