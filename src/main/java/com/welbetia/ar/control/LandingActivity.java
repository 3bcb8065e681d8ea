/*
 * Runs the home screen. On every resume it does four things: it reloads the detection settings
 * from preferences into static fields, scans the stored map archives for peak data that does not
 * parse and deletes those archives when it finds it, warns about missing map data, and clears
 * stray tiles once per process. Buttons start other screens. The simulator path runs through a
 * directory chooser, onActivityResult and launchNextSequence, which replays queued sequence
 * folders one SimulatorActivity run at a time. The drawer listener is shared static state:
 * onCreate, onResume and onConfigButtonClick each point it at this activity and at a current menu
 * item.
 */
package com.welbetia.ar.control;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.R;
import com.welbetia.ar.imageGallery.activities.ImageGalleryActivity;

import app.ui.ProgressTextListener;
import app.ui.ProgressLabelListener;
import app.ui.DialogCancelListener;
import app.ui.SettingsDialogListener;
import app.ui.ConfirmClickListener;
import app.ui.DismissClickListener;
import app.ui.PermissionRequestListener;
import app.ui.ToggleLabelListener;
import app.ui.CheckedTextListener;
import app.ui.FakeLocationToggleListener;
import app.ui.SeekBarLabelListener;
import app.ui.OpenSettingsClickListener;

import app.peaks.PeakLabelTask;
import app.peaks.Preferences;
import app.peaks.StorageUtils;
import app.peaks.OfflineStorage;
import app.peaks.DialogDismissClickListener;
import app.peaks.PreviewSize;

import app.capture.CaptureSession;
import app.capture.Location2;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import org.json.JSONException;
import org.json.JSONObject;
import app.util.AppUtils;

/**
 * The application homepage.
 */
public class LandingActivity extends AppCompatActivity {
    /**
     * Request codes tell the result callbacks which flow a result belongs to. DIR_CHOOSER and
     * SIMULATOR are matched in onActivityResult, and ALLOW_SIMULATOR in
     * onRequestPermissionsResult, so the codes must stay distinct within each callback.
     */
    private static final int DIR_CHOOSER_REQUEST_CODE = 0;
    private static final int SIMULATOR_REQUEST_CODE = 1;
    private static final int ALLOW_SIMULATOR_REQUEST = 3;

    // To display the current version
    public TextView versionText;

    // Side menu items
    public Menu navMenu;

    // Drawer layout to enable swipe to open menu, buttons to open menu
    public DrawerLayout drawerLayout;

    // Badge showing that debug mode was activated
    public ImageView debugBadge;

    // Shared preferences
    public SharedPreferences prefs;

    /**
     * Whether the missing data dialog was already shown.
     */
    public static boolean missingDataDialogShown = false;

    /**
     * Whether the maps directory check was already performed.
     */
    public static boolean mapsCheckDone = false;

