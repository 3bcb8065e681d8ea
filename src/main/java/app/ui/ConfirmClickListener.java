package app.ui;

import android.view.View;

import com.welbetia.ar.control.LandingActivity;

import app.peaks.StorageUtils;

/**
 * On confirm, switches storage to the internal directory and closes the dialog.
 */
public class ConfirmClickListener implements View.OnClickListener
{
	public final LandingActivity activity;
	public final d.b.a.h_2 dialog;

	public ConfirmClickListener(LandingActivity activity, d.b.a.h_2 dialog)
	{
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
	{
		d.w.y.a(activity.getApplicationContext());

		StorageUtils.setUsingInternalDirectory(activity.getApplicationContext(), true);

		dialog.dismiss();
	}
}
