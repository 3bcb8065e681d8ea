/*
 * Runs app startup before the main AR screen. It gets camera and fine-location permissions granted
 * one at a time, then starts a background handler thread and shows either gyroscope calibration or
 * a loading view. After calibration it takes a stored fake location or starts updates through the
 * shared LocationService singleton. When a location arrives, it opens MainActivity with it after a
 * 500 ms delay on the init thread. The calibration and GPS fragments call back through their
 * listener interfaces, and back, cancel or onDestroy shut the location service and thread down.
 */
package com.welbetia.ar.control;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.location.LocationService;
import app.peaks.Preferences;
import app.ui.LocationTracker;
import app.ui.OpenSettingsClickListener;

import com.welbetia.ar.R;

public class InitActivity extends AppCompatActivity implements CalibrationFragment.CalibrationListener, LookingForGPSFragment.LocationFoundListener {
    /**
     * Checked in array order, so camera is always asked for before fine location.
     */
    public static final String[] REQUIRED_PERMISSIONS = {
            "android.permission.CAMERA",
            "android.permission.ACCESS_FINE_LOCATION"
    };

    /**
     * Cleared once a location is found, so that onDestroy leaves the location service and init
     * thread running while the delayed handoff to MainActivity is still pending.
     */
    public boolean shouldStopEngineOnDestroy = true;
    /**
     * Created only in the all-granted branch of checkPermissionsAndInit; onCalibrated and
     * onLocationFound post to initHandler without a null check, so they rely on that branch having
     * run first.
     */
    public HandlerThread initThread;
    public Handler initHandler;

    /**
     * Set in onCreate and cast back to Activity for the permission request and rationale calls.
     */
    public Context activityContext;

    public LinearLayout calibrationLayout;
    public LinearLayout loadingLayout;

    public LinearLayout gpsSearchLayout;
    public ImageView splashImage;

    public static void navigateToLanding(InitActivity initActivity) {
        initActivity.returnToLanding();
    }

