package app.gallery.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.welbetia.ar.imageGallery.activities.ImageGalleryActivity;

import ui.actionbar.h_2;

public class BackKeyDismissListener implements DialogInterface.OnKeyListener {

    public final ImageGalleryActivity activity;

    public final h_2 dialog;

    public BackKeyDismissListener(ImageGalleryActivity activity, h_2 dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Back closes the dialog and finishes the gallery; returning true consumes the key so
        // default handling doesn't also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            activity.finish();
            return true;
        } else {
            return false;
        }
    }
}
