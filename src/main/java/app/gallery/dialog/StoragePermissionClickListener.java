/*
 * Dialog button handler that closes the dialog and then requests the listed permissions with
 * request code 0, which the activity's permission result callback receives.
 */
package app.gallery.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.welbetia.ar.imageGallery.activities.ImageGalleryActivity;

import java.util.List;

public class StoragePermissionClickListener implements DialogInterface.OnClickListener {

    public final ImageGalleryActivity activity;

    public final List permissions;

    public StoragePermissionClickListener(ImageGalleryActivity activity, List permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        // Every element must be a String for the array copy, and activity.context must be an
        // Activity.
        ActivityCompat.requestPermissions(
            (Activity) activity.context,
            (String[]) permissions.toArray(new String[0]),
            0);
    }
}
