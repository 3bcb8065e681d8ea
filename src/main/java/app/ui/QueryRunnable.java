/*
 * Puts the load task's stored searchQuery into its activity's search view and submits it; with
 * submit set to true, the view's submit listener runs as if the user had submitted.
 */
package app.ui;

import com.welbetia.ar.control.DownloadActivity;

public class QueryRunnable implements Runnable {
    public final DownloadActivity.LoadDownloadsTask loadTask;

    public QueryRunnable(DownloadActivity.LoadDownloadsTask task) {
        this.loadTask = task;
    }

    @Override
    public void run() {
        DownloadActivity act = this.loadTask.activity;
        act.searchView.setQuery(act.searchQuery, true);
    }
}
