package app.peaks;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * Calls dismiss on the held AlertDialog when the view is clicked.
 */
public class DismissClickListener implements View.OnClickListener {

  public final AlertDialog dialog;

  public DismissClickListener(AlertDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view) {
    dialog.dismiss();
  }
}
