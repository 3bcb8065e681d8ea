package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.welbetia.ar.control.DownloadActivity;

public class BackKeyListener2 implements DialogInterface.OnKeyListener {
    public BackKeyListener2(DownloadActivity activity) {
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // 4 is KeyEvent.KEYCODE_BACK. Returning true consumes it, so the back key never closes
        // this dialog.
        return keyCode == 4;
    }
}
