package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.welbetia.ar.control.DownloadActivity;
import com.welbetia.ar.control.DownloadFragment;
import com.welbetia.ar.control.WelbeTia;

import app.peaks.DialogDismissClickListener;
import app.peaks.OfflineStorage;
import app.util.AppUtils;

/**
 * Closes the first dialog, then either explains that external storage is missing or starts the
 * download.
 */
public class StorageDownloadClickListener implements View.OnClickListener {
    public final DownloadFragment fragment;
    public final AlertDialog dialog;
    public final Intent intent;

    public StorageDownloadClickListener(DownloadFragment fragment, AlertDialog dialog, Intent intent) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.intent = intent;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
        AlertDialog.Builder databaseBuilder = new AlertDialog.Builder(this.fragment.getActivity(), 2131820551);
        databaseBuilder.setView(2131427390);
        // Not cancelable, so the user has to pick one of the buttons.
        databaseBuilder.setCancelable(false);
        final AlertDialog databaseDialog = databaseBuilder.create();
        OfflineStorage.StorageOption storageNow = OfflineStorage.getStorageOption(WelbeTia.appContext);
        if (OfflineStorage.StorageOption.EXTERNAL_STORAGE_MISSING.equals(storageNow)) {
            DownloadFragment.setupDialog(databaseDialog, 2131755054, 2131755053);
            Button ok = (Button) databaseDialog.findViewById(2131230859);
            // Both buttons are null-checked because the inflated layout may lack them.
            if (ok != null) {
                ok.setOnClickListener(new DialogDismissClickListener(databaseDialog));
                ok.setText(2131755195);
            }

            Button retry = (Button) databaseDialog.findViewById(2131230861);
            if (retry != null) {
                retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((DownloadActivity) StorageDownloadClickListener.this.fragment.getActivity()).showPendingChangesDialog();
                        databaseDialog.dismiss();
                        Toast.makeText(StorageDownloadClickListener.this.fragment.getContext(), 2131755379, Toast.LENGTH_SHORT).show();
                    }
                });
                retry.setText(2131755082);
            }
        } else {
            // Without a network connection, a toast is shown and the method returns, with the
            // first dialog already dismissed.
            if (!AppUtils.isNetworkConnected(this.fragment.getContext())) {
                Toast.makeText(this.fragment.getContext(), 2131755172, 1).show();
                return;
            }

            DownloadFragment.startDownloadService(this.intent, this.fragment.getContext(), false, false);
            Toast.makeText(this.fragment.getContext(), 2131755379, Toast.LENGTH_SHORT).show();
        }

    }
}
