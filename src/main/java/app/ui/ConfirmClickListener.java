/*
 * Handles the confirm button of a dialog: a click deletes all stored areas through AppUtils, sets
 * storage back to the internal directory and then dismisses the dialog, with each step running on
 * the UI thread in this order.
 */
package app.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.welbetia.ar.control.LandingActivity;

import app.peaks.StorageUtils;
import app.util.AppUtils;

public class ConfirmClickListener implements View.OnClickListener
{
	public final LandingActivity activity;
	public final AlertDialog dialog;

	public ConfirmClickListener(LandingActivity activity, AlertDialog dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
	{
		AppUtils.deleteAllAreas(activity.getApplicationContext());

		StorageUtils.setUsingInternalDirectory(activity.getApplicationContext(), true);

		dialog.dismiss();
	}
}
