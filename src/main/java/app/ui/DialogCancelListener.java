/*
 * Click listener that cancels the given dialog; the activity argument is accepted but not kept.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import com.welbetia.ar.control.LandingActivity;

public class DialogCancelListener implements View.OnClickListener {
  public final Dialog dialog;

  public DialogCancelListener(LandingActivity activity, Dialog carouselDialog) {
    this.dialog = carouselDialog;
  }

  @Override
  public void onClick(View v) {
    this.dialog.cancel();
  }
}