    /**
     * The dialog cannot be cancelled by an outside touch. Allow dismisses it and sends the system
     * request with code 0, whose answer arrives in onRequestPermissionsResult.
     */
    public final void showPermissionDialog(final String permission) {
        int titleId = -1;
        int messageId = -1;

        switch (permission) {
            case "android.permission.CAMERA":
                titleId = R.string.camera_access_required;
                messageId = R.string.need_camera_access;
                break;

            case "android.permission.WRITE_EXTERNAL_STORAGE":
                titleId = R.string.storage_access_required;
                messageId = R.string.need_storage_access;
                break;

            case "android.permission.ACCESS_FINE_LOCATION":
                titleId = R.string.location_access_required;
                messageId = R.string.need_location_access;
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
                .setTitle(getString(titleId))
                .setMessage(getString(messageId))
                .setPositiveButton(getString(R.string.btn_allow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions((Activity) activityContext, new String[]{permission}, 0);
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    finish();
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Replaces the listener set above: back goes to the landing screen
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Goes through returnToLanding, which quits the init thread if it is running,
                    // shuts down location and finishes this activity.
                    InitActivity.navigateToLanding(InitActivity.this);
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }

    @Override
    public void cancel() {
        LocationService.getInstance().callback = null;
        LocationService.getInstance().shutdown();
        finish();
    }

    public final void checkPermissionsAndInit() {
        int i = 0;
        int firstDeniedPermission = -1;
        while (i < REQUIRED_PERMISSIONS.length) {
            // Any value but PERMISSION_GRANTED means denied. Only the first denied
            // permission is asked for, and the result handler re-runs this method to reach the
            // next one.
            if (ContextCompat.checkSelfPermission(this, REQUIRED_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                firstDeniedPermission = i;
                break;
            }
            i++;
        }

        if (firstDeniedPermission >= 0) {
            String permission = REQUIRED_PERMISSIONS[firstDeniedPermission];
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog(permission);
            }
        } else {
            // Initiate engine
            initThread = new HandlerThread("AppInitThread");
            initThread.start();
            initHandler = new Handler(initThread.getLooper());

            splashImage.setVisibility(View.GONE);

            // With the gyroscope in use, calibration starts at once and onCalibrated continues the
            // flow. Otherwise only the loading view shows until startCalibration(View) is called.
            if (WelbeTia.isUsingGyroscope()) {
                calibrationLayout.setVisibility(View.VISIBLE);
                CalibrationFragment calibrationFragment = (CalibrationFragment) getSupportFragmentManager().findFragmentById(R.id.fg_calibration);
                calibrationFragment.startCalibration();
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void returnToLanding() {
        // The null and isAlive checks skip quitting when permissions were never all granted or the
        // thread has already ended.
        if(initThread != null && initThread.isAlive()) {
            initThread.quit();
        }

        LocationService.getInstance().shutdown();

        // Launch landing activity
        Intent intent = new Intent(this, LandingActivity.class);
        // NEW_TASK with CLEAR_TOP removes any activities above an existing LandingActivity in its
        // task instead of stacking a new copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Only request code 1 is handled. RESULT_OK restarts updates and RESULT_CANCELED
            // cancels startup; other codes are ignored.
            case 1:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        LocationService locationService = LocationService.getInstance();
                        // Cleared first, so the settings check that starts the updates is not skipped.
                        LocationService.getInstance().settingsCheckPending = false;
                        // intervalMs is narrowed to int to match the startLocationUpdates
                        // parameter.
                        locationService.startLocationUpdates((int) locationService.intervalMs);
                        return;
                    case Activity.RESULT_CANCELED:
                        LocationService.getInstance().settingsCheckPending = false;
                        cancel();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    @Override
    public void onBackPressed() {
        returnToLanding();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forces the light theme regardless of the system night setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        activityContext = this;
        setContentView(R.layout.activity_initiate_engine);
        calibrationLayout = findViewById(R.id.calibrationLayout);
        loadingLayout = findViewById(R.id.loadingLayout);
        gpsSearchLayout = findViewById(R.id.gpsSearchLayout);

        splashImage = findViewById(R.id.splash_iv);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (shouldStopEngineOnDestroy) {
            // Skipped after onLocationFound, whose posted runnable quits the thread itself once
            // MainActivity is started.
            LocationService.getInstance().shutdown();
            if (initThread != null) {
                initThread.quit();
            }
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs here rather than in onCreate so the views looked up there exist before the
        // all-granted branch hides the splash and shows the next layout.
        checkPermissionsAndInit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result) {
        if (requestCode == 0) {
            // Only the first denied entry is handled before returning, and once all are granted
            // the check runs again.
            for (int i = 0; i < result.length; i++) {
                if (result[i] != PackageManager.PERMISSION_GRANTED) {
                    // When the system still allows a rationale, the explanatory dialog is shown
                    // again. When it returns false, as after a permanent denial, the only way out
                    // offered is a non-cancellable dialog whose button goes to settings.
                    if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) activityContext, permissions[i])) {
                        showPermissionDialog(permissions[i]);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setCancelable(false)
                                .setTitle(getString(R.string.permission_required))
                                .setMessage(getString(R.string.permissions_needed_description))
                                .setPositiveButton(getString(R.string.settings), new OpenSettingsClickListener(this));
                        builder.create().show();
                    }
                    return;
                }
            }
            checkPermissionsAndInit();
        }
    }

    /**
     * Same calibration start as the gyroscope branch of checkPermissionsAndInit, but it first
     * hides the loading view that the non-gyroscope branch showed.
     */
    public void startCalibration(View v) {
        loadingLayout.setVisibility(View.GONE);
        calibrationLayout.setVisibility(View.VISIBLE);
        CalibrationFragment calibrationFragment = (CalibrationFragment) getSupportFragmentManager().findFragmentById(R.id.fg_calibration);
        calibrationFragment.startCalibration();
    }

    @Override
    public void onCalibrated(final AnimationDrawable animationDrawable) {
        // The animation is stopped 500 ms later by a runnable on the init thread, while the
        // calibration layout is hidden right away.
        initHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animationDrawable.stop();
            }
        }, 500);

        calibrationLayout.setVisibility(View.GONE);

        // The fake location is used only when the preference is on and a stored value exists. It
        // is copied into a Location with an empty provider string and fed straight to
        // onLocationFound, so the GPS view is never shown.
        if (Preferences.isFakeLocationUsed(getApplicationContext()) &&
                Preferences.getFakeLocation(getApplicationContext()) != null) {
            // Ignore the fetching location process if the fake location is
            // already set up
            Location location = new Location("");
            location.setLatitude(Preferences.getFakeLocation(getApplicationContext()).latitude);
            location.setLongitude(Preferences.getFakeLocation(getApplicationContext()).longitude);
            location.setAltitude(Preferences.getFakeLocation(getApplicationContext()).altitude);
            onLocationFound(location);
        } else {
            gpsSearchLayout.setVisibility(View.VISIBLE);
            LookingForGPSFragment gpsFragment = (LookingForGPSFragment) getSupportFragmentManager().findFragmentById(R.id.gps_fragment);
            // A new listener is built on each call and registered as the service callback before
            // buildRequest and startLocationUpdates. That order ensures results have a receiver
            // once updates start at the 5000 ms interval.
            gpsFragment.gpsCallback = gpsFragment.new GpsLocationListener();
            LocationService.getInstance().callback = gpsFragment.gpsCallback;
            LocationService.getInstance().buildRequest();
            LocationService.getInstance().startLocationUpdates(5000);
        }
    }

    @Override
    public void onLocationFound(final Location location) {
        shouldStopEngineOnDestroy = false;

        // Detaching the callback here means a later update cannot call onLocationFound a second
        // time while the launch is pending.
        LocationService.getInstance().callback = null;

        // After 500 ms the location is stored in WelbeTia.lastLocation and also wrapped in a
        // LocationTracker extra. MainActivity is started, this activity finishes, and the init
        // thread quits as the runnable's last step.
        initHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(InitActivity.this, MainActivity.class);
                LocationTracker locationTracker = new LocationTracker(location);
                WelbeTia.lastLocation = location;
                intent.putExtra("welbetia.com.ar.LOCATION", locationTracker);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                initThread.quit();
            }
        }, 500);
    }
}
