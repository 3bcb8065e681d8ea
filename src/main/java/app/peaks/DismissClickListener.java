package app.peaks;

import android.view.View;

import ui.actionbar.h_2;

/**
 * Calls dismiss on the held h_2 when the view is clicked.
 */
public class DismissClickListener implements View.OnClickListener {

  public final h_2 dialog;

  public DismissClickListener(h_2 dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view) {
    dialog.dismiss();
  }
}
