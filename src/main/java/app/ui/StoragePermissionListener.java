/*
 * Dialog button listener that dismisses the dialog and asks the system for a single permission on
 * behalf of the download activity.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.welbetia.ar.control.DownloadActivity;

import androidx.core.app.ActivityCompat;

public class StoragePermissionListener implements DialogInterface.OnClickListener {

  public final DownloadActivity activity;
  public final String permission;

  public StoragePermissionListener(DownloadActivity activity, String permission) {
    this.activity = activity;
    this.permission = permission;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    // The request uses code 0, which the activity's permission-result handling receives back.
    ActivityCompat.requestPermissions((Activity) this.activity.activity, new String[]{permission}, 0);
  }
}
