/*
 * Shows the device's map areas on two tabs: page 0 lists every area, and page 1 lists only areas
 * stored offline or downloading. It also handles moving the stored areas between storage
 * locations. Each onResume takes the live status map from DownloadService, lists the local area
 * files and starts LoadDownloadsTask. That task rebuilds the static downloads list and feeds each
 * Area to refreshDownloadItem, which inserts, updates or removes it in the SortedList of each
 * DownloadFragment. Later status broadcasts go through applyStatus, which changes the Area,
 * statusMap and localAreaIds together, and then through refreshDownloadItem or
 * detachAreaFromFragments. Storage moves pass through handleMoveMenuAction, showMoveStorageDialog
 * and performMove, and MoveAreasReceiver reports their progress.
 */
package com.welbetia.ar.control;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.services.DownloadService;
import com.welbetia.ar.services.MoveAreasService;
import com.welbetia.ar.services.SDStatusBroadCastReceiver;

import app.ui.Area;
import app.ui.BackKeyBlockListener;
import app.ui.DownloadDismissListener;
import app.ui.DownloadRequest;
import app.ui.ListLoadClickListener;
import app.ui.QueryRunnable;
import app.ui.StoragePermissionListener;
import app.peaks.DialogDismissClickListener;
import app.peaks.OfflineStorage;
import app.peaks.StorageUtils;

import app.util.AppUtils;

import com.welbetia.ar.R;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The activity is a StorageStateListener: onResume adds it to SDStatusBroadCastReceiver.listeners
 * and onPause removes it, so storage events reach onStorageStateChanged only while it is in the
 * foreground.
 */
public class DownloadActivity extends AppCompatActivity implements SDStatusBroadCastReceiver.StorageStateListener {

    public static final String TAG = DownloadActivity.class.getName();
    /**
     * Static, so it outlives any one instance and is shared by all of them. Positions follow
     * Area.incrementalId while loading, because onProgressUpdate inserts each area at that index.
     */
    public static ArrayList<Area> downloads = new ArrayList<Area>();
    /**
     * Set in onResume to the same map object as DownloadService.areaStatuses, so the puts and
     * removes in applyStatus change the service's map too. It maps areaId to the last status
     * string.
     */
    public Map<String, String> statusMap;
    /**
     * Area ids that have local files. onResume lists them, applyStatus adds and removes ids as
     * downloads finish or are deleted, and the delete path of the pending-changes dialog clears
     * the list.
     */
    public List<String> localAreaIds = new ArrayList<>();

    public Context activity;

    public ViewPager viewPager;
    /**
     * Index of the selected pager page. It is saved and restored across recreation so
     * onCreateOptionsMenu can hide search when the saved page isn't 0.
     */
    public int currentTab;

    public BroadcastReceiver downloadReceiver;
    public MoveAreasReceiver moveReceiver;

    public SearchView searchView;
    public MenuItem searchMenuItem;
    public MenuItem moveMenuItem;
    public TextView storageText;
    /**
     * Query restored from the saved state. While it is non-empty, every onProgressUpdate
     * re-expands the search item and re-applies the query.
     */
    public String searchQuery = null;
    /**
     * Blocks a second error dialog while one is up. Only the dialog's OK button clears it.
     */
    public boolean errorDialogShown = false;
    /**
     * Result of the last LoadDownloadsTask, which is true only when the remote area list was
     * fetched. It decides whether a deleted area leaves the lists and whether refreshDownloadItem
     * hides the empty view.
     */
    public boolean loadSucceeded = false;

    /**
     * Builds the tag FragmentPagerAdapter gives the pages it adds, so findFragmentByTag returns
     * the pager's fragments. A pager id of 7 and position 1 give "android:switcher:7:1".
     */
    public static String fragmentTag(int viewId, int position) {
        return "android:switcher:" + viewId + ":" + position;
    }

