package app.ui;

import android.view.View;

import com.welbetia.ar.control.DownloadActivity;
import com.welbetia.ar.control.DownloadFragment;

import java.util.ArrayList;
import java.util.List;

public class ListLoadClickListener implements View.OnClickListener {
    public final DownloadFragment fragment;

    public ListLoadClickListener(DownloadFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        DownloadActivity activity = (DownloadActivity) this.fragment.getActivity();
        // A new task is created on every click, because an AsyncTask instance can be executed only
        // once. It reads a copy, since status broadcasts change localAreaIds on the main thread.
        activity.new LoadDownloadsTask().execute(new List[]{new ArrayList<>(activity.localAreaIds)});
    }
}
