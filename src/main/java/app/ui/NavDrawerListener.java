package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.welbetia.ar.control.InitActivity;
import com.welbetia.ar.control.LandingActivity;
import com.welbetia.ar.control.MainActivity;
import com.welbetia.ar.control.WelbeTia;

import java.lang.ref.WeakReference;

/**
 * Singleton drawer listener. activityRef is weak so the enum never keeps an activity alive, and it
 * must be set before any callback runs.
 */
public enum NavDrawerListener implements NavigationView.OnNavigationItemSelectedListener, DrawerLayout.DrawerListener {
    INSTANCE;

    /**
     * Both ids start equal, so onDrawerClosed does nothing until selectedItemId changes.
     */
    public int currentItemId = 2131231122;
    public int selectedItemId = 2131231122;
    public WeakReference<Activity> activityRef;

    /**
     * Remembers the chosen item and closes the drawer; onDrawerClosed then acts on it.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        selectedItemId = item.getItemId();
        Activity act = (Activity) this.activityRef.get();
        if (act != null) {
            ((DrawerLayout) act.findViewById(2131230964)).closeDrawer(GravityCompat.START);
        }
        return true;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        Activity act = (Activity) this.activityRef.get();
        if (act != null) {
            DrawerLayout drawer = (DrawerLayout) act.findViewById(2131230964);
            // Re-raises the drawer and relayouts on every slide step.
            drawer.bringChildToFront(drawerView);
            drawer.requestLayout();
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        Activity activity = (Activity) this.activityRef.get();
        if (activity != null && activity instanceof MainActivity) {
            // Only MainActivity reacts: state 0 resumes scanning, 1 and 2 stop it, and other
            // values are ignored.
            switch (newState) {
                case 0:
                    ((MainActivity) activity).startScanning();
                    break;
                case 1:
                case 2:
                    ((MainActivity) activity).stopScanning();
            }
        }

    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View v) {
        Activity activity = (Activity) this.activityRef.get();
        // Reads the ids through WelbeTia.drawerListener, which is this instance.
        int selectedId = WelbeTia.drawerListener.selectedItemId;
        int currentId = WelbeTia.drawerListener.currentItemId;
        if (activity != null && currentId != selectedId) {
            switch (selectedId) {
                case 2131231122:
                    Intent activityIntent = new Intent(activity, InitActivity.class);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(activityIntent);
                    break;
                case 2131231123:
                    ((LandingActivity) activity).onReplaySeqButtonClicked(null);
                    break;
                case 2131231124:
                    ((LandingActivity) activity).onConfigButtonClick(null);
            }
        }

    }
}
