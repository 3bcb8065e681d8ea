/*
 * Click handler that dismisses its dialog and then checks where offline data can be stored. If
 * external storage is missing, it shows a dialog that cannot be cancelled and has two buttons.
 * Otherwise it needs a network connection and starts the download service with the stored intent.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.welbetia.ar.R;
import com.welbetia.ar.control.DownloadActivity;
import com.welbetia.ar.control.DownloadFragment;
import com.welbetia.ar.control.WelbeTia;

import app.peaks.DialogDismissClickListener;
import app.peaks.OfflineStorage;
import app.util.AppUtils;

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
        AlertDialog.Builder databaseBuilder = new AlertDialog.Builder(this.fragment.getActivity(), R.style.AppTheme_GreyDialog);
        databaseBuilder.setView(R.layout.dialog_storage_missing);
        // Not cancelable, so only its buttons close it.
        databaseBuilder.setCancelable(false);
        final AlertDialog databaseDialog = databaseBuilder.create();
        OfflineStorage.StorageOption storageNow = OfflineStorage.getStorageOption(WelbeTia.appContext);
        // The comparison starts from the constant, so a null storage option does not throw here
        // and leads to the download branch.
        if (OfflineStorage.StorageOption.EXTERNAL_STORAGE_MISSING.equals(storageNow)) {
            DownloadFragment.setupDialog(databaseDialog, R.string.storage_missing_title, R.string.storage_missing_text);
            // Each button lookup is null-checked; a missing button is just left unconfigured.
            Button ok = databaseDialog.findViewById(R.id.button_abort);
            if (ok != null) {
                ok.setOnClickListener(new DialogDismissClickListener(databaseDialog));
                ok.setText(R.string.dismiss_dialog);
            }

            Button retry = databaseDialog.findViewById(R.id.button_wait);
            if (retry != null) {
                retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((DownloadActivity) StorageDownloadClickListener.this.fragment.getActivity()).showPendingChangesDialog();
                        databaseDialog.dismiss();
                        Toast.makeText(StorageDownloadClickListener.this.fragment.getContext(), R.string.download_started, Toast.LENGTH_SHORT).show();
                    }
                });
                retry.setText(R.string.open_storage_settings);
            }
        } else {
            // Without a network only a long toast is shown; the first dialog has already been
            // dismissed and nothing starts.
            if (!AppUtils.isNetworkConnected(this.fragment.getContext())) {
                Toast.makeText(this.fragment.getContext(), R.string.network_error, Toast.LENGTH_LONG).show();
                return;
            }

            DownloadFragment.startDownloadService(this.intent, this.fragment.getContext(), false, false);
            Toast.makeText(this.fragment.getContext(), R.string.download_started, Toast.LENGTH_SHORT).show();
        }

    }
}
