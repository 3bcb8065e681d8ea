/*
 * Dismisses the activity's progress dialog only when it exists, is showing and the activity is not
 * finishing, so it can run late without acting on a closing window.
 */
package app.ui;

public class DismissDialogRunnable implements Runnable {
    public final AbstractAlignmentActivity activity;

    public DismissDialogRunnable(AbstractAlignmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (this.activity.progressDialog != null && this.activity.progressDialog.isShowing() && !this.activity.isFinishing()) {
            this.activity.progressDialog.dismiss();
        }
    }
}
