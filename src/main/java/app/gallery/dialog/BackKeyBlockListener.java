/*
 * Dialog key listener that consumes every Back key event so the dialog cannot be closed with it;
 * other keys return false and are handled as usual.
 */
package app.gallery.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.welbetia.ar.imageGallery.activities.ImageGalleryActivity;

public class BackKeyBlockListener implements DialogInterface.OnKeyListener {

    public BackKeyBlockListener(ImageGalleryActivity activity) {

    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return false;
        }
    }
}