    /**
     * Static entry point that MoveAreasReceiver uses to refresh the free-space text on a given
     * activity.
     */
    public static void updateStorageInfo(DownloadActivity dlAct) {
        dlAct.updateStorageText();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search. Only after that does it leave the screen, and super is
        // never called, so Back always opens LandingActivity instead of popping this activity.
        if ((searchMenuItem != null) && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        } else {
            Intent intent = new Intent(this, LandingActivity.class);
            // CLEAR_TOP finishes any activities above an existing LandingActivity in the task, so
            // that instance comes to the front.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Marker type for the action MoveAreasReceiver keeps until a move completes. performMove
     * stores a DownloadRequest in it, and the receiver casts it back to DownloadRequest.
     */
    public interface MoveCompleteCallback {
    }

    /**
     * Handles the download status broadcasts. It maps the broadcast's incrementalId to an entry of
     * downloads, lets applyStatus change that Area, and then either removes the area from both
     * pages or refreshes it.
     */
    public class DownloadStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // The same action also carries the move broadcasts, so intents without both status
            // extras belong to MoveAreasReceiver and are ignored here.
            if (!intent.hasExtra("dataId") || !intent.hasExtra("dataStatus")) {
                return;
            }

            int dataIndex = intent.getIntExtra("dataId", -1);
            String status = intent.getStringExtra("dataStatus");
            // Progress is only meaningful for "activeStatus". The -1 default can't equal 100, so
            // that case stays in its in-progress branch.
            int progress = intent.getIntExtra("dataProgress", -1);

            // Both error statuses build a dialog and still go on to applyStatus below, which
            // clears the area's downloading state.
            if (status.equals("errorDownloadingStatus") || status.equals("errorCancelingStatus")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this, R.style.AppTheme_GreyDialog);
                builder.setView(R.layout.dialog_download_error);
                builder.setCancelable(true);
                final AlertDialog dialog = builder.create();

                int desc = R.string.download_error_text;

                if (status.equals("errorDownloadingStatus")) {
                    desc = R.string.download_error_text;
                }
                if (status.equals("errorCancelingStatus")) {
                    desc = R.string.cancel_area_error;
                }

                // Only the first error sets up dialog texts. Later errors are absorbed until OK
                // resets the flag, so a burst of failures yields a single dialog.
                if (!errorDialogShown) {
                    errorDialogShown = true;
                    AppUtils.setDialogTexts(dialog, R.string.error_title, desc);

                    Button okButton = dialog.findViewById(R.id.error_ok_button);
                    if (okButton != null) {
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorDialogShown = false;
                                dialog.dismiss();
                            }
                        });
                    }
                }
            }

            // "dataId" is the area's incrementalId. Removals shift the list, so the area is looked
            // up by it; a missing "dataId" arrives as -1 and matches no area.
            int position = -1;
            for (int i = 0; i < downloads.size(); i++) {
                if (downloads.get(i).incrementalId == dataIndex) {
                    position = i;
                }
            }
            if (position < 0) {
                return;
            }

            Area updatedArea = downloads.get(position);

            // applyStatus returns true only for "deletedStatus" on a deprecated area or after a
            // failed load. Such an area can't be downloaded again from the list, so it is dropped
            // from downloads and from both pages.
            if (applyStatus(updatedArea, status, progress)) {
                // when true, remove area from download lists
                downloads.remove(position);

                DownloadActivity.this.detachAreaFromFragments(updatedArea);
            } else {
                // refresh adapters
                refreshDownloadItem(updatedArea);
            }
        }

    }

    /**
     * Loads the area list off the main thread. It gets a copy of the local area ids as its single
     * argument and publishes each built Area one at a time. A final empty publish makes the
     * adapters redraw, and onPostExecute records whether the remote list was fetched.
     */
    public class LoadDownloadsTask extends AsyncTask<List<String>, Area, Boolean> {
        public final DownloadActivity activity = DownloadActivity.this;

        @Override
        public void onPreExecute() {
            // Each load rebuilds the list from index 0, so the areas of an earlier load are dropped.
            downloads.clear();
        }

        @Override
        public Boolean doInBackground(List<String>... updatedDownloads) {
            org.json.JSONArray downloadsJSon = null;

            try {
                // A null result means the remote list couldn't be fetched, and the else branch
                // then shows the local areas only.
                downloadsJSon = AppUtils.fetchAreaList(DownloadActivity.this.getBaseContext());

                if (downloadsJSon != null) {
                    // check for missing or corrupted files
                    List<String> missingFiles = AppUtils.getCorruptedAreas(getApplicationContext());
                    // Counts only areas that parsed. With three JSON entries where the second
                    // fails to parse, the ids are 0 and 1, and each equals the list size at
                    // insertion.
                    int nextIncrementalId = 0;
                    for (int i = 0; i < downloadsJSon.length(); i++) {
                        // parseArea returns null for an entry it can't read, and such entries are
                        // skipped without using an id.
                        Area newArea = AppUtils.parseArea((JSONObject) downloadsJSon.get(i), nextIncrementalId);
                        if (newArea != null) {
                            nextIncrementalId++;

                            // Areas that also have local files are marked offline and compared
                            // with their local version.
                            if (updatedDownloads[0].contains(newArea.areaId)) {
                                newArea.setAvailableOffline(true);
                                // The stored local version goes both into count and into
                                // oldVersion for the outdated check below.
                                int oldVersion = newArea.count = AppUtils.getLocalAreaVersion(newArea.areaId, DownloadActivity.this.getBaseContext());

                                // the local area info file may flag the area as deprecated
                                String areaId = newArea.areaId;
                                Context baseContext = DownloadActivity.this.getBaseContext();
                                boolean deprecated;
                                try {
                                    File infoFile = OfflineStorage.getAreaFile(baseContext, areaId);
                                    FileInputStream stream = new FileInputStream(infoFile);
                                    String content = IOUtils.toString(stream, "UTF-8");
                                    stream.close();
                                    // The JSON is parsed only when the text contains "deprecated"
                                    // at all. A missing key, an unreadable file or invalid JSON
                                    // all count as not deprecated.
                                    if (content.contains("deprecated")) {
                                        deprecated = new JSONObject(content).getBoolean("deprecated");
                                    } else {
                                        deprecated = false;
                                    }
                                } catch (IOException | JSONException e) {
                                    e.printStackTrace();
                                    deprecated = false;
                                }

                                if (deprecated) {
                                    newArea.markDeprecated();
                                } else {
                                    // A published version newer than the local one marks the area
                                    // outdated. For example, remote 5 against local 4 gives
                                    // OUTDATED, or CORRUPTED_OUTDATED when the area already
                                    // reports itself corrupted.
                                    if (newArea.version > oldVersion) {
                                        if (newArea.isCorrupted()) {
                                            newArea.status = Area.OfflineStatus.CORRUPTED_OUTDATED;
                                        } else {
                                            newArea.status = Area.OfflineStatus.OUTDATED;
                                        }
                                    }
                                }
                            }

                            // Runs for every parsed area, whether or not it is offline. The
                            // outdated check above runs first.
                            if (missingFiles.contains(newArea.areaId)) {
                                newArea.markCorrupted();
                            }

                            // A status held by DownloadService overrides the state read from disk.
                            // A progress of -1 keeps an "activeStatus" area in the in-progress
                            // branch, because only 100 means finished. It is applied on the main
                            // thread, ahead of the area's publishing, since the status broadcasts
                            // change the same map and ids there.
                            final Area statusArea = newArea;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (DownloadActivity.this.statusMap != null && DownloadActivity.this.statusMap.containsKey(statusArea.areaId)) {
                                        String status = DownloadActivity.this.statusMap.get(statusArea.areaId);
                                        applyStatus(statusArea, status, -1);
                                    }
                                }
                            });

                            publishProgress(newArea);
                        }
                    }

                    // Local ids absent from the remote list get ids that continue after the
                    // published areas and are always flagged deprecated.
                    for (String areaId : updatedDownloads[0]) {
                        // look for local downloads that aren't available in the published json
                        if (!downloadsJSon.toString().contains(areaId)) {
                            Area olderArea = AppUtils.readLocalArea(areaId, nextIncrementalId, DownloadActivity.this.getBaseContext());

                            if (olderArea != null) {
                                olderArea.setAvailableOffline(true);

                                if (missingFiles.contains(areaId)) {
                                    olderArea.markCorrupted();
                                }

                                olderArea.markDeprecated();

                                publishProgress(olderArea);
                                nextIncrementalId++;
                            }
                        }
                    }

                    // The empty publish signals the end of the list. onProgressUpdate then
                    // notifies both page adapters once.
                    publishProgress();
                } else {
                    // Offline fallback: only local areas are shown, numbered from 0. None is
                    // compared for versions, since there is no remote data.
                    List<String> patchFiles = AppUtils.getCorruptedAreas(getApplicationContext());
                    int id = 0;
                    for (String areaId : updatedDownloads[0]) {
                        Area area = AppUtils.readLocalArea(areaId, id, DownloadActivity.this.getBaseContext());

                        if (area != null) {
                            if (patchFiles.contains(areaId)) {
                                area.markCorrupted();
                            }

                            area.setAvailableOffline(true);
                            publishProgress(area);
                            id++;
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Success means only that the remote list was fetched. An exception thrown after that
            // point is printed and still yields true.
            return downloadsJSon != null;
        }

        @Override
        public void onPostExecute(Boolean success) {
            // Stored before the fragments are bound, so later refreshDownloadItem and applyStatus
            // calls see the final result.
            loadSucceeded = success;
            // Set the properties of views after load
            DownloadActivity.this.bindFragmentsOnLoad(success);
        }

        @Override
        public void onProgressUpdate(Area... items) {
            if (items.length > 0) {
                // add(index, area) needs index <= size. The ids rise by one from 0 after
                // onPreExecute cleared the list, so each area is appended at its own id.
                Area area = items[0];
                // Store area at its incremental id
                downloads.add(area.incrementalId, area);

                DownloadActivity.this.refreshDownloadItem(area);
            } else {
                // Notify the refresh in the adapters
                for (int index = 0; index < 2; index++) {
                    // Both pages are looked up by tag. A page not created yet returns null and is
                    // skipped.
                    DownloadFragment fragment = (DownloadFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag(viewPager.getId(), index));
                    if (fragment != null) {
                        RecyclerView.Adapter adapter = fragment.adapter;
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            // Restores a query saved across recreation, each time new items arrive. The delay lets
            // the expanded SearchView lay out before QueryRunnable applies the text.
            if ((searchQuery != null) && !searchQuery.isEmpty()) {
                if ((searchMenuItem != null) && (searchView != null)) {
                    searchMenuItem.expandActionView();

                    // expand the view with the query
                    searchView.postDelayed(new QueryRunnable(this), 100);
                }
            }
        }

    }

    /**
     * Builds the two pager pages. Each gets the activity intent's extras plus its own position,
     * which the fragment and bindFragmentsOnLoad read back.
     */
    public class DownloadPagerAdapter extends FragmentPagerAdapter {

        public DownloadPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new DownloadFragment();
            // Extras may be absent, in which case an empty Bundle carries just the position.
            Bundle args = DownloadActivity.this.getIntent().getExtras();
            if (args == null) {
                args = new Bundle();
            }

            args.putInt("FragmentPosition", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Two pages, matching the loops over indexes 0 and 1 that look up fragments elsewhere
            // in the activity.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0 : return DownloadActivity.this.getString(R.string.tab_all_areas);
                case 1 : return DownloadActivity.this.getString(R.string.tab_offline_areas);
                case 2 : return DownloadActivity.this.getString(R.string.tab_updates);
                default: return null;
            }
        }
    }

    @Override
    public void onStorageStateChanged(final String state) {
        // Update the menu listener in case the storage has changed
        final OfflineStorage.StorageOption storageOption = OfflineStorage.getStorageOption(this.getApplicationContext());

        // Cases ONLY_INTERNAL and INTERNAL_OPTION_TO_MOVE_APP are the only cases that don't require moving
        // events. Hide the button when only internal is available
        boolean canMove = !(
                OfflineStorage.StorageOption.ONLY_INTERNAL.equals(storageOption) ||
                        OfflineStorage.StorageOption.INTERNAL_OPTION_TO_MOVE_APP.equals(storageOption)
        );

        // When moving is possible, the click listener is re-attached with the newly read option,
        // replacing the one bound in onCreateOptionsMenu.
        if (canMove) {
            if (moveMenuItem != null) {
                moveMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        handleMoveMenuAction(DownloadActivity.this, DownloadActivity.this.moveMenuItem, storageOption);
                        return false;
                    }
                });
            }
        } else {
            if (moveMenuItem != null) {
                moveMenuItem.setVisible(false);
            }
        }

        // Use external.
        if (!StorageUtils.isUsingInternalDirectory(this.getApplicationContext())) {
            // Storage state changed.
            if (state.equals(Intent.ACTION_MEDIA_MOUNTED)
                    || state.equals(Intent.ACTION_MEDIA_REMOVED)
                    || state.equals(Intent.ACTION_MEDIA_EJECT)
                    || state.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
                    || state.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                // Only mount, unmount, removal and eject events on external storage refresh the
                // free space and recheck each area's files. Other states and internal storage
                // leave the list alone.
                updateStorageText();

                // Areas whose files went missing on the removed medium are marked corrupted. Every
                // area is then redrawn on both pages.
                List<String> missingFiles = AppUtils.getCorruptedAreas(this.getApplicationContext());

                // check the files consistency
                for (Area area : downloads) {
                    if (missingFiles.contains(area.areaId)) {
                        area.markCorrupted();
                    }

                    refreshDownloadItem(area);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the search query and tab, builds the pager and tabs, handles the launching
        // action and asks for notification permission on API 33+.
        super.onCreate(savedInstanceState);

        this.activity = this;

        setContentView(R.layout.activity_download);

        // Both keys are optional, and without saved state the query stays null and the tab stays
        // 0.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("SEARCH_QUERY")) {
                this.searchQuery = savedInstanceState.getString("SEARCH_QUERY");
            }

            if (savedInstanceState.containsKey("currentFragment")) {
                this.currentTab = savedInstanceState.getInt("currentFragment");
            }
        }

        Toolbar toolbar = findViewById(R.id.download_toolbar);
        setSupportActionBar(toolbar);

        if (DownloadActivity.this.getSupportActionBar() != null) {
            DownloadActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final DownloadPagerAdapter pagerAdapter = new DownloadPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.download_pager);
        // A limit of 2 keeps both pages of the two-page pager alive, so the tag lookups during
        // loading and status updates can reach the page that isn't shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each page change closes the search, since it filters both pages and would
                // otherwise stay applied to a page the user can't see.
                currentTab = position;

                if (searchMenuItem != null) {
                    searchMenuItem.collapseActionView();
                }

                // Search is shown only on page 0.
                if (position == 0) {
                    // enable search
                    if (searchMenuItem != null) {
                        searchMenuItem.setVisible(true);
                    }

                } else if (position == 1) {
                    // disable search
                    if (searchMenuItem != null) {
                        searchMenuItem.setVisible(false);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TabLayout tabLayout = findViewById(R.id.download_tabs);

        tabLayout.setupWithViewPager(viewPager);

        if (this.getIntent() != null) {
            // The "serviceInfo" action opens straight onto page 1.
            if ("serviceInfo".equals(this.getIntent().getAction())) {
                viewPager.setCurrentItem(1);
            }

            if ("DELETE_AREAS_STORAGE_CHANGED_NOTIFICATION".equals(this.getIntent().getAction())) {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager != null) {
                    // This action is used together with a notification of a fixed id, and it is
                    // cleared on arrival.
                    notificationManager.cancel(3);
                }
            }
        }

        storageText = findViewById(R.id.storage_text);

        // From API 33 on, posting notifications needs a runtime grant. The dialog can't be
        // cancelled, so the user has to go through the button that asks for the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                String title = this.getString(R.string.notification_permission_title);
                builder.setTitle(title);
                String msg = this.getString(R.string.notification_permission_message);
                builder.setMessage(msg);
                builder.setPositiveButton(this.getString(R.string.error_ok),
                        new StoragePermissionListener(this, "android.permission.POST_NOTIFICATIONS"));
                AlertDialog tpDialog = builder.create();
                tpDialog.setOnKeyListener(new DownloadDismissListener(this, tpDialog));
                tpDialog.setOnKeyListener(new BackKeyBlockListener(this));

                tpDialog.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_download, menu);

        // The menu's home item acts like Back, including the step that first closes an open
        // search.
        MenuItem menuHome = menu.findItem(R.id.home);
        if (menuHome != null) {
            menuHome.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    DownloadActivity.this.onBackPressed();
                    return true;
                }
            });
        }

        // The query listener filters both pages on submit. On change it acts only when the text
        // becomes empty, which brings back the full lists.
        searchMenuItem = menu.findItem(R.id.search_areas);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filters every page that exists; a page that is null is skipped.
                for (int i = 0; i < 2; i++) {
                    DownloadFragment fragment = (DownloadFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag(viewPager.getId(), i));

                    if (fragment != null) {
                        fragment.filterAreas(query);
                    }
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // Typing alone doesn't filter. Only clearing the field resets the pages, and a new
                // query needs a submit.
                if (newText != null && newText.length() == 0) {
                    for (int i = 0; i < 2; i++) {
                        DownloadFragment fragment = (DownloadFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag(viewPager.getId(), i));

                        if (fragment != null) {
                            fragment.filterAreas(newText);
                        }
                    }
                }
                return true;
            }

        });

        // hide searchView if it's not the first position
        if (currentTab != 0) {
            // The menu may be built after a restore onto page 1, where onPageSelected hasn't run,
            // so visibility is set from currentTab here.
            searchMenuItem.setVisible(false);
        }

        moveMenuItem = menu.findItem(R.id.move_storage);
        final OfflineStorage.StorageOption storageOption = OfflineStorage.getStorageOption(this.getApplicationContext());

        // Cases ONLY_INTERNAL and INTERNAL_OPTION_TO_MOVE_APP are the only cases that don't require moving
        // events. Hide the button when only internal is available
        if (OfflineStorage.StorageOption.ONLY_INTERNAL.equals(storageOption) ||
                OfflineStorage.StorageOption.INTERNAL_OPTION_TO_MOVE_APP.equals(storageOption)) {

            // Hidden for the two options that allow no move. Any other option opens the move flow
            // through handleMoveMenuAction.
            moveMenuItem.setVisible(false);
        } else {
            moveMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    handleMoveMenuAction(DownloadActivity.this, DownloadActivity.this.moveMenuItem, storageOption);
                    return false;
                }
            });
        }

        return true;
    }

    /**
     * Dispatches on the storage option's position in its enum. Positions 0 and 1 hide the move
     * item, and 2 offers to delete the areas and fall back to internal storage. Positions 3 and 4
     * open the SD card move dialog, preselected by whether internal storage is in use, and 5 and 6
     * open the emulated-storage variant. Any other position does nothing.
     */
    public static void handleMoveMenuAction(DownloadActivity activity, MenuItem moveMenuItem, OfflineStorage.StorageOption storageOption) {
        switch (storageOption.ordinal()) {
            case 0:
            case 1:
                // Can't move.
                moveMenuItem.setVisible(false);
                break;

            case 2:
                activity.showPendingChangesDialog();
                break;

            case 3:
            case 4:
                // The null request means the dialog is for a plain move, with no download waiting
                // on it.
                activity.showMoveStorageDialog(
                        StorageUtils.isUsingInternalDirectory(activity.getApplicationContext()),
                        null,
                        false
                );
                break;

            case 5:
            case 6:
                activity.showMoveStorageDialog(
                        StorageUtils.isUsingExternalEmulatedAsInternal(activity.getApplicationContext()),
                        null,
                        true
                );
                break;

            default:
                break;
        }
    }

    /**
     * Offers a choice between keeping the areas and deleting them. Either way, the delete button
     * switches storage to the internal directory and refreshes the free-space text.
     */
    public void showPendingChangesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this, R.style.AppTheme_GreyDialog);
        builder.setView(R.layout.dialog_message);
        builder.setCancelable(true);
        final AlertDialog moveDialog = builder.create();

        // The message depends on whether any areas are downloaded.
        AppUtils.setDialogTexts(moveDialog, R.string.pending_changes_title,
                (AppUtils.hasDownloadedAreas(this.getApplicationContext()) ?
                        R.string.pending_changes_message : R.string.pending_changes_message_no_areas));

        // The layout's generic buttons are relabelled: "abort" becomes keep, which just closes the
        // dialog, and "wait" becomes delete.
        Button okButton = moveDialog.findViewById(R.id.button_abort);
        if (okButton != null) {
            okButton.setText(R.string.keep_areas);
            okButton.setOnClickListener(new DialogDismissClickListener(moveDialog));
        }

        Button deleteButton = moveDialog.findViewById(R.id.button_wait);
        if (deleteButton != null) {
            deleteButton.setText(R.string.delete_areas);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Local files are deleted only when areas are stored. Storage switches to the
                    // internal directory either way.
                    if (!localAreaIds.isEmpty()) {
                        // Delete all files.
                        AppUtils.deleteAllAreas(DownloadActivity.this.getApplicationContext());

                        for (Area area : downloads) {
                            // Only areas with local files are reset and redrawn. Areas that were
                            // only listed online are left alone.
                            if (localAreaIds.contains(area.areaId)) {
                                area.setAvailableOffline(false);

                                if (area.isAvailableOffline()) {
                                    area.status = Area.OfflineStatus.OFFLINE_OK;
                                } else {
                                    area.status = Area.OfflineStatus.NOT_OFFLINE;
                                }

                                refreshDownloadItem(area);
                            }
                        }

                        localAreaIds.clear();
                    }

                    // Runs even when no areas were stored, so confirming the dialog always moves
                    // the app onto internal storage.
                    StorageUtils.setUsingInternalDirectory(DownloadActivity.this.getApplicationContext(), true);
                    DownloadActivity.this.updateStorageText();
                    moveDialog.dismiss();
                }
            });
        }
    }

    /**
     * Shows the free space for areas, in MB, as a number formatted for the first configured locale
     * followed by the unit string. For example, 12345 in an English locale reads "12,345" plus the
     * unit.
     */
    public final void updateStorageText() {
        long moved_bytes = OfflineStorage.getAreasFreeSpaceMb(this.getApplicationContext());

        // A negative value stands for storage that can't be measured, and shows the unavailable
        // text instead.
        if (moved_bytes >= 0) {
            Locale locale;
            Context ctx = this.getApplicationContext();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = ctx.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = ctx.getResources().getConfiguration().locale;
            }

            // API 24 added the locale list, and older versions fall back to the single
            // configuration locale.
            String formMoved_bytes = NumberFormat.getNumberInstance(locale).format(moved_bytes);
            this.storageText.setText(String.format("%s %s", formMoved_bytes, this.getResources().getString(R.string.free_space_unit)));
        } else {
            this.storageText.setText(R.string.storage_unavailable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Undoes the registrations made in onResume, so broadcasts and storage events stop reaching a
     * paused screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.downloadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.moveReceiver);

        // Stop listening to storage state changes.
        if (SDStatusBroadCastReceiver.instance == null) {
            // An instance is made if none exists before this listener is taken out of the static
            // list.
            SDStatusBroadCastReceiver.instance = new SDStatusBroadCastReceiver();
        }
        SDStatusBroadCastReceiver.listeners.remove(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 0 is the write-storage request made in onResume.
        if (requestCode == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 on, onResume requests no storage permission, so there is nothing to
                // handle here.
                return;
            }

            // if received permissions request and write
            if ((permissions.length > 0) && permissions[0].equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    updateStorageText();
                } else {
                    // The screen needs write access to external storage. Denial, or a result for
                    // any other permission, closes it.
                    this.finish();
                }
            } else {
                this.finish();
            }
        }
    }

    /**
     * Rebuilds all state each time the screen comes to the front. It checks storage permission,
     * takes the service's status map and local ids, starts the list load, registers both receivers
     * and the storage listener, reconciles file changes and clears download notifications.
     */
    @Override
    public void onResume() {
        super.onResume();

        // request for write permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The result of this check isn't used, and the permission request happens in onCreate.
            ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS");
            // No storage permission is asked for from API 33 on, so the free space is shown at once
            updateStorageText();
        } else {
            int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                updateStorageText();
            } else {
                String[] permissionsList = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

                ActivityCompat.requestPermissions(this, permissionsList, 0);
            }
        }

        // Retrieve the current download statuses and the local json files.
        this.statusMap = DownloadService.areaStatuses;
        // statusMap has to be set before the task starts, because the task's main-thread runnable
        // reads it through applyStatus.
        this.localAreaIds = AppUtils.listLocalAreaIds(this.getApplicationContext());

        // The load reads a copy, since status broadcasts change localAreaIds on this thread meanwhile.
        new LoadDownloadsTask().execute(new ArrayList<>(this.localAreaIds));

        String action = "PL_DOWNLOAD_UPDATE_BROADCAST_ACTION";
        IntentFilter intentFilter = new IntentFilter(action);
        this.downloadReceiver = new DownloadStatusReceiver();
        // Both receivers listen on the same action. Each ignores intents without its own extras,
        // so one filter serves both status and move broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.downloadReceiver, intentFilter);

        action = "PL_DOWNLOAD_UPDATE_BROADCAST_ACTION";
        intentFilter = new IntentFilter(action);
        this.moveReceiver = new MoveAreasReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(this.moveReceiver, intentFilter);

        // Listen to storage state changes.
        if (SDStatusBroadCastReceiver.instance == null) {
            SDStatusBroadCastReceiver.instance = new SDStatusBroadCastReceiver();
        }
        // Registers this screen for the onStorageStateChanged callbacks.
        SDStatusBroadCastReceiver.listeners.add(this);

        // List the local json files again.
        List<String> files = AppUtils.listLocalAreaIds(this.getBaseContext());

        // if the local files have changed
        if (!localAreaIds.containsAll(files) || (localAreaIds.size() != files.size())) {

            // The ids listed above at the start of onResume are compared with a fresh listing. The
            // lists differ only if files were added or removed in between.
            List<String> removedFiles = localAreaIds;
            ArrayList<Area> changedAreas = new ArrayList<>();

            // Ids that had files but are no longer on disk are treated as deleted. For example,
            // old [a, b] against new [b, c] deletes a.
            for (String removedFile : removedFiles) {
                // if the file is not found as a local file in the filesystem
                if (!files.contains(removedFile)) {
                    int idx = indexOfDownload(downloads, removedFile);

                    if (idx >= 0) {
                        Area updatedArea = downloads.get(idx);

                        applyStatus(updatedArea, "deletedStatus", 100);
                        changedAreas.add(updatedArea);
                    }
                }
            }

            // Ids found on disk but not in the earlier listing are treated as started. In the
            // example above, that is c.
            for (String addedFile : files) {

                // if the file is new in the filesystem
                if (!removedFiles.contains(addedFile)) {
                    int idx = indexOfDownload(downloads, addedFile);

                    if (idx >= 0) {
                        Area updatedArea = downloads.get(idx);

                        applyStatus(updatedArea, "startedStatus", 100);
                        changedAreas.add(updatedArea);
                    }
                }
            }

            // Redraws happen after both passes, so each changed area is refreshed once with its
            // final status.
            for (Area updatedArea : changedAreas) {
                refreshDownloadItem(updatedArea);
            }
        }

        // cancel all download notifications
        try {
            // Asks DownloadService to clear its download notifications while this screen is
            // visible. A failure to start the service is logged and recorded, and the resume goes
            // on.
            Intent deleteNotificationsIntent = new Intent(this, DownloadService.class);
            deleteNotificationsIntent.setAction("deleteNotification");
            this.startService(deleteNotificationsIntent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Start service DownloadService.ACTION_DELETE_NOTIFICATIONS on resume");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Saves the query, the selected tab and the status map for recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (searchView != null) {
            outState.putString("SEARCH_QUERY", searchView.getQuery().toString());
        }
        outState.putInt("currentFragment", currentTab);
        // The map is stored through a Serializable cast, so the map DownloadService keeps must be
        // serializable at runtime.
        outState.putSerializable("STATUS_MAP", (Serializable)statusMap);
    }

    /**
     * Applies a download status to an area and updates the status map.
     *
     * @param area
     * @param status
     * @param progress
     * @return true if the area has to be removed from the download lists
     */
    public final boolean applyStatus(Area area, String status, int progress) {
        // Changes the Area fields, statusMap and localAreaIds to match one status, keeping the
        // three in step. Only "deletedStatus" can return true. An unknown status changes nothing
        // and returns false.
        boolean removeFromList = false;
        String areaId = area.areaId;

        // handles all cases available in the broadcast defined in DownloadService.
        switch (status) {
            // Started and aborting areas show as downloading with indeterminate progress (-1), and
            // the status is kept for reloads.
            case "startedStatus":
                area.downloading = true;
                area.downloadProgress = -1;
                statusMap.put(areaId, status);
                break;

            case "abortingStatus":
                area.downloading = true;
                area.downloadProgress = -1;
                statusMap.put(areaId, status);
                break;

            case "activeStatus":
                // Only progress 100 means finished. For example, 40 sets downloading with progress
                // 40, records the status and clears the offline flag, while 100 records the local
                // id, marks the area offline, stores its local version in count and drops the
                // status entry.
                if (progress == 100) {
                    localAreaIds.add(areaId);
                    area.downloading = false;
                    area.downloadProgress = 0;
                    area.setAvailableOffline(true);
                    AppUtils.getLocalAreaVersion(area.areaId, getBaseContext());
                    updateStorageText();
                    area.count = AppUtils.getLocalAreaVersion(areaId, getBaseContext());

                    if (statusMap.containsKey(areaId)) {
                        statusMap.remove(areaId);
                    }
                } else {
                    area.downloading = true;
                    area.downloadProgress = progress;
                    area.setAvailableOffline(false);
                    statusMap.put(areaId, status);
                }

                break;

            case "deletedStatus":
                if (statusMap.containsKey(areaId)) {
                    statusMap.remove(areaId);
                }
                if (localAreaIds.contains(areaId)) {
                    localAreaIds.remove(areaId);
                }

                // A deprecated area is no longer offered for download, and after a failed load the
                // list holds local areas only. In both cases a deleted area has nothing left to
                // show.
                removeFromList = area.isDeprecated() || !loadSucceeded;

                area.setAvailableOffline(false);
                area.downloadProgress = 0;
                area.downloading = false;

                // Deletion frees space, so the free-space text is refreshed.
                updateStorageText();
                break;

            case "errorCancelingStatus":
                // The cancel error, the cancellation and the download error all clear the download
                // state and status entry. None of them removes the area.
                removeFromList = false;
                area.downloadProgress = 0;
                area.downloading = false;

                if (statusMap.containsKey(areaId)) {
                    statusMap.remove(areaId);
                }
                break;

            case "operationCanceled":
                removeFromList = false;
                area.downloadProgress = 0;
                area.downloading = false;

                if (statusMap.containsKey(areaId)) {
                    statusMap.remove(areaId);
                }
                break;

            case "errorDownloadingStatus":
                removeFromList = false;
                area.downloading = false;
                area.downloadProgress = 0;

                if (statusMap.containsKey(areaId)) {
                    statusMap.remove(areaId);
                }
                break;

            default:
                break;
        }

        return removeFromList;
    }

    /**
     * Linear search by areaId returning the first match, or -1 when there is no match or the list
     * is empty.
     */
    public final int indexOfDownload(List<Area> data, String id) {
        int result = -1;

        for (int index = 0; index < data.size(); index++) {
            Area current = data.get(index);

            if (current.areaId.equals(id)) {
                result = index;
                break;
            }
        }

        return result;
    }

    /**
     * Reset the regarding fragments clearing the required information
     *
     * @param area
     */
    private void detachAreaFromFragments(Area area) {
        for (int i = 0; i < 2; i++) {
            DownloadFragment fragment = (DownloadFragment)getSupportFragmentManager().findFragmentByTag(fragmentTag(viewPager.getId(), i));
            if (fragment != null) {
                // The area is found by id in each page's SortedList, not by object, so a rebuilt
                // Area with the same id still matches.
                int currentIndex = fragment.indexOfArea(fragment.areas, area.areaId);
                // A page that does not list the area, such as the offline page, has nothing to remove.
                if (currentIndex < 0) continue;
                SortedList<Area> areasList = fragment.areas;
                areasList.get(currentIndex);
                areasList.removeItemAt(currentIndex);

                // Removing an item can leave the visible list unfiltered, so an active, non-empty
                // query is applied again.
                if ((searchView != null) && !searchView.isIconified()) {
                    String querySearched = searchView.getQuery().toString();

                    if (!querySearched.isEmpty()) {
                        fragment.filterAreas(searchView.getQuery().toString());
                    }
                }
            }
        }
    }

    /**
     * Refresh the fragments inserting the updated area in the list
     *
     * @param area
     */
    public final void refreshDownloadItem(Area area) {
        // Keeps each page consistent with the area's state. Page 0 lists every area, and page 1
        // lists only areas that are offline or downloading. For example, a deleted area that is
        // neither is updated on page 0 and removed from page 1. An area that just began
        // downloading is added to page 1 if it wasn't there.
        for (int index = 0; index < 2; index++) {
            DownloadFragment fragment = (DownloadFragment)getSupportFragmentManager().findFragmentByTag(fragmentTag(viewPager.getId(), index));
            if (fragment != null) {
                // Read once per page, so every page in the pass uses the same load result.
                boolean loaded = loadSucceeded;
                int currentIndex = fragment.indexOfArea(fragment.areas, area.areaId);

                if (currentIndex >= 0) {
                    // The area still belongs on this page, so it is replaced in place.
                    if ((fragment.position == 0) ||
                            ((fragment.position == 1) && (area.isAvailableOffline() || area.downloading))) {
                        // replace the item at currentIndex keeping the list sorted; the same
                        // instance passed back always counts as changed
                        SortedList<Area> areasList = fragment.areas;
                        areasList.updateItemAt(currentIndex, area);
                    } else {
                        // The area no longer qualifies for page 1 and is taken out.
                        SortedList<Area> areasList = fragment.areas;
                        areasList.get(currentIndex);
                        areasList.removeItemAt(currentIndex);
                    }
                } else if ((fragment.position == 0) || ((fragment.position == 1) && (area.isAvailableOffline() || area.downloading))) {
                    // SortedList.add places the new area according to the fragment's sort order.
                    fragment.areas.add(area);
                }

                // Any item after a successful load means the list isn't empty, so the empty view
                // and retry button are hidden.
                if (loaded) {
                    fragment.emptyView.setVisibility(View.GONE);
                    fragment.actionButton.setVisibility(View.GONE);
                }

                // The active, non-empty query is applied again so the inserted or updated item
                // obeys the filter.
                if ((searchView != null) && !searchView.isIconified()) {
                    String querySearched = searchView.getQuery().toString();
                    if (!querySearched.isEmpty()) {
                        fragment.filterAreas(searchView.getQuery().toString());
                    }
                }
            }
        }
    }

    /**
     * Runs once the load finishes. It hides page 0's fab and footer, and shows page 0's empty view
     * and retry button only when the remote list couldn't be fetched. Otherwise both are hidden on
     * each page.
     */
    private void bindFragmentsOnLoad(boolean status) {
        for (int index = 0; index < 2; index++) {
            DownloadFragment fragment = (DownloadFragment)getSupportFragmentManager().findFragmentByTag(fragmentTag(viewPager.getId(), index));
            if (fragment != null) {
                // FragmentPosition is always set by DownloadPagerAdapter.getItem, so the arguments
                // exist here.
                if (fragment.getArguments().getInt("FragmentPosition") == 0) {
                    if (fragment.fab != null) {
                        fragment.fab.setVisibility(View.GONE);
                    }
                    if (fragment.footerText != null) {
                        fragment.footerText.setVisibility(View.GONE);
                    }
                }

                if (!status && (fragment.getArguments().getInt("FragmentPosition") == 0)) {
                    if (fragment.actionButton != null) {
                        fragment.actionButton.setVisibility(View.VISIBLE);
                        // ListLoadClickListener lets the user retry the failed load from page 0.
                        fragment.actionButton.setOnClickListener(new ListLoadClickListener(fragment));
                    }
                    if (fragment.emptyView != null) {
                        fragment.emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (fragment.emptyView != null) {
                        fragment.emptyView.setVisibility(View.GONE);
                    }
                    if (fragment.actionButton != null) {
                        fragment.actionButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * A move is possible only while no download and no move is running, and a target exists. For
     * the emulated variant the target is any external files directory. Otherwise it is a detected
     * external SD card.
     */
    public final boolean canMoveTo(boolean externalEmulatedAsInternal) {
        if (externalEmulatedAsInternal) {
            if (!DownloadService.isDownloading() && !MoveAreasService.running) {
                // ContextCompat.getExternalFilesDirs may return an empty array, and that counts as
                // no target.
                File[] dirs = ContextCompat.getExternalFilesDirs(getApplicationContext(), null);
                if (dirs != null && dirs.length > 0) {
                    return true;
                }
            }
            return false;
        }

        return (
            (!DownloadService.isDownloading() && !MoveAreasService.running) &&
            StorageUtils.hasExternalSdCard(getApplicationContext())
        );
    }

    /**
     * Shows the storage choice with the current location preselected. When a move is possible, the
     * confirm button leads to performMove. Otherwise all controls are disabled and a warning
     * explains why. A non-null pendingDownloadRequest turns the dialog into a move-then-download
     * step.
     */
    public void showMoveStorageDialog(
            final boolean moveToInternal,
            final Intent pendingDownloadRequest,
            final boolean externalEmulatedAsInternal) {

        AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this, R.style.AppTheme_GreyDialog);
        builder.setView(R.layout.dialog_move_storage);
        builder.setCancelable(true);

        final AlertDialog moveDialog = builder.create();
        // The dialog is shown before its views are looked up, because AlertDialog creates its
        // content views only when shown and findViewById would return null otherwise.
        AppUtils.showDialog(moveDialog);

        final RadioButton radiobuttonInternal = moveDialog.findViewById(R.id.radio_internal);
        if (radiobuttonInternal != null) {
            // Exactly one radio is checked: internal when moveToInternal is true, and external
            // otherwise.
            radiobuttonInternal.setChecked(moveToInternal);
        }

        final RadioButton radiobuttonExternal = moveDialog.findViewById(R.id.radio_external);
        if (radiobuttonExternal != null) {
            radiobuttonExternal.setChecked(!moveToInternal);
        }

        Button confirmMoveButton = moveDialog.findViewById(R.id.confirm_move_button);
        Button cancelMoveButton = moveDialog.findViewById(R.id.cancel_move_button);

        if (cancelMoveButton != null) {
            // With a download waiting, cancel also drops that download, and its label says so.
            if (pendingDownloadRequest != null) {
                cancelMoveButton.setText(R.string.cancel_pending_download);
            }
            cancelMoveButton.setOnClickListener(new DialogDismissClickListener(moveDialog));
        }

        // The pending-changes text is shown only when the dialog was opened for a download. Its
        // wording depends on whether any areas are stored locally.
        if (pendingDownloadRequest != null) {
            TextView btnPendChanges = moveDialog.findViewById(R.id.pending_changes_text);
            if (btnPendChanges != null) {
                if (localAreaIds.isEmpty()) {
                    btnPendChanges.setText(R.string.pending_note_no_areas);
                } else {
                    btnPendChanges.setText(R.string.pending_note_with_areas);
                }
            }
        }

        TextView warningText = moveDialog.findViewById(R.id.move_warning_text);

        // The move check happens when the dialog opens. performMove checks again on confirm,
        // because a download or move may start in between.
        if (canMoveTo(externalEmulatedAsInternal)) {
            if (confirmMoveButton != null) {
                if (pendingDownloadRequest != null) {
                    confirmMoveButton.setText(R.string.move_and_download);
                }

                confirmMoveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both branches differ only in the flag passed on, which picks the
                        // emulated or the SD card variant of the move.
                        if (externalEmulatedAsInternal) {
                            performMove(
                                    DownloadActivity.this,
                                    moveDialog,
                                    moveToInternal,
                                    radiobuttonInternal,
                                    pendingDownloadRequest,
                                    true
                            );
                        } else {
                            performMove(
                                    DownloadActivity.this,
                                    moveDialog,
                                    moveToInternal,
                                    radiobuttonInternal,
                                    pendingDownloadRequest,
                                    false
                            );
                        }
                    }
                });
            }

            if (warningText != null) {
                warningText.setVisibility(View.GONE);
            }

        } else {
            if (warningText != null) {
                // The warning tells two cases apart: several external directories without a
                // detected SD card, and no external storage at all.
                boolean multiSD = StorageUtils.hasMultipleExternalFilesDirs(getBaseContext()) &&
                        !StorageUtils.hasExternalSdCard(getApplicationContext());

                if (multiSD) {
                    warningText.setText(R.string.cannot_move_no_sd_card);
                } else {
                    warningText.setText(R.string.cannot_move_no_sd);
                }
            }
            // Everything is disabled, so the dialog can only be cancelled.
            if (radiobuttonInternal != null) {
                radiobuttonInternal.setEnabled(false);
            }
            if (radiobuttonExternal != null) {
                radiobuttonExternal.setEnabled(false);
            }
            if (confirmMoveButton != null) {
                confirmMoveButton.setEnabled(false);
                confirmMoveButton.setTextColor(ContextCompat.getColor(WelbeTia.appContext, R.color.disabled_button_text));
            }
        }
    }

    /**
     * Carries out the user's choice from the move dialog. With no change it just starts any
     * waiting download. With a change it rechecks whether a move is possible and that the data
     * fits. Then it either starts MoveAreasService for existing areas or, with none downloaded,
     * switches the storage preference at once.
     */
    public static void performMove(
            final DownloadActivity activity,
            AlertDialog dialog,
            boolean moveToInternal,
            RadioButton radiobuttonInternal,
            Intent pendingDownloadRequest,
            boolean externalEmulatedAsInternal
    ) {

        // The dialog closes before any checks, so each outcome below is reported by a toast.
        dialog.dismiss();
        // moveToInternal is the preselected state, so XOR with the checked radio is true only when
        // the user switched sides. For example, true preselected with external now checked gives
        // false ^ true = true.
        boolean change = radiobuttonInternal.isChecked() ^ moveToInternal;

        if (change) {
            if (activity.canMoveTo(externalEmulatedAsInternal)) {
                Context ctx2 = activity.getApplicationContext();

                boolean hasSpace;
                try {
                    long freeSpaceMB;
                    // Free space is measured at the target location. For the emulated variant that
                    // is the app directory from OfflineStorage. Otherwise it is the SD card when
                    // moving off internal storage, and the preferred directory in the other
                    // direction.
                    if (externalEmulatedAsInternal) {
                        freeSpaceMB = StorageUtils.getFreeSpaceMb(OfflineStorage.getDemDirForApp(ctx2));
                    } else {
                        if (StorageUtils.isUsingInternalDirectory(ctx2)) {
                            freeSpaceMB = StorageUtils.getFreeSpaceMb(StorageUtils.getExternalSdCardDir(ctx2));
                        } else {
                            freeSpaceMB = StorageUtils.getFreeSpaceMb(StorageUtils.getPreferredStorageDir(ctx2));
                        }
                    }
                    // Integer division truncates to whole MB. For example, 2,500,000 bytes gives
                    // 2, and it must be strictly less than the free MB. Any exception while
                    // measuring counts as not enough space.
                    double needToMoveMB = (double) (FileUtils.sizeOfDirectory(OfflineStorage.getPreferredDemDir(ctx2)) / 1000000L);
                    hasSpace = needToMoveMB < freeSpaceMB;
                } catch (Exception e) {
                    hasSpace = false;
                }

                if (hasSpace) {
                    // The checked radio is the new target: true means internal.
                    final boolean value = radiobuttonInternal.isChecked();

                    // When AppUtils.hasDownloadedAreas is true, the files are moved by MoveAreasService. Otherwise only
                    // the storage preference is switched and any pending download starts at once.
                    if (AppUtils.hasDownloadedAreas(activity.getApplicationContext())) {
                        // The service receives both flags, which give the variant and the
                        // direction, and it reports progress back through MoveAreasReceiver.
                        Intent moveDataIntent = new Intent(activity, MoveAreasService.class);

                        moveDataIntent.putExtra(
                                "PLens_MOVE_FROM_EXTERNAL_EMULATED",
                                externalEmulatedAsInternal
                        );

                        moveDataIntent.putExtra(
                                "PLens_MOVE_TO_INTERNAL",
                                value
                        );

                        if (pendingDownloadRequest != null) {
                            // The waiting download is parked on the receiver and started only when
                            // the move-complete event arrives.
                            activity.moveReceiver.pendingMove = new DownloadRequest(activity, pendingDownloadRequest);
                        }

                        activity.startService(moveDataIntent);
                        Toast.makeText(
                                activity.getApplicationContext(),
                                R.string.move_started,
                                Toast.LENGTH_SHORT
                        ).show();

                    } else {
                        // With nothing to move, only the preference for the chosen variant is
                        // switched, so new downloads go to the new location.
                        if (externalEmulatedAsInternal) {
                            StorageUtils.setUsingExternalEmulatedAsInternal(
                                    activity.getApplicationContext(),
                                    value
                            );
                        } else {
                            StorageUtils.setUsingInternalDirectory(
                                    activity.getApplicationContext(),
                                    value
                            );
                        }

                        activity.updateStorageText();

                        // The waiting download can start at once, since no files have to move
                        // first.
                        if (pendingDownloadRequest != null) {
                            DownloadFragment.startDownloadService(
                                    pendingDownloadRequest,
                                    activity,
                                    true,
                                    true
                            );
                        }

                        Toast.makeText(
                                activity.getApplicationContext(),
                                R.string.storage_changed,
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                } else {
                    Toast.makeText(
                            activity.getApplicationContext(),
                            R.string.move_no_space,
                            Toast.LENGTH_SHORT
                    ).show();
                }
            } else {
                // canMoveTo failed, and the toast reports why: either no target exists, or a
                // download or move is still running.
                if (!DownloadService.isDownloading() && !MoveAreasService.running) {
                    Toast.makeText(
                            activity.getApplicationContext(),
                            R.string.move_no_target,
                            Toast.LENGTH_SHORT
                    ).show();
                } else {
                    Toast.makeText(
                            activity.getApplicationContext(),
                            R.string.move_busy,
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        } else {
            // The user kept the current location, so a waiting download goes ahead without a move.
            if (pendingDownloadRequest != null) {
                DownloadFragment.startDownloadService(
                        pendingDownloadRequest,
                        activity,
                        true,
                        true
                );
            }
        }
    }

    /**
     * Turns MoveAreasService events into storage text updates. On completion it starts the
     * download left by performMove.
     */
    public class MoveAreasReceiver extends BroadcastReceiver {
        /**
         * Set by performMove when a download waits on the move. It is cleared once that download
         * starts, so it starts only once.
         */
        public MoveCompleteCallback pendingMove = null;

        @Override
        public void onReceive(Context context, final Intent intent) {
            // Status broadcasts share this action, and intents without a move event are ignored.
            if (!intent.hasExtra("MOVEMENT_OF_AREAS_BROADCAST_TYPE")) {
                return;
            }

            MoveAreasService.MovementEvent event = (MoveAreasService.MovementEvent) intent.getSerializableExtra("MOVEMENT_OF_AREAS_BROADCAST_TYPE");

            // The switch is on the event's position in MovementEvent. Position 0 shows the moving
            // text, 1 starts any waiting download and refreshes the free space, 2 refreshes the
            // free space, and 3 shows how many areas have moved. Any other position does nothing.
            switch (event.ordinal()) {

                case 0:
                    storageText.setText(R.string.moving_areas);
                    break;

                case 1:
                    if (pendingMove != null) {
                        // resume the download that was waiting for the move
                        DownloadRequest request = (DownloadRequest) pendingMove;
                        // The request stored by performMove holds both the original intent and the
                        // activity, so the download starts as it would have without the move.
                        DownloadFragment.startDownloadService(request.intent, request.activity, true, true);
                        pendingMove = null;
                    }

                    DownloadActivity.updateStorageInfo(DownloadActivity.this);
                    DownloadActivity.updateStorageInfo(DownloadActivity.this);
                    break;

                case 2:
                    DownloadActivity.updateStorageInfo(DownloadActivity.this);
                    break;

                case 3:
                    // The count defaults to 0 when the broadcast carries no progress extra.
                    int movedAreas = intent.getIntExtra("MOVEMENT_OF_AREAS_PROGRESS", 0);
                    storageText.setText((DownloadActivity.this.getString(R.string.moving_areas_progress, movedAreas)));
                    break;

                default:
                    break;
            }
        }
    }
}
