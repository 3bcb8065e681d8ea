/*
 * Row click handler that passes the clicked view and the row adapter's fragment to
 * DownloadFragment.showAreaInfo.
 */
package app.ui;

import android.view.View;

import com.welbetia.ar.control.DownloadFragment;

public class FragmentClickListener implements View.OnClickListener {
    public final DownloadFragment.ItemAdapter.ItemHolder holder;

    public FragmentClickListener(DownloadFragment.ItemAdapter.ItemHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View clickedView) {
        DownloadFragment.showAreaInfo(this.holder.adapter.fragment, clickedView);
    }
}
