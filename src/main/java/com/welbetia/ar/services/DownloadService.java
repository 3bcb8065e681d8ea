package com.welbetia.ar.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welbetia.ar.R;
import com.welbetia.ar.control.DownloadActivity;
import com.welbetia.ar.control.WelbeTia;

import app.util.AppUtils;

import app.peaks.OfflineStorage;
import app.peaks.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every start request becomes one Message on a single HandlerThread, so jobs run one at a time in
 * arrival order. msg.what holds dataMessageId, arg1 the startId and arg2 the action code.
 */
public class DownloadService extends Service {

    /**
     * Last status string per area id. It is sent to DownloadActivity and to broadcast receivers,
     * and an area's entry is removed once its job has finished. The main thread and the worker
     * both change it and send it in intents, so it is a concurrent map.
     */
    public static Map<String, String> areaStatuses = new ConcurrentHashMap<>();

    public ServiceHandler handler;        // Handler for the thread's Looper
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;       // Notification builder
    public LocalBroadcastManager broadcastManager;
    /**
     * Id of the job to abort. onStartCommand sets it and the worker polls it before each patch and
     * each 1024-byte chunk. The worker resets it to -1 after every job.
     */
    public int abortMessageId = -1;
    /**
     * Counts messages queued but not yet handled. onStartCommand increments it before each send
     * and handleMessage decrements it once per message, so the two must stay paired.
     */
    public static int activeCount = 0;

    public final class ServiceHandler extends Handler {
        public ServiceHandler(Context context, Looper looper) {
            super(looper);
            this.context = context;
        }

        public final Context context;

