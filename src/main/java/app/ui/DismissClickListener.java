package app.ui;

import android.view.View;

import com.welbetia.ar.control.LandingActivity;

/**
 * Closes the given dialog on click and does nothing else.
 */
public class DismissClickListener implements View.OnClickListener
{
	public final d.b.a.h_2 dialog;

	public DismissClickListener(LandingActivity activity, d.b.a.h_2 dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
	{
		dialog.dismiss();
	}
}
