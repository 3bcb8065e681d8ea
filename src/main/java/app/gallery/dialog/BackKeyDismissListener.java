/*
 * Dialog key listener that, on the Back key, dismisses the given dialog and then finishes the
 * given activity, so Back leaves the screen instead of only closing the dialog; other keys are not
 * consumed.
 */
package app.gallery.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import com.welbetia.ar.imageGallery.activities.ImageGalleryActivity;

public class BackKeyDismissListener implements DialogInterface.OnKeyListener {

    public final ImageGalleryActivity activity;

    public final AlertDialog dialog;

    public BackKeyDismissListener(ImageGalleryActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            activity.finish();
            return true;
        } else {
            return false;
        }
    }
}
