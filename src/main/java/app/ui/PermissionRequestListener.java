/*
 * Dismisses the dialog first and then asks the system for one permission on activity1; the result
 * is delivered to that activity's onRequestPermissionsResult with the given requestCode.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.welbetia.ar.control.LandingActivity;

/**
 * Dismisses the dialog and requests the given permission
 */
public class PermissionRequestListener implements DialogInterface.OnClickListener
{
	public final Activity activity;
	public final String permission;
	public final int requestCode;

	/**
	 * The first argument is not kept; only activity1 is used.
	 */
	public PermissionRequestListener(LandingActivity activity, Activity activity1, String permission, int requestCode)
	{
		this.activity = activity1;
		this.permission = permission;
		this.requestCode = requestCode;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
	}
}
