package app.ui;

import android.view.View;

import com.welbetia.ar.control.DownloadFragment;

public class FragmentClickListener implements View.OnClickListener {
    public final DownloadFragment.DownloadAdapter.ItemHolder holder;

    public FragmentClickListener(DownloadFragment.DownloadAdapter.ItemHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View clickedView) {
        // The fragment is resolved through the holder's adapter when the click happens.
        DownloadFragment.handleItemClick(this.holder.adapter.fragment, clickedView);
    }
}
