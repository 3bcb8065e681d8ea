/*
 * Closes the given dialog on click and does nothing else; the activity passed to the constructor
 * is not kept.
 */
package app.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.welbetia.ar.control.LandingActivity;

public class DismissClickListener implements View.OnClickListener
{
	public final AlertDialog dialog;

	public DismissClickListener(LandingActivity activity, AlertDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
	{
		dialog.dismiss();
	}
}
