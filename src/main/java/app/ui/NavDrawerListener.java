/*
 * Single shared listener for both navigation item selection and drawer events. A selection only
 * records the item id and closes the drawer; the navigation itself happens in onDrawerClosed.
 * Drawer state changes pause and resume scanning when the host is a MainActivity. activityRef must
 * be set before any callback runs, because each callback dereferences it.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.welbetia.ar.R;
import com.welbetia.ar.control.InitActivity;
import com.welbetia.ar.control.LandingActivity;
import com.welbetia.ar.control.MainActivity;
import com.welbetia.ar.control.WelbeTia;

import java.lang.ref.WeakReference;

public enum NavDrawerListener implements NavigationView.OnNavigationItemSelectedListener, DrawerLayout.DrawerListener {
    INSTANCE;

    /**
     * Both ids start equal, so onDrawerClosed does nothing until selectedItemId changes.
     */
    public int currentItemId = R.id.nav_start_ar;
    public int selectedItemId = R.id.nav_start_ar;
    /**
     * A weak reference, so the singleton does not keep a destroyed activity alive; each callback
     * skips its work once the activity has been collected.
     */
    public WeakReference<Activity> activityRef;

    /**
     * Remembers the chosen item and closes the drawer; onDrawerClosed then acts on it.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        selectedItemId = item.getItemId();
        Activity act = this.activityRef.get();
        if (act != null) {
            ((DrawerLayout) act.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        }
        return true;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        Activity act = this.activityRef.get();
        if (act != null) {
            DrawerLayout drawer = act.findViewById(R.id.drawer_layout);
            // requestLayout follows bringChildToFront so that the new drawing order is applied.
            drawer.bringChildToFront(drawerView);
            drawer.requestLayout();
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        Activity activity = this.activityRef.get();
        if (activity != null && activity instanceof MainActivity) {
            // Only MainActivity reacts: an idle drawer resumes scanning, a dragged or settling one
            // stops it.
            switch (newState) {
                case DrawerLayout.STATE_IDLE:
                    ((MainActivity) activity).startScanning();
                    break;
                case DrawerLayout.STATE_DRAGGING:
                case DrawerLayout.STATE_SETTLING:
                    ((MainActivity) activity).stopScanning();
            }
        }

    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View v) {
        Activity activity = this.activityRef.get();
        // Reads the ids through WelbeTia.drawerListener, which is this instance.
        int selectedId = WelbeTia.drawerListener.selectedItemId;
        int currentId = WelbeTia.drawerListener.currentItemId;
        // Navigation happens only when the selected id differs from currentItemId. The replay and
        // config cases cast the activity, so they require it to be a LandingActivity.
        if (activity != null && currentId != selectedId) {
            switch (selectedId) {
                case R.id.nav_start_ar:
                    Intent activityIntent = new Intent(activity, InitActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP means that an InitActivity already in the task is
                    // brought forward and the activities above it are finished.
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(activityIntent);
                    break;
                case R.id.nav_replay:
                    ((LandingActivity) activity).onReplaySeqButtonClicked(null);
                    break;
                case R.id.nav_config:
                    ((LandingActivity) activity).onConfigButtonClick(null);
            }
        }

    }
}
