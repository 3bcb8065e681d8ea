/*
 * Dialog click listener that opens this app's page in the system settings for any button it is
 * attached to.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens the system settings page of this app, where a permission denied for good can be granted.
 */
public class OpenSettingsClickListener implements DialogInterface.OnClickListener {

  public final Activity activity;

  public OpenSettingsClickListener(Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    // The package URI names the app whose details page opens; the package name comes from the held
    // activity.
    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
    activity.startActivity(intent);
  }
}
