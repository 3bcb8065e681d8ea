package d.b.a;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.appcompat.R;
import androidx.appcompat.view.ActionMode;

/**
 * Optional operations default to false, null or doing nothing; subclasses override only those they
 * support.
 */
public abstract class a {

    public ActionMode a(ActionMode.Callback callback) {
        return null;
    }

    public abstract void a(int value);

    public abstract void a(Configuration config);

    public abstract void a(Drawable drawable);

    public abstract void a(CharSequence text);

    public abstract void a(boolean enabled);

    public boolean a() {
        return false;
    }

    public abstract boolean a(int keyCode, KeyEvent event);

    public boolean a(KeyEvent event) {
        return false;
    }

    public abstract void b(CharSequence text);

    public abstract void b(boolean enabled);

    public abstract boolean b();

    public abstract int c();

    public abstract void c(CharSequence text);

    public abstract void c(boolean enabled);

    public abstract Context d();

    public abstract void d(boolean enabled);

    public abstract void e();

    public boolean f() {
        return false;
    }

    public void g() {}

    public boolean h() {
        return false;
    }

    public abstract void i();

    public static class a_2 extends ViewGroup.MarginLayoutParams {

        /**
         * Layout gravity
         */
        public int a = 0;

        /**
         * Reads layout_gravity from XML, 0 when unset. The TypedArray must be recycled after
         * reading.
         */
        public a_2(Context c,
                   AttributeSet attrs) {
            super(c, attrs);
            TypedArray array = c.obtainStyledAttributes(attrs, R.styleable.ActionBarLayout);
            a = array.getInt(R.styleable.ActionBarLayout_android_layout_gravity,
                             0);
            array.recycle();
        }

        public a_2(a_2 source) {
            super(source);
            this.a = source.a;
        }

        /**
         * Gravity defaults to START | CENTER_VERTICAL here, unlike the other constructors.
         */
        public a_2(int width, int height) {
            super(width, height);
            this.a = Gravity.START | Gravity.CENTER_VERTICAL;
        }

        /**
         * Copies only what the generic LayoutParams holds, so the gravity field stays 0.
         */
        public a_2(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    @Deprecated
    public static abstract class c_2 {
        public abstract void a();
    }

    public interface b {

        void a(boolean isVisible);

    }
}
