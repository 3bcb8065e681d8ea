/*
 * Dialog key listener that consumes the back key, both its down and up events, so the dialog stays
 * open; every other key returns false and gets its default handling.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.welbetia.ar.control.DownloadActivity;

public class BackKeyBlockListener implements DialogInterface.OnKeyListener {
    public BackKeyBlockListener(DownloadActivity activity) {
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so it never closes
        // this dialog.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
