/*
 * Key listener for a download dialog: back dismisses the stored dialog and finishes the activity,
 * while other keys are left unhandled.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import com.welbetia.ar.control.DownloadActivity;

public class DownloadDismissListener implements DialogInterface.OnKeyListener {

  public final DownloadActivity activity;
  public final AlertDialog dialog;

  public DownloadDismissListener(DownloadActivity downloadActivity,
                                 AlertDialog dialog) {
    this.activity = downloadActivity;
    this.dialog = dialog;
  }

  @Override
  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      this.dialog.dismiss();
      this.activity.finish();
      // Returning true consumes the back key so the dialog does not process it again.
      return true;
    }
    return false;
  }
}
