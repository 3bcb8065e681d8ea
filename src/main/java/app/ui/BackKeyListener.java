/*
 * Handles keys on a main-activity dialog: a back key dismisses the message dialog, then performs
 * the activity's back action and consumes the event, while other keys pass through.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.welbetia.ar.control.MainActivity;

public class BackKeyListener implements DialogInterface.OnKeyListener {
  public final MainActivity activity;

  public BackKeyListener(MainActivity mainActivity) {
    this.activity = mainActivity;
  }

  @Override
  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    if (keyCode != KeyEvent.KEYCODE_BACK) {
      return false;
    }
    MainActivity.dismissMessageDialog(this.activity);
    this.activity.onBackPressed();
    return true;
  }
}
