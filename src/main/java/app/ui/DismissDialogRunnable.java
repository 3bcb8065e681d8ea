package app.ui;

public class DismissDialogRunnable implements Runnable {
    public final ViewerActivity activity;

    public DismissDialogRunnable(ViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Skips dismissing when there is no dialog, it isn't showing, or the activity is
        // finishing.
        if (this.activity.dialog != null && this.activity.dialog.isShowing() && !this.activity.isFinishing()) {
            this.activity.dialog.dismiss();
        }
    }
}
