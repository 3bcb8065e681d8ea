/*
 * Moves every downloaded area file into one storage directory as an IntentService, reporting
 * progress through a foreground notification and local broadcasts. onHandleIntent reads two
 * boolean extras to choose the directory, empties it, and moves each file listed by
 * AppUtils.getAreaPatches with retries. It then clears one DEM directory, saves the new storage
 * choice only if every file moved, and broadcasts FINISHED or FAILED. The static running flag and
 * notificationBuilder are shared with onDestroy, which re-posts the builder's notification, so
 * onHandleIntent must have run first.
 */
package com.welbetia.ar.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbetia.ar.R;
import com.welbetia.ar.control.DownloadActivity;
import com.welbetia.ar.control.WelbeTia;

import app.peaks.OfflineStorage;
import app.peaks.StorageUtils;

import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class MoveAreasService extends IntentService {

    /**
     * True from the start of the move until the end of onHandleIntent, and reset again in
     * onDestroy.
     */
    public static boolean running = false;
    /**
     * Static so onDestroy can rebuild the last notification; it stays null until onHandleIntent
     * assigns it.
     */
    public static NotificationCompat.Builder notificationBuilder;
    public NotificationManager notificationManager;

    public MoveAreasService() {
        super("com.welbetia.ar.utils.MoveAreasService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        // Posts the final state again under id 3, which needs notificationManager and the builder
        // set by onHandleIntent.
        notificationManager.notify(3, MoveAreasService.notificationBuilder.build());
    }


    // type of events emitted during the move process
    public enum MovementEvent {
        STARTED, FINISHED, FAILED, PROGRESS
    }

    @Override
    public void onHandleIntent(Intent intent) {

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the result notification (id 3) from any earlier run before this run begins.
        notificationManager.cancel(3);

        String NOTIFICATION_CHANNEL_ID = "com.welbetia.ar";
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // This one Intent is reused for every broadcast, so earlier extras stay on it; the last
        // progress value still rides along with FINISHED or FAILED.
        Intent localIntent = new Intent("PL_DOWNLOAD_UPDATE_BROADCAST_ACTION");
        localIntent.putExtra("MOVEMENT_OF_AREAS_BROADCAST_TYPE", MovementEvent.STARTED);
        localBroadcastManager.sendBroadcast(localIntent);

        // API 26 and later need the channel to exist before a notification is posted on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "My SDMigration Service", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLightColor(ContextCompat.getColor(WelbeTia.appContext, R.color.welbetia_ar_main_green));
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MoveAreasService.notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            MoveAreasService.notificationBuilder = new NotificationCompat.Builder(this, null);
        }

        // Shows an indeterminate bar until the first file is done.
        MoveAreasService.notificationBuilder.setProgress(0, 0, true);
        MoveAreasService.notificationBuilder.setSmallIcon(R.drawable.ic_stat_migration);
        MoveAreasService.notificationBuilder.setColor(ContextCompat.getColor(WelbeTia.appContext, R.color.welbetia_ar_main_green));
        MoveAreasService.notificationBuilder.setAutoCancel(false);


        Intent notificationIntent = new Intent(this, DownloadActivity.class);
        notificationIntent.setAction("DELETE_AREAS_STORAGE_CHANGED_NOTIFICATION");
        PendingIntent pendingIntent;
        // Android 12 and later require a mutability flag on every PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        MoveAreasService.notificationBuilder.setContentIntent(pendingIntent);

        MoveAreasService.notificationBuilder.setContentTitle(getString(R.string.moving_notification_title));
        MoveAreasService.notificationBuilder.setContentText(getString(R.string.moving_notification_contents, 0));
        // The service runs in the foreground under id 2 for the whole move, so that id's
        // notification is updated as files go.
        startForeground(2, notificationBuilder.build());

        running = true;
        final boolean currentlyUsingExternalAsEmulated;
        // A missing extra counts as false.
        if (intent.hasExtra("PLens_MOVE_FROM_EXTERNAL_EMULATED"))
            currentlyUsingExternalAsEmulated = intent.getBooleanExtra("PLens_MOVE_FROM_EXTERNAL_EMULATED", false);
        else
            currentlyUsingExternalAsEmulated = false;
        final boolean moveToInternal;
        if (intent.hasExtra("PLens_MOVE_TO_INTERNAL"))
            moveToInternal = intent.getBooleanExtra("PLens_MOVE_TO_INTERNAL", false);
        else
            moveToInternal = false;

        Map<String, List<String>> areaContent = AppUtils.getAreaPatches(this.getApplicationContext());

        final File fromDir;
        // The emulated-external flag decides which DEM directory all files are moved into.
        if (currentlyUsingExternalAsEmulated) {
            fromDir = OfflineStorage.getDemDirForApp(this.getApplicationContext());
        } else {
            fromDir = OfflineStorage.getAlternateDemDir(this.getApplicationContext());
        }

        // fileCount sums the list sizes of all areas and is the progress denominator; if it is
        // zero, the loop body never runs, so there is no division by zero.
        int fileCount = 0;
        for (String areaId : areaContent.keySet()) {
            fileCount = fileCount + areaContent.get(areaId).size();
        }
        // The target directory is emptied before any file is moved into it.
        StorageUtils.deleteDirectoryContents(fromDir);


        int movedCount = 0;
        int i = 0;
        for (String areaId : areaContent.keySet()) {
            for (String file : areaContent.get(areaId)) {
                boolean moved; // Variable that checks if move was successful
                File testFile = OfflineStorage.getDemFile(this.getBaseContext(), file);
                if (testFile.exists()) {
                    moved = false;
                    // Up to 4 outer tries, each with up to 4 moves, so at most 16 moves per
                    // file. A try ends the file only once the file is found in fromDir.
                    for (int tries = 0; tries <= 3; tries++) {
                        boolean complete = false;
                        int failedMoves = 0;
                        while (failedMoves <= 3) {
                            try {
                                // createDestDir is true, so a missing fromDir is created; any
                                // IOException, including an existing file at the target, counts as
                                // one failed move.
                                FileUtils.moveFileToDirectory(testFile, fromDir, true);
                                complete = true;
                                break;
                            } catch (IOException e) {
                                failedMoves++;
                            }
                        }
                        if (complete) {
                            // The move counts only if the file now exists in fromDir under the
                            // same name; otherwise the outer loop tries again.
                            if (new File(fromDir, file).exists()) {
                                moved = true;
                                break; // completely done with file, don't do again. However if not, will try to move up to 4 times between directories
                            }
                        }
                    }
                } else {
                    // A file absent at its source counts as moved, so missing files never make the
                    // run fail.
                    moved = true;
                }
                movedCount = movedCount + (moved ? 1 : 0);
                i++;
                // Multiplying before dividing keeps integer precision: with fileCount 8 and i 3,
                // progress is 300 / 8 = 37, and it reaches 100 on the last file.
                int progress = (100 * i / fileCount);
                MoveAreasService.notificationBuilder.setProgress(100, progress, false);
                MoveAreasService.notificationBuilder.setContentText(getString(R.string.moving_notification_contents, progress));
                notificationManager.notify(2, MoveAreasService.notificationBuilder.build());
                localIntent.putExtra("MOVEMENT_OF_AREAS_BROADCAST_TYPE", MovementEvent.PROGRESS);
                localIntent.putExtra("MOVEMENT_OF_AREAS_PROGRESS", progress);
                localBroadcastManager.sendBroadcast(localIntent);
            }
        }

        // After the loops i equals fileCount, so allMoved means every listed file counted as
        // moved.
        boolean allMoved = (movedCount == i);
        Context context = getBaseContext();
        // Four branches pick one DEM directory to clear from the emulated flag, the direction and
        // the outcome; in each pair the failure branch clears the directory the success branch
        // leaves alone.
        if (currentlyUsingExternalAsEmulated) {
            if (allMoved) {
                if (moveToInternal) {
                    StorageUtils.deleteDirectoryContents(OfflineStorage.getDemDir(context.getFilesDir()));
                } else {
                    StorageUtils.deleteDirectoryContents(OfflineStorage.getDemDir(context.getExternalFilesDir(null)));
                }
            } else {
                if (moveToInternal) {
                    StorageUtils.deleteDirectoryContents(OfflineStorage.getDemDir(context.getExternalFilesDir(null)));
                } else {
                    StorageUtils.deleteDirectoryContents(OfflineStorage.getDemDir(context.getFilesDir()));
                }
            }
        } else {
            if (allMoved) {
                if (!moveToInternal) {
                    StorageUtils.deleteDirectoryContents(OfflineStorage.getDemDir(StorageUtils.getPreferredStorageDir(context)));
                } else {
                    StorageUtils.deleteDirectoryContents(OfflineStorage.getDemDir(StorageUtils.getExternalSdCardDir(context)));
                }
            } else {
                if (!moveToInternal) {
                    StorageUtils.deleteDirectoryContents(OfflineStorage.getDemDir(StorageUtils.getExternalSdCardDir(context)));
                } else {
                    StorageUtils.deleteDirectoryContents(OfflineStorage.getDemDir(StorageUtils.getPreferredStorageDir(context)));
                }
            }
        }

        MoveAreasService.running = false;
        int successTitle;
        int successContents;
        // The storage preference changes only when every file moved, so a failed run keeps the
        // previous setting.
        if (allMoved) {
            if (currentlyUsingExternalAsEmulated) {
                StorageUtils.setUsingExternalEmulatedAsInternal(this.getApplicationContext(), moveToInternal);
            } else {
                StorageUtils.setUsingInternalDirectory(this.getApplicationContext(), moveToInternal);
            }
            successTitle = R.string.moving_notification_success_finished_title;
            successContents = R.string.moving_notification_success_finished_contents;
            localIntent.putExtra("MOVEMENT_OF_AREAS_BROADCAST_TYPE", MovementEvent.FINISHED);
            localBroadcastManager.sendBroadcast(localIntent);
        } else {
            successTitle = R.string.moving_notification_success_failed_title;
            successContents = R.string.moving_notification_success_failed_contents;
            localIntent.putExtra("MOVEMENT_OF_AREAS_BROADCAST_TYPE", MovementEvent.FAILED);
            localBroadcastManager.sendBroadcast(localIntent);
        }
        MoveAreasService.notificationBuilder.setContentTitle(getString(successTitle));
        MoveAreasService.notificationBuilder.setContentText(getString(successContents));
        // A zero maximum with indeterminate false removes the progress bar.
        MoveAreasService.notificationBuilder.setProgress(0, 0, false);
        MoveAreasService.notificationBuilder.setOngoing(false);
        notificationManager.notify(2, MoveAreasService.notificationBuilder.build());
        // Posted under id 3 as well, because id 2 is tied to the foreground service.
        notificationManager.notify(3, MoveAreasService.notificationBuilder.build());

        // true removes notification 2 as the service leaves the foreground, so the result shows
        // once, as notification 3.
        this.stopForeground(true);

    }

}
