package app.ui;

import android.view.View;

import com.welbetia.ar.control.DownloadActivity;
import com.welbetia.ar.control.DownloadFragment;

import ui.actionbar.AppDialog;

public class CancelDownloadListener implements View.OnClickListener {
    public final DownloadFragment fragment;
    public final AppDialog dialog;

    public CancelDownloadListener(DownloadFragment fragment, AppDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        DownloadActivity activity = (DownloadActivity) this.fragment.getActivity();
        // Opens the pending-changes dialog before closing this one. The fragment must still be
        // attached to a DownloadActivity.
        activity.showPendingChangesDialog();
        this.dialog.dismiss();
    }
}