        @Override
        public void handleMessage(Message msg) {
            DownloadService service = DownloadService.this;

            // arg2: 1 = download, 2 = cancel, 3 = abort, 4 = update area
            if(msg.arg2 != 3) {
                Bundle b = msg.getData();
                String areaID = b.getString("areaID");

                List<String> localHashes = new ArrayList<>();
                try {
                    // add new area (download mode) or replace existing
                    if (msg.arg2 == 1 || msg.arg2 == 4) {

                        // overwrite existing area (same id) first to make space for the new files
                        if(msg.arg2 == 4) {
                            try {
                                removeArea(service, areaID);
                                StorageUtils.deleteFileWithRetry(OfflineStorage.getAreaFile(service.getBaseContext(), areaID));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        final float areaSize = b.getFloat("areaSize");

                        service.updateProgress(areaID, msg.what, 0);
                        JSONObject area = AppUtils.downloadJson(b.getString("areaUrl"));
                        JSONArray patchesJson = area.getJSONArray("patches");

                        final File demDir = OfflineStorage.getPreferredDemDir(context);
                        // When AppUtils.hasDownloadedAreas(context) is false, every file in the preferred DEM directory is
                        // deleted before downloading.
                        if(!AppUtils.hasDownloadedAreas(context)) {
                            StorageUtils.deleteDirectoryContents(demDir);
                        }

                        long totalSizeDone = 0;
                        boolean cancelled = false;

                        // One more pass after the last patch, so an abort seen during it is handled too
                        for (int i = 0; i <= patchesJson.length(); i++) {
                            // handle abort message
                            if (service.abortMessageId == msg.what) {
                                service.updateNotification(areaID, msg.what, "abortingStatus", service.getResources().getString(R.string.app_name), service.getResources().getString(R.string.canceling_area));
                                Map<String, List<String>> mappings = AppUtils.getAreaPatches(service.getBaseContext());
                                service.deleteUnusedPatches(areaID, localHashes, mappings);
                                service.updateNotification(areaID, msg.what, "deletedStatus", service.getResources().getString(R.string.app_name), service.getResources().getString(R.string.area_deleted));
                                cancelled = true;
                                break;
                            }
                            if (i == patchesJson.length()) {
                                break;
                            }

                            JSONObject patchJson = patchesJson.getJSONObject(i);

                            boolean success = false;
                            int tries = 0;
                            // The id is checked before it is added to localHashes. An id that
                            // resolves outside demDir throws here and never reaches the cleanup
                            // list.
                            resolvePatchFile(demDir, patchJson.getString("id"));
                            localHashes.add(patchJson.getString("id"));
                            final URL patchURL = new URL(patchJson.getString("url"));

                            // up to three attempts per patch
                            while(!success & tries < 3) {
                                try {
                                    final File file = resolvePatchFile(OfflineStorage.getPreferredDemDir(context), patchJson.getString("id"));
                                    StorageUtils.createFileIfMissing(file);
                                    // areaSize is scaled by 1,000,000 to give the percentage
                                    // denominator, e.g. 2.5 becomes 2,500,000. An areaSize of 0
                                    // makes the divisor 0, so downloadPatch throws
                                    // ArithmeticException and the attempt counts as failed.
                                    totalSizeDone = downloadPatch(service, patchURL, file, msg.what, totalSizeDone, (int) (areaSize * 1000000), areaID);
                                    success = true;
                                } catch (Exception e) {
                                    tries = tries + 1;
                                    if(tries>2) {
                                        FirebaseCrashlytics.getInstance().log("fail downloading patch " + patchURL.getPath());
                                        throw e;
                                    }
                                }
                            }
                        }

                        // done downloading
                        if (!cancelled) {
                            // write the area json file
                            FileWriter polyJsonFile;
                            // The area file is written only after every patch has been fetched
                            // with no abort seen, and only then is 100% reported.
                            polyJsonFile = new FileWriter(OfflineStorage.getAreaFile(service.getBaseContext(), areaID));
                            polyJsonFile.write(area.toString());
                            polyJsonFile.flush();
                            polyJsonFile.close();

                            service.updateProgress(areaID, msg.what, 100);
                        }
                    }

                    // delete the area on a cancel request
                    if (msg.arg2 == 2) {
                        service.updateNotification(areaID, msg.what, "abortingStatus", service.getResources().getString(R.string.app_name), service.getResources().getString(R.string.canceling_area));
                        removeArea(service, areaID);
                        StorageUtils.deleteFileWithRetry(OfflineStorage.getAreaFile(service.getBaseContext(), areaID));
                        service.updateNotification(areaID, msg.what, "deletedStatus", service.getResources().getString(R.string.app_name), service.getResources().getString(R.string.area_deleted));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure in download mode deletes the partial patches that no other area
                    // uses. Failures in every other mode, update included, are reported as a
                    // cancel failure.
                    if(msg.arg2 == 1) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        service.deleteUnusedPatches(areaID, localHashes, AppUtils.getAreaPatches(service.getBaseContext()));
                        service.updateNotification(areaID, msg.what, "errorDownloadingStatus", service.getResources().getString(R.string.app_name), service.getResources().getString(R.string.download_failed));
                    } else {
                        service.updateNotification(areaID, msg.what, "errorCancelingStatus", service.getResources().getString(R.string.app_name), service.getResources().getString(R.string.cancelling_failed));
                    }
                }
                // Runs after every job except an abort, whether it succeeded or failed. It clears
                // the abort id, drops the area's status and rebuilds the tap intent from the
                // statuses that remain.
                abortMessageId = -1;
                // after we are done, we have to cleanup
                areaStatuses.remove(areaID);
                Intent i = new Intent(service.getBaseContext(), DownloadActivity.class);
                i.setAction("serviceInfo");
                i.putExtra("areaInfo", (Serializable) DownloadService.areaStatuses);
                PendingIntent pendingIntent;
                // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
                // there.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(service.getBaseContext(), 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                }
                else {
                    pendingIntent = PendingIntent.getActivity(service.getBaseContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                service.notificationBuilder.setContentIntent(pendingIntent);
            } else {
                // Jobs queued before this abort have run, and a stopped queued job was dropped, so
                // the abort id is spent.
                abortMessageId = -1;
            }
            // Stop the service using the startId, so that we don't stop
            // the service in the middle of handling another job
            service.stopSelf(msg.arg1);
            service.decrementActiveCount();
            // Foreground mode is dropped only once no queued message is left. The notification is
            // kept.
            if(activeCount == 0) {
                service.stopForeground(false);
            }
        }
    }

    /**
     * Rejects ids whose canonical path falls outside dir, such as "../x". The separator is
     * appended so that with base "/d/dem", the path "/d/dem2/x" does not pass the prefix test.
     */
    private static File resolvePatchFile(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        if (!path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("Invalid patch id: " + name);
        }
        return file;
    }

    /**
     * Deletes the patches listed for areaID in the AppUtils.getAreaPatches mappings unless another area lists them. If
     * the area has no mapping, the resulting NullPointerException is caught here.
     */
    public static void removeArea(DownloadService service, String areaID) {
        try {
            Map<String, List<String>> mappings = AppUtils.getAreaPatches(service.getBaseContext());
            service.deleteUnusedPatches(areaID, mappings.get(areaID), mappings);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes areaID from the given map, so the caller's map is changed. Files that do not exist
     * are skipped. A file is deleted only when no other area's list contains its name.
     */
    public final void deleteUnusedPatches(String areaID, List<String> localHashes, Map<String, List<String>> mappings) {
        // remove this area from the id list. we don't want to consider it to find obsolete hashes.
        mappings.remove(areaID);

        // delete all files in the local list that no other area uses
        for (String localHash : localHashes) {
            File file = OfflineStorage.getDemFile(getBaseContext(), localHash);
            if (file.exists()) {
                String localHashName = file.getName();

                boolean hashInUse = false;
                for (String i : mappings.keySet()) {
                    List<String> h = mappings.get(i);
                    if (h.contains(localHashName)) {
                        hashInUse = true;
                        break;
                    }
                }

                if (!hashInUse) {
                    StorageUtils.deleteFileWithRetry(file);
                }
            }
        }
    }

    /**
     * Streams one patch into patchFile and returns the running byte total. A non-200 response
     * throws, so the attempt counts as failed.
     */
    public static long downloadPatch(DownloadService service, URL patchURL, File patchFile, int messageId, long totalSizeDone,
                                     long totalSize, String areaID) throws Exception {
        // Percentage already reached, e.g. 1,500,000 of 3,000,000 bytes gives 50.
        int hasSent = (int) (totalSizeDone * 100 / totalSize);
        HttpURLConnection urlConnection = (HttpURLConnection) patchURL.openConnection();
        urlConnection.setRequestProperty("Authorization", WelbeTia.getDeviceInfo());
        urlConnection.setRequestProperty("User-Agent", WelbeTia.getVersionInfo());

        urlConnection.setRequestMethod("GET");
        urlConnection.setConnectTimeout(20000);
        urlConnection.setReadTimeout(20000);
        int status = urlConnection.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            OutputStream output = new FileOutputStream(patchFile);

            byte[] data = new byte[1024];
            int count;
            long progress;

            while ((count = in.read(data)) != -1) {
                // handle abort message
                if (service.abortMessageId == messageId)
                    break;

                output.write(data, 0, count);
                totalSizeDone = totalSizeDone + count;

                progress = totalSizeDone * 100 / totalSize;
                // The value sent is the previously reached percentage, so each update reports one
                // step behind and 100 is never sent from here.
                if (progress > hasSent && hasSent < 100) {
                    service.updateProgress(areaID, messageId, hasSent);
                    hasSent = (int) progress;
                }
            }

            output.flush();

            in.close();
            output.close();
        } else {
            urlConnection.disconnect();
            throw new IOException("HTTP " + status + " for " + patchURL);
        }
        urlConnection.disconnect();
        return totalSizeDone;
    }

    public static boolean isDownloading() {
        return activeCount != 0;
    }

    @Override
    public void onCreate() {

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26, and the builder is given the channel id
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "ForegroundServiceChannel";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(channel);
        }

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(this, "ForegroundServiceChannel");
        } else {
            notificationBuilder = new NotificationCompat.Builder(this, null);
        }
        notificationBuilder.setProgress(0, 0, true);
        notificationBuilder.setSmallIcon(R.drawable.download);
        notificationBuilder.setColor(ContextCompat.getColor(WelbeTia.appContext, R.color.colorPrimary));

        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", 5);
        thread.start();
        // Get the HandlerThread's Looper and use it for our Handler
        Looper mServiceLooper = thread.getLooper();
        handler = new ServiceHandler(this, mServiceLooper);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the counter and re-posts the notification so it stays visible after foreground
        // mode ends.
        activeCount = 0;
        Notification notification = notificationBuilder.build();
        notificationManager.notify(1, notification);
        stopForeground(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // Bound service not implemented
    }

    /**
     * A null intent is ignored. START_NOT_STICKY keeps the service from being restarted with a
     * null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String areaID;
        String downloadAction;
        if (intent != null) {
            downloadAction = intent.getAction();

            // If the operation was to delete the notification
            if ("deleteNotification".equals(downloadAction)) {
                // Stop the foreground operation and removing the notification,
                // if there are no operations taking place.
                if (activeCount == 0) {
                    stopForeground(false);
                    notificationManager.cancel(1);
                }
            } else {
                // Message for this start request
                Message msg = handler.obtainMessage();
                // Forward arguments from the Intent to the handler
                msg.arg1 = startId;

                // Abort this Service instance by the received action
                if ("actionDownloadForceStop".equals(downloadAction)) {
                    // set the id we want to force stop
                    abortMessageId = intent.getIntExtra("dataMessageId", -1);
                    // remove enqueues start and update commands and cancel the currently running task
                    if (handler.hasMessages(abortMessageId)) {
                        // Drops queued jobs whose what equals the stopped id.
                        handler.removeMessages(abortMessageId);
                        areaID = intent.getStringExtra("areaID");
                        updateNotification(areaID, intent.getIntExtra("dataMessageId", -1), "operationCanceled", "WelbeTia Download Manager", "Download Canceled");
                    }
                    // The abort message uses what -1 so it never matches a real job id.
                    msg.what = -1;
                    msg.arg2 = 3; // abort
                    incrementActiveCount();
                    handler.sendMessage(msg);
                } else {
                    msg.setData(intent.getExtras());

                    msg.what = intent.getIntExtra("dataMessageId", -1);
                    areaID = intent.getStringExtra("areaID");
                    updateNotification(areaID, intent.getIntExtra("dataMessageId", -1), "startedStatus", getResources().getString(R.string.app_name), "Loading Map");

                    // Any other action leaves arg2 at 0, so the handler skips every branch and
                    // only runs the cleanup.
                    if ("actionDownloadStart".equals(downloadAction)) {
                        msg.arg2 = 1; // download
                    } else if ("actionDownloadCancel".equals(downloadAction)) {
                        msg.arg2 = 2; // cancel
                    } else if ("actionDownloadUpdateArea".equals(downloadAction)){
                        msg.arg2 = 4; // update area
                    }
                    incrementActiveCount();
                    handler.sendMessage(msg);
                }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Updates the ongoing download notification.
     */
    public void updateNotification(final String areaID, final int id, final String downloadStatus, final String title, final String text) {
        areaStatuses.put(areaID, downloadStatus);
        Intent intent = new Intent("PL_DOWNLOAD_UPDATE_BROADCAST_ACTION");

        Intent statusIntent = new Intent(DownloadService.this, DownloadActivity.class);
        statusIntent.setAction("serviceInfo");
        statusIntent.putExtra("areaInfo", (Serializable) areaStatuses);
        PendingIntent statusActivityIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            statusActivityIntent = PendingIntent.getActivity(getBaseContext(), 0, statusIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            statusActivityIntent = PendingIntent.getActivity(getBaseContext(), 0, statusIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notificationBuilder.setContentIntent(statusActivityIntent);

        // Terminal statuses turn off the indeterminate progress bar.
        if(downloadStatus.equals("deletedStatus") || downloadStatus.equals("errorCancelingStatus") || downloadStatus.equals("errorDownloadingStatus")){
            notificationBuilder.setProgress(0, 100, false);
        } else {
            notificationBuilder.setProgress(0, 100, true);
        }
        // Sets the title and text
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        // Starts the operation as a foreground service with a
        // progress bar notification
        Notification notification = notificationBuilder.build();

        // Called on every update with id 1, which keeps the service in the foreground while jobs
        // run.
        startForeground(1, notification);
        // And update this notification
        notificationManager.notify(1, notification);

        // Sets the values for the broadcastManager
        // Puts the operation's id in the Intent
        intent.putExtra("dataId", id);
        // A progress of -1 marks this broadcast as a status change rather than a progress step.
        intent.putExtra("dataProgress", -1);
        intent.putExtra("dataStatus", downloadStatus);
        intent.putExtra("STATUS_MAP", (Serializable) areaStatuses);
        // Broadcasts the Intent to receivers who have registered
        broadcastManager.sendBroadcast(intent);
    }

    public void updateProgress(final String areaID, final int id, final int progress) {
        Intent intent = new Intent("PL_DOWNLOAD_UPDATE_BROADCAST_ACTION");

        areaStatuses.put(areaID, "activeStatus");

        Intent statusIntent = new Intent(DownloadService.this, DownloadActivity.class);
        statusIntent.setAction("serviceInfo");
        statusIntent.putExtra("areaInfo", (Serializable) areaStatuses);
        statusIntent.putExtra("progressBarInfo", progress);
        PendingIntent statusActivityIntent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            statusActivityIntent = PendingIntent.getActivity(getBaseContext(), 0, statusIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            statusActivityIntent = PendingIntent.getActivity(getBaseContext(), 0, statusIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notificationBuilder.setContentIntent(statusActivityIntent);

        // At 100 the notification switches from the progress bar to the completed text.
        if (progress == 100) {
            notificationBuilder.setContentTitle(getResources().getText(R.string.download_completed));
            notificationBuilder.setContentText(getResources().getText(R.string.preparing_area));
            notificationBuilder.setProgress(0, 0, false);
            notificationBuilder.setOngoing(false);
            notificationBuilder.setAutoCancel(true);
        } else {
            notificationBuilder.setContentTitle(getResources().getText(R.string.app_name));
            notificationBuilder.setContentText(getResources().getText(R.string.download_progress) + " " + progress + "%");
            notificationBuilder.setProgress(100, progress, false);
        }

        // Builds an anonymous Notification object from the builder, and passes it to the NotificationManager
        Notification notification = notificationBuilder.build();

        startForeground(1, notification);
        // And update this notification
        notificationManager.notify(1, notification);

        // Puts the operation's id in the Intent
        intent.putExtra("dataId", id);
        intent.putExtra("dataStatus", "activeStatus");
        intent.putExtra("dataProgress", progress);
        intent.putExtra("STATUS_MAP", (Serializable) areaStatuses);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Synchronized on the instance while activeCount is static. It is incremented on the main
     * thread and decremented on the worker.
     */
    public synchronized void incrementActiveCount() {
        activeCount++;
    }

    public synchronized void decrementActiveCount(){
        activeCount--;
    }
}