    /**
     * Wrapping the base context with ViewPump lets its interceptors act on every view this
     * activity inflates. It has to happen here, before onCreate inflates the layout.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Landscape or portrait depending on the device
        if (AppUtils.isTablet(LandingActivity.this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // The overlay size is taken from the default display before the layout is set, and it is
        // kept in a static field shared with the rest of the app.
        WelbeTia.overlayView = PreviewSize.fromDisplay(AppUtils.getDefaultDisplay(LandingActivity.this));

        // Load the layout with the landing UI
        setContentView(R.layout.activity_hamburger);

        // Get side menu items
        drawerLayout = findViewById(R.id.drawer_layout);

        // Cause the drawer listener to be notified of open and closed events.
        drawerLayout.addDrawerListener(WelbeTia.drawerListener);

        // To display current version
        versionText = findViewById(R.id.versionInfoText);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // One shared listener receives both the drawer's open and close events and its menu
        // selections.
        navigationView.setNavigationItemSelectedListener(WelbeTia.drawerListener);
        navMenu = navigationView.getMenu();

        // A weak reference lets the static listener reach this activity without keeping it alive
        // after it is destroyed. onResume sets the reference again, so it always points at the
        // resumed instance.
        WelbeTia.drawerListener.activityRef = new WeakReference<>(this);
        WelbeTia.drawerListener.currentItemId = R.id.nav_simulator;
        WelbeTia.drawerListener.selectedItemId = R.id.nav_simulator;

        // Debug badge is hidden by default and enabled if debug mode is activated in settings
        debugBadge = findViewById(R.id.debug_badge_image_view);
        // onCreate hides the badge with GONE. onResume then switches it between VISIBLE and
        // INVISIBLE, so after the first resume the badge always keeps its layout space.
        debugBadge.setVisibility(View.GONE);

        // The drawer starts locked so it can't be swiped open, and onResume unlocks it only when
        // debug options are on. openDrawer still opens it from code while it is locked.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Opens the navigation drawer.
     * @param view the button clicked to reach this point
     */
    public void onHamburgerButtonClicked(View view) {
        // Opening from code ignores LOCK_MODE_LOCKED_CLOSED, so this button opens the drawer even
        // when swiping is disabled.
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Reloads the configuration parameters and checks the stored maps.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The debug badge and the drawer are available only with debug options enabled
        Context context = getBaseContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE);
        // The debugOptions key lives in preference_file_key. The config dialog's options switch
        // also starts from this key.
        if(sharedPreferences.getBoolean("debugOptions", false)) {
            debugBadge.setVisibility(View.VISIBLE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            debugBadge.setVisibility(View.INVISIBLE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // Load shared preferences
        prefs = getSharedPreferences("WelbeTiaConfig", Context.MODE_PRIVATE);
        // These values come from "WelbeTiaConfig", a different preferences file from the
        // "preference_file_key" one read above. Each default is the current static value, so a
        // missing key leaves that value unchanged.
        WelbeTia.searchModeCode = prefs.getInt("defaultCVconfig", WelbeTia.searchModeCode);
        WelbeTia.viewRange = prefs.getFloat("defaultCVpeaksProximity", WelbeTia.viewRange);
        WelbeTia.maxVisiblePeaks = prefs.getInt("defaultCValignments", WelbeTia.maxVisiblePeaks);
        WelbeTia.debugMode = prefs.getBoolean("defaultCVdebugVersion", WelbeTia.debugMode);
        WelbeTia.rangeStep = prefs.getInt("defaultCVpixelsPerDegree", WelbeTia.rangeStep);
        // MAX_CANDIDATES is copied from rangeStep here on every resume, after rangeStep has been
        // reloaded from preferences.
        CaptureSession.MAX_CANDIDATES = WelbeTia.rangeStep;

        // Clear the checked state of all drawer items
        if (navMenu != null) {
            // Unchecking every item leaves no menu entry shown as selected when the landing screen
            // returns.
            for (int i = 0; i < navMenu.size(); i++) {
                navMenu.getItem(i).setChecked(false);
            }
        }
        // Resetting the listener here undoes the nav_settings ids set by onConfigButtonClick and
        // points the weak reference at this instance again.
        WelbeTia.drawerListener.activityRef = new WeakReference<>(this);
        WelbeTia.drawerListener.currentItemId = R.id.nav_simulator;
        WelbeTia.drawerListener.selectedItemId = R.id.nav_simulator;
        // Stored maps whose peak data is not valid JSON have to be deleted
        boolean shouldCleanup;
        // Each file in the preferred map directory is read as a zip archive in search of an entry
        // named peak. The first peak entry with a non-empty first line decides the result: if that
        // line is not valid JSON, shouldCleanup becomes true, and in either case the labeled block
        // is left, so later files are never read. Example: for files [a, b], where a's peak line
        // parses, b is never opened and nothing is cleaned.
        try {
            File directory = OfflineStorage.getPreferredDemDir(this);
            // A null directory becomes an empty array, and listFiles itself can return null. Both
            // cases lead to the else branch with no cleanup.
            File[] uncompressedContent = directory == null ? new File[0] : directory.listFiles();
            if (uncompressedContent != null && uncompressedContent.length != 0) {
                shouldCleanup = false;
                // shouldCleanup is assigned before the labeled block so it is definitely assigned
                // afterwards. break zipLoop jumps past the rest of the loop and past the
                // IOException handler.
                zipLoop: {
                    try {
                        for (File candidateZip : uncompressedContent) {
                            if (candidateZip != null) {
                                final FileInputStream fileInputStream = new FileInputStream(candidateZip);
                                ZipArchiveInputStream zipStream = new ZipArchiveInputStream(fileInputStream);
                                ZipArchiveEntry zipEntry = zipStream.getNextZipEntry();
                                while (zipEntry != null) {
                                    // A peak entry whose first line is null or empty does not
                                    // decide anything, so the scan moves on to the following
                                    // entries and files.
                                    if (zipEntry.getName().equals("peak")) {
                                        int size = (int) zipEntry.getSize();
                                        byte[] buffer = new byte[size];
                                        // The archive stream hands out an entry in chunks, so it is
                                        // read until the buffer is full.
                                        IOUtils.readFully(zipStream, buffer);
                                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffer);
                                        BufferedReader reader = new BufferedReader(new InputStreamReader(byteArrayInputStream));
                                        String line = reader.readLine();
                                        if (line != null && !line.isEmpty()) {
                                            try {
                                                new JSONObject(line);
                                            } catch (JSONException jsonError) {
                                                shouldCleanup = true;
                                            }
                                            // The stream is closed here because the labeled break
                                            // skips the close at the end of the per-file loop.
                                            fileInputStream.close();
                                            break zipLoop;
                                        }
                                    }
                                    zipEntry = zipStream.getNextZipEntry();
                                }
                                fileInputStream.close();
                            }
                        }
                    } catch (IOException ioException) {
                        // An IOException from any archive ends the whole scan with shouldCleanup
                        // still false, because it only turns true right before the labeled break.
                        ioException.printStackTrace();
                    }
                }
            } else {
                shouldCleanup = false;
            }
        } catch (Exception unexpectedException) {
            // Any other exception thrown during the scan is recorded to Crashlytics and treated as
            // no cleanup, so onResume carries on.
            FirebaseCrashlytics.getInstance().recordException(unexpectedException);
            shouldCleanup = false;
        }
        // The dialog cannot be cancelled, so it stays open until its OK button is pressed. The
        // files below are deleted right away, not when that button is pressed.
        if (shouldCleanup) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LandingActivity.this, R.style.WelbeTia_DialogWithBorder);
            builder.setView(R.layout.dialog_perform_hardreset);
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            Window window = alert.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(0.25f);
            }
            // The lookups below run after show(), once the dialog has installed its custom layout,
            // and each view is null-checked before use.
            alert.show();
            final Button dismissButton = alert.findViewById(R.id.dialogButtonOK);
            if (dismissButton != null) {
                dismissButton.setOnClickListener(new DismissClickListener(LandingActivity.this, alert));
            }
            TextView dialogTitle = alert.findViewById(R.id.title);
            if (dialogTitle != null) {
                dialogTitle.setText(R.string.title_perform_cleanup);
            }
            TextView dialogMessage = alert.findViewById(R.id.dialogMessage);
            if (dialogMessage != null) {
                dialogMessage.setText(R.string.text_perform_cleanup);
            }
            // The directory is listed again. Its files are removed first, then the cached info
            // files and areasDescriptor.json, but those last two only when the maps directory had
            // any files.
            File mapsDirectory = OfflineStorage.getPreferredDemDir(this);
            File[] mapsFiles = mapsDirectory == null ? new File[0] : mapsDirectory.listFiles();
            if (mapsFiles != null && mapsFiles.length != 0) {
                for (File oldMapFile : mapsFiles) {
                    StorageUtils.deleteFileWithRetry(oldMapFile);
                }

                File appFiles = getFilesDir();
                for (File cacheInfoFile : appFiles.listFiles()) {
                    // Files whose name without extension is "info" are deleted; all others are kept.
                    String noExtension = FilenameUtils.removeExtension(cacheInfoFile.getName());
                    if (noExtension.equals("info")) {
                        StorageUtils.deleteFileWithRetry(cacheInfoFile);
                    }
                }

                StorageUtils.deleteFileWithRetry(new File(getFilesDir(), "areasDescriptor.json"));
            }
        }
        // Warn about missing map data once per process
        if (!missingDataDialogShown) {
            Context applicationContext = getApplicationContext();
            // The warning applies when external storage is in use, its map directory can't be
            // resolved, and at least one area has been downloaded.
            boolean needsMissingDataNotification = !StorageUtils.isUsingInternalDirectory(applicationContext) && OfflineStorage.getPreferredDemDir(applicationContext) == null && AppUtils.hasDownloadedAreas(applicationContext);
            if (needsMissingDataNotification) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LandingActivity.this, R.style.WelbeTia_DialogWithBorder);
                builder.setView(R.layout.dialog_generic_settings);
                builder.setCancelable(true);
                AlertDialog settingsDialog = builder.create();
                // setDialogTexts fills the heading and the message. The message is
                // data_required_warning whenever areas are downloaded, which is the case the outer
                // condition requires.
                AppUtils.setDialogTexts(
                        settingsDialog,
                        R.string.heading_data_unavailable,
                        AppUtils.hasDownloadedAreas(getApplicationContext()) ? R.string.data_required_warning : R.string.text_maps_unavailable
                );
                Button btnClose = settingsDialog.findViewById(R.id.dialogButtonNeutral);
                if (btnClose != null) {
                    btnClose.setText(R.string.button_close);
                    // Close only dismisses the dialog, while the settings button hands both this
                    // activity and the dialog to ConfirmClickListener.
                    btnClose.setOnClickListener(new DialogDismissClickListener(settingsDialog));
                }
                Button btnSettings = settingsDialog.findViewById(R.id.dialogButtonRight);
                if (btnSettings != null) {
                    btnSettings.setText(R.string.button_maps_settings);
                    btnSettings.setOnClickListener(new ConfirmClickListener(this, settingsDialog));
                }
                LandingActivity.missingDataDialogShown = true;
            }
        }
        // Check the maps directory once per process
        if (!mapsCheckDone) {
            Context appContext = getApplicationContext();
            File lazyMapsDir;
            boolean useInternalCache = StorageUtils.isUsingInternalDirectory(appContext);
            // The check applies only when no area has been downloaded. The directory it checks
            // follows the storage choice: the preferred one for internal storage, the alternate
            // one otherwise.
            if (!AppUtils.hasDownloadedAreas(appContext)) {
                if (useInternalCache) {
                    lazyMapsDir = OfflineStorage.getPreferredDemDir(appContext);
                } else {
                    lazyMapsDir = OfflineStorage.getAlternateDemDir(appContext);
                }
                if (lazyMapsDir != null) {
                    // With no area downloaded, tiles left in the directory belong to no area and
                    // are removed (as DownloadService does); only a non-empty directory is touched.
                    if (lazyMapsDir.exists() && lazyMapsDir.listFiles() != null && lazyMapsDir.listFiles().length != 0) {
                        StorageUtils.deleteDirectoryContents(lazyMapsDir);
                    }
                }
            }

            LandingActivity.mapsCheckDone = true;
        }
    }

    /**
     * Sets app version text view.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        versionText.setText("version 2.0.8");
        int color = ContextCompat.getColor(this, R.color.elevation);
        // The elevation color draws a shadow with a radius of 5 px, offset 1 px downward, behind
        // the version text.
        versionText.setShadowLayer(5f, 0f, 1f, color);

        // PeakLabelTask runs on the shared thread pool instead of the default serial executor, so
        // it does not wait behind other AsyncTasks. It is given the application context, not the
        // activity.
        new PeakLabelTask(WelbeTia.peakOverlay, getApplicationContext())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handles the results of the directory chooser and of the simulator.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SIMULATOR_REQUEST_CODE:
                // Each successful simulator run starts the next queued sequence, so the queue
                // replays one sequence after another. Any other result stops the chain and leaves
                // the rest in sequenceQueue.
                if (resultCode == RESULT_OK) {
                    // Starts the next sequence replay, if there are sequences scheduled for replay
                    launchNextSequence();
                }
                break;
            case DIR_CHOOSER_REQUEST_CODE:
                // Any other result code from the chooser leaves the queue as it was and launches
                // nothing.
                if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
                    String folderLocation = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);

                    File folder = new File(folderLocation);
                    // A folder counts as a sequence when it holds <name>_ImageDetails.json, where
                    // <name> is its own last path segment. For /x/Sequences/run1 that file is
                    // /x/Sequences/run1/run1_ImageDetails.json.
                    String sequenceMetadata = findMetadataPath(folderLocation, lastPathSegment(folderLocation));
                    boolean validSelection = false;
                    if (sequenceMetadata != null) {
                        // User selected a specific sequence
                        List<File> sequences = new ArrayList<>();
                        sequences.add(folder);
                        WelbeTia.sequenceQueue = sequences;
                        validSelection = true;
                    } else {
                        // Otherwise every sub-folder must be a sequence folder; plain files such as
                        // .nomedia are skipped. A single sub-folder without its metadata file
                        // rejects the whole selection and clears the queue.
                        File[] subdirectories = folder.listFiles(File::isDirectory);
                        if (subdirectories.length != 0) {
                            boolean allSubdirectoriesValid = true;
                            for (File subdirectory : subdirectories) {
                                String sequenceFolderLocation = subdirectory.getAbsolutePath();
                                if (findMetadataPath(sequenceFolderLocation, lastPathSegment(sequenceFolderLocation)) == null) {
                                    allSubdirectoriesValid = false;
                                    break;
                                }
                            }
                            if (allSubdirectoriesValid) {
                                // The folder is listed a second time to build the queue.
                                // Arrays.asList gives a fixed-size list, which launchNextSequence
                                // only ever shortens through subList views.
                                List<File> sequences = Arrays.asList(folder.listFiles(File::isDirectory));
                                WelbeTia.sequenceQueue = sequences;
                                validSelection = true;
                            } else {
                                WelbeTia.sequenceQueue = null;
                            }
                        } else {
                            WelbeTia.sequenceQueue = null;
                        }
                    }
                    // Both valid cases start the first sequence straight away; further ones follow
                    // from onActivityResult.
                    if (validSelection) {
                        launchNextSequence();
                    } else {
                        Toast.makeText(this, "Not a valid WelbeTia directory", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts the simulator on the next queued sequence directory, if there is one.
     */
    public final void launchNextSequence() {
        // A null or empty queue does nothing. For [A, B, C], A is launched and sequenceQueue becomes
        // [B, C].
        if (WelbeTia.sequenceQueue != null && !WelbeTia.sequenceQueue.isEmpty()) {
            File sequenceLocation = WelbeTia.sequenceQueue.get(0);
            // subList returns a view of the previous list rather than a copy, so each launch wraps
            // one more view around the same backing list.
            WelbeTia.sequenceQueue = WelbeTia.sequenceQueue.subList(1, WelbeTia.sequenceQueue.size());
            String selectedDirectory = sequenceLocation.getAbsolutePath();
            String sequenceName = lastPathSegment(selectedDirectory);
            // A queued folder is checked again at launch. If its metadata file has gone, a toast
            // is shown and the chain stops there, with the remaining folders still queued.
            String metadataPath = findMetadataPath(selectedDirectory, sequenceName);
            if (metadataPath != null) {
                Intent sequenceTestIntent = new Intent(this, SimulatorActivity.class);
                sequenceTestIntent.putExtra("SelectedDirectory", selectedDirectory);
                sequenceTestIntent.putExtra("SequenceName", sequenceName);
                sequenceTestIntent.putExtra("MetadataPath", metadataPath);

                // The result comes back to onActivityResult under SIMULATOR_REQUEST_CODE, which
                // launches the next folder on RESULT_OK.
                startActivityForResult(sequenceTestIntent, SIMULATOR_REQUEST_CODE);
            } else {
                Toast.makeText(this, "Not a valid WelbeTia directory", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Tries to find a metadata file in a provided folder.
     *
     * @param parentPath   a file system path.
     * @param sequenceName a directory name.
     * @return The path to the metadata file or null if not found.
     */
    public final String findMetadataPath(String parentPath, String sequenceName) {
        // Try to find the JSON with the metadata file
        String sequenceMetadata = parentPath + File.separator + sequenceName + "_ImageDetails.json";
        // Only the file's existence is checked; it is neither opened nor parsed here.
        File metadataFile = new File(sequenceMetadata);
        if (!metadataFile.exists()) {
            sequenceMetadata = null;
        }
        return sequenceMetadata;
    }

    /**
     * Returns the last segment of a file system path.
     *
     * @param directory file system path.
     * @return The last segment of the input path or "" if none is found.
     */
    public final String lastPathSegment(String directory) {
        // split takes a regular expression and drops trailing empty strings. So /a/b/ gives b, and
        // / alone gives no segments, which returns the empty string.
        String[] segments = directory.split(File.separator);
        return segments.length > 0 ? segments[segments.length - 1] : "";
    }

    /**
     * Starts the tutorial while it is enabled in the preferences, the AR
     * initialization otherwise.
     *
     * @param view the clicked view
     */
    public void launchWelbeTiaInit(View view) {
        SharedPreferences preferences =
                getApplicationContext().getSharedPreferences("preference_file_key", Context.MODE_PRIVATE);
        // showTutorial defaults to true, so the tutorial opens every time until false is stored
        // under that key.
        boolean showWelcome = preferences.getBoolean("showTutorial", true);

        if (showWelcome) {
            Intent help = new Intent(LandingActivity.this, TutorialActivity.class);
            help.putExtra("turorialFromAbout", false);
            startActivity(help);
        } else {
            view.setActivated(true);
            Intent init = new Intent(LandingActivity.this, InitActivity.class);
            // Clear the activities above InitActivity if it is already running
            init.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(init);
            // finish() takes the landing screen off the back stack, so Back from InitActivity does
            // not return here.
            finish();
        }
    }

    /**
     * Handles user interactions with the maps download button to open a new window.
     *
     * @param view the clicked view
     */
    public void onDownloadMapsButtonClick(View view) {
        Intent download = new Intent(LandingActivity.this, DownloadActivity.class);
        startActivity(download);
    }

    /**
     * Handles user interactions with the photos button to open the gallery.
     *
     * @param view the clicked view
     */
    public void onGalleryClick(View view) {
        Bundle params = new Bundle();
        // The empty bundle logs the event with no parameters.
        WelbeTia.analytics.logEvent("gallery_open", params);
        Intent gallery = new Intent(LandingActivity.this, ImageGalleryActivity.class);
        startActivity(gallery);
    }

    /**
     * Handles user interactions with the simulator button to open a new window.
     *
     * @param view the clicked view
     */
    public void onReplaySeqButtonClicked(View view) {
        // Storage permission is needed to browse the sequences below API 33; from API 33 it can
        // no longer be granted, and the app's own Sequences folder needs none.
        int accessStatus = ContextCompat.checkSelfPermission(LandingActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Continue hands the request to PermissionRequestListener with ALLOW_SIMULATOR_REQUEST.
        // Once every permission is granted, onRequestPermissionsResult calls this method again and
        // the else branch runs.
        if (accessStatus != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LandingActivity.this);
            builder.setCancelable(true);
            builder.setTitle(getString(R.string.heading_requires_storage_permission));
            builder.setMessage(getString(R.string.explain_requires_storage_permission));
            builder.setPositiveButton(getString(R.string.button_continue),
                    new PermissionRequestListener(LandingActivity.this, this, Manifest.permission.WRITE_EXTERNAL_STORAGE, ALLOW_SIMULATOR_REQUEST));
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Display Custom Dir Chooser
            Intent dirChooser = new Intent(LandingActivity.this, DirectoryChooserActivity.class);
            final DirectoryChooserConfig.Builder configBuilder = DirectoryChooserConfig.builder();
            // The chooser starts in the Sequences folder
            File sequencesDirectory = StorageUtils.getWelbeTiaExternalDir();
            File sequencesDirectoryPath = new File(sequencesDirectory, "Sequences");
            // The Sequences folder and its no-media marker are created before launch, so the
            // chooser's initial directory exists.
            StorageUtils.ensureDirectoryExists(sequencesDirectoryPath);
            StorageUtils.createNoMediaFile(sequencesDirectoryPath);
            // allowReadOnlyDirectory lets the user pick folders the app cannot write to.
            DirectoryChooserConfig config = configBuilder.initialDirectory(sequencesDirectoryPath.getAbsolutePath())
                    .newDirectoryName("New Folder")
                    .allowReadOnlyDirectory(true)
                    .allowNewDirectoryNameModification(true)
                    .build();
            dirChooser.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);
            startActivityForResult(dirChooser, DIR_CHOOSER_REQUEST_CODE);
        }
    }

    /**
     * Handles user interactions with the upload button to open a new window.
     *
     * @param view the clicked view
     */
    public void onUploadClick(View view) {
        Bundle params = new Bundle();
        WelbeTia.analytics.logEvent("peaks_from_pics_open", params);
        Intent upload = new Intent(LandingActivity.this, UploadImageActivity.class);
        startActivity(upload);
    }

    /**
     * Handles user interactions with the settings button to open a new window.
     *
     * @param view the settings button clicked
     */
    public void onSettingsButtonClick(View view) {
        // Opens the settings screen
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Shows the peak detection configuration dialog.
     *
     * @param view the clicked view
     */
    public void onConfigButtonClick(View view) {
        // The dialog's widgets are filled from the static settings and the stored preferences.
        // SettingsDialogListener receives every input view and reads them when Confirm is pressed;
        // DialogCancelListener handles Cancel.
        final Dialog settingsDialog = new Dialog(this);
        settingsDialog.setContentView(R.layout.peak_settings_dialog);

        TextView ar_mode_label = settingsDialog.findViewById(R.id.ar_mode_label);
        final Switch ar_mode = settingsDialog.findViewById(R.id.toggle_ar_mode);
        // The AR mode switch always starts checked, and it is not among the views passed to the
        // confirm listener.
        ar_mode.setChecked(true);
        ar_mode.setOnCheckedChangeListener(new ToggleLabelListener(this, ar_mode_label));

        TextView use_gyroscope_label = settingsDialog.findViewById(R.id.use_gyroscope_label);
        final Switch use_gyroscope = settingsDialog.findViewById(R.id.toggle_use_gyroscope);
        use_gyroscope.setOnCheckedChangeListener(new CheckedTextListener(this, use_gyroscope_label));

        // The listener is attached before setChecked, so setting the initial state can update the
        // label. The no-sensor text is set afterwards, so that update cannot replace it.
        if (WelbeTia.hasGyroscope) {
            use_gyroscope.setChecked(WelbeTia.isUsingGyroscope());
            use_gyroscope.setEnabled(true);
            use_gyroscope_label.setEnabled(true);
        } else {
            use_gyroscope.setEnabled(false);
            use_gyroscope.setChecked(false);
            use_gyroscope_label.setText(getString(R.string.no_sensor_message));
            use_gyroscope_label.setEnabled(false);
        }

        final Switch use_fake_location = settingsDialog.findViewById(R.id.toggle_fake_location);

        use_fake_location.setChecked(Preferences.isFakeLocationUsed(getApplicationContext()));

        final EditText latitudeEditText = settingsDialog.findViewById(R.id.fake_latitude);
        final EditText longitudeEditText = settingsDialog.findViewById(R.id.fake_longitude);
        final EditText altitudeEditText = settingsDialog.findViewById(R.id.fake_altitude);

        // With fake location on, the three fields are shown and filled with the stored coordinates
        // if there are any. With it off they are hidden but stay enabled.
        if (use_fake_location.isChecked()) {
            if (latitudeEditText != null) {
                latitudeEditText.setVisibility(View.VISIBLE);
                latitudeEditText.setEnabled(true);
            }
            if (longitudeEditText != null) {
                longitudeEditText.setVisibility(View.VISIBLE);
                longitudeEditText.setEnabled(true);
            }
            if (altitudeEditText != null) {
                altitudeEditText.setVisibility(View.VISIBLE);
                altitudeEditText.setEnabled(true);
            }
            Location2 fakeLocation = Preferences.getFakeLocation(getApplicationContext());
            if (fakeLocation != null) {
                if (latitudeEditText != null) {
                    latitudeEditText.setText(String.valueOf(fakeLocation.latitude));
                }
                if (longitudeEditText != null) {
                    longitudeEditText.setText(String.valueOf(fakeLocation.longitude));
                }
                if (altitudeEditText != null) {
                    altitudeEditText.setText(String.valueOf(fakeLocation.altitude));
                }
            }
        } else {
            if (latitudeEditText != null) {
                latitudeEditText.setVisibility(View.GONE);
                latitudeEditText.setEnabled(true);
            }
            if (longitudeEditText != null) {
                longitudeEditText.setVisibility(View.GONE);
                longitudeEditText.setEnabled(true);
            }
            if (altitudeEditText != null) {
                altitudeEditText.setVisibility(View.GONE);
                altitudeEditText.setEnabled(true);
            }
        }

        // The toggle listener is attached only after the initial setChecked, so opening the dialog
        // does not trigger it.
        use_fake_location.setOnCheckedChangeListener(new FakeLocationToggleListener(this, latitudeEditText, longitudeEditText, altitudeEditText));

        // Maximum distance of the peaks
        final SeekBar seekBarPeaksRange = settingsDialog.findViewById(R.id.settings_max_distance);
        final TextView seekBarValuePeaksRange = settingsDialog.findViewById(R.id.settings_max_distance_value);
        seekBarPeaksRange.setOnSeekBarChangeListener(new SeekBarLabelListener(LandingActivity.this, seekBarValuePeaksRange));

        final SeekBar seekBarVisibleAlign = settingsDialog.findViewById(R.id.settings_visible_alignments);
        final TextView seekBarVisibleAlignValue = settingsDialog.findViewById(R.id.settings_visible_alignments_value);
        seekBarVisibleAlign.setOnSeekBarChangeListener(new ProgressTextListener(LandingActivity.this, seekBarVisibleAlignValue));

        final RadioGroup retries_group = settingsDialog.findViewById(R.id.settings_retries_group);
        // When no radio button matches AppUtils.getModeRadioId(searchModeCode), none in the group is checked.
        RadioButton radioRetryButton = settingsDialog.findViewById(AppUtils.getModeRadioId(WelbeTia.searchModeCode));
        if (radioRetryButton != null) {
            radioRetryButton.setChecked(true);
        }
        final RadioGroup debugGroup = settingsDialog.findViewById(R.id.settings_options_group);
        if (WelbeTia.debugMode) {
            RadioButton debugON = settingsDialog.findViewById(R.id.button_debug_on);
            debugON.setChecked(true);
        } else {
            RadioButton debugOFF = settingsDialog.findViewById(R.id.button_debug_off);
            debugOFF.setChecked(true);
        }
        // The debug options switch starts from the stored setting, which Confirm writes back.
        final Switch debugOptions = settingsDialog.findViewById(R.id.options_switch);
        // The switch reads the same preference_file_key value that onResume uses to unlock the
        // drawer and show the badge.
        debugOptions.setChecked(getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).getBoolean("debugOptions", false));
        final RadioGroup pixelsGroup = settingsDialog.findViewById(R.id.settings_pixels_group);
        // Only a rangeStep of exactly 10 checks the 10-pixel button; every other value, 5
        // included, checks the 5-pixel one.
        if (WelbeTia.rangeStep == 10) {
            RadioButton _10Pixels = settingsDialog.findViewById(R.id.button_pixels_10);
            _10Pixels.setChecked(true);
        } else {
            RadioButton _5Pixels = settingsDialog.findViewById(R.id.button_pixels_5);
            _5Pixels.setChecked(true);
        }

        final int peaksDistanceSeekbarFactor = 2;
        // The seek bar works in half units, with progress = viewRange / 0.5 truncated to an int. A
        // range of 12.5 gives 25, and 12.3 gives 24. Writing 1f keeps 1 / factor at 0.5 rather
        // than the integer 0.
        seekBarPeaksRange.setProgress((int) (WelbeTia.viewRange / (1f / peaksDistanceSeekbarFactor)));
        seekBarValuePeaksRange.setText(String.valueOf(WelbeTia.viewRange));
        seekBarVisibleAlign.setProgress(WelbeTia.maxVisiblePeaks);
        seekBarVisibleAlignValue.setText(String.valueOf(WelbeTia.maxVisiblePeaks));

        // prefs is assigned in onResume, which runs before any click can reach this method. The
        // default applies only when the key is missing.
        int threshold = prefs.getInt("defaultCVThreshold", 162);
        SeekBar seekBarBinThresholds = settingsDialog.findViewById(R.id.settings_binarization_threshold);
        seekBarBinThresholds.setProgress(threshold);
        final TextView bin_threshold_value = settingsDialog.findViewById(R.id.bin_threshold_value);
        bin_threshold_value.setText(String.valueOf(threshold));
        // This listener is attached after setProgress, so loading the stored threshold does not
        // call it; the label was set directly above.
        seekBarBinThresholds.setOnSeekBarChangeListener(new ProgressLabelListener(LandingActivity.this, bin_threshold_value));

        Button cancelSettingsButton = settingsDialog.findViewById(R.id.button_peak_cancel);
        cancelSettingsButton.setOnClickListener(new DialogCancelListener(LandingActivity.this, settingsDialog));

        Button confirmSettingsButton = settingsDialog.findViewById(R.id.button_peak_confirm);
        confirmSettingsButton.setOnClickListener(new SettingsDialogListener(LandingActivity.this, retries_group, seekBarValuePeaksRange, seekBarVisibleAlignValue, debugGroup, pixelsGroup, seekBarBinThresholds, settingsDialog, use_gyroscope, use_fake_location, latitudeEditText, longitudeEditText, altitudeEditText));

        settingsDialog.show();

        // Settings is marked as the drawer's current item, and onResume sets it back to
        // nav_simulator.
        WelbeTia.drawerListener.currentItemId = R.id.nav_settings;
        WelbeTia.drawerListener.selectedItemId = R.id.nav_settings;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = drawerLayout;
        // Back first closes an open drawer and leaves the screen only when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer = drawerLayout;
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The first denied permission ends handling. If the system will no longer show a
        // rationale, the denial counts as permanent and a non-cancelable dialog offers the app
        // settings. Example: results [GRANTED, DENIED] stop at the second entry and the simulator
        // flow is not resumed.
        for (int grantCursor = 0; grantCursor < grantResults.length; ++grantCursor) {
            boolean denied = grantResults[grantCursor] != PackageManager.PERMISSION_GRANTED;
            if (denied) {
                boolean denialForever = !ActivityCompat.shouldShowRequestPermissionRationale(LandingActivity.this, permissions[grantCursor]);
                if (denialForever) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LandingActivity.this);
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.permission_never_granted_heading));
                    builder.setMessage(getString(R.string.permission_never_granted_info));
                    builder.setPositiveButton(getString(R.string.button_android_preferences), new OpenSettingsClickListener(this));
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                return;
            }
        }
        switch (requestCode) {
            case ALLOW_SIMULATOR_REQUEST:
                // With everything granted, the chooser flow restarts. The view argument is not
                // used there, so null is passed.
                onReplaySeqButtonClicked(null);
                break;
            default:
                break;
        }
    }

}
