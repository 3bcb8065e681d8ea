/*
 * Click handler that shows the pending-changes dialog of the fragment's host activity, cast to
 * DownloadActivity, and then dismisses the dialog it was built with; the fragment must still be
 * attached to a DownloadActivity when the click arrives.
 */
package app.ui;

import android.view.View;

import com.welbetia.ar.control.DownloadActivity;
import com.welbetia.ar.control.DownloadFragment;

import androidx.appcompat.app.AlertDialog;

public class CancelDownloadListener implements View.OnClickListener {
    public final DownloadFragment fragment;
    public final AlertDialog dialog;

    public CancelDownloadListener(DownloadFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        DownloadActivity activity = (DownloadActivity) this.fragment.getActivity();
        activity.showPendingChangesDialog();
        this.dialog.dismiss();
    }
}
