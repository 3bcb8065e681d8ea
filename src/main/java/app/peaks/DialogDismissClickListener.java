/*
 * Click listener that dismisses the Dialog given to its constructor each time its view is clicked.
 */
package app.peaks;

import android.app.Dialog;
import android.view.View;

public class DialogDismissClickListener implements View.OnClickListener {

  public Dialog dialog;

  public DialogDismissClickListener(Dialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view) {
    dialog.dismiss();
  }
}
