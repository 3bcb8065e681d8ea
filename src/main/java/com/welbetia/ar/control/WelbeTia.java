/*
 * Application subclass whose onCreate sets up process-wide static state that other screens read.
 * That state covers the font interceptor, sensor capability flags, a persisted random device id,
 * first-run defaults in "preference_file_key", the unit and label formatters, and the
 * computer-vision threshold. appContext is set early in onCreate, and isUsingGyroscope,
 * saveGyroscopeSetting and getDeviceInfo depend on that run having happened. The distance and
 * altitude mode setters only swap the static formatter and do not write the preferences.
 */
package com.welbetia.ar.control;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.peaks.DistanceFormatter;
import app.peaks.FieldOfView;
import app.peaks.ImperialDistanceFormatter;
import app.peaks.LabelFormatter;
import app.peaks.MetricDistanceFormatter;
import app.peaks.OfflineStorage;
import app.peaks.PeakOverlay;
import app.peaks.PreviewSize;
import app.peaks.PrimaryLabelFormatter;
import app.peaks.SecondaryLabelFormatter;
import app.ui.AcquisitionStateHolder;
import app.ui.NavDrawerListener;
import app.ui.SessionController;
import app.ui.SensorOrientation;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.appcompat.app.AppCompatDelegate;

import com.welbetia.ar.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.io.File;
import java.util.List;
import java.util.UUID;

import app.feature.FeatureExtractor;

public class WelbeTia extends Application
{
    public static String deviceId;
    public static FirebaseAnalytics analytics;
    /**
     * True when a rotation-vector sensor exists, set in onCreate; also the default for the
     * usingGyroscope preference.
     */
    public static boolean hasGyroscope;
    public static boolean hasSecondarySensor;
    public static Context appContext;
    public static FieldOfView fieldOfView;
    public static PreviewSize cameraView;
    public static PreviewSize overlayView;
    public static PreviewSize mapView;
    public static double screenDiagonalInches;
    public static final NavDrawerListener drawerListener = NavDrawerListener.INSTANCE;
    public static final SensorOrientation sensorProvider = SensorOrientation.INSTANCE;
    public static final AcquisitionStateHolder acquisitionStateHolder = AcquisitionStateHolder.INSTANCE;
    public static Location lastLocation = null;
    public static final SessionController sessionController = SessionController.INSTANCE;
    public static final PeakOverlay peakOverlay = PeakOverlay.INSTANCE;
    public static int searchModeCode = 3;
    public static int maxVisiblePeaks = 2;
    public static float viewRange = 7.5F;
    public static boolean debugMode=false;
    public static int rangeStep=5;
    public static boolean matchingPaused=true;
    public static LabelFormatter labelFormat = null;
    public static DistanceFormatter unitFormat = null;
    public static List<File> sequenceQueue;


    /**
     * Returns the field of view the app is using
     */
    public static FieldOfView getFieldOfView() {
        return fieldOfView;
    }

    public static PreviewSize getCameraView() {
        return cameraView;
    }

    /**
     * Checks if the app is using the gyroscope for the peak tracking
     * Depends both on phone sensors and user preference
     * @return true if the app is using the gyroscope in the
     * current session
     */
    public static boolean isUsingGyroscope()
    {
        // Returns the stored choice, or hasGyroscope when none is stored. onCreate writes the
        // preference only on devices with the sensor, so a device without it reads false through
        // this default.
        SharedPreferences sharedPref = appContext.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE);
        return sharedPref.getBoolean("usingGyroscope", hasGyroscope);
    }

    /**
     * Throws until onCreate has loaded or created deviceId.
     */
    public static String getDeviceInfo()
    {
        if (deviceId != null) {
            StringBuilder b = new StringBuilder();
            b.append("Device ");
            b.append(deviceId);
            return b.toString();
        } else {
            throw new RuntimeException("Application has not been initialized");
        }
    }

    public static String getDeviceModel()
    {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        // Avoids repeating the maker: with manufacturer "M" and model "M 5" the result is "M 5";
        // with model "X5" it is "M X5".
        if (!model.startsWith(manufacturer)) {
            return manufacturer + " " + model;
        } else {
            return model;
        }
    }

    public static String getOsVersion()
    {
        StringBuilder builder = new StringBuilder();

        try {
            builder.append(Build.VERSION.RELEASE);
        }
        catch (NumberFormatException nfe) {
            builder.append("Unknown");
        }

        return builder.toString();
    }

    public static String getVersionInfo()
    {
        String mibFullVersion = "2.0.8";
        String[] values = mibFullVersion.split("-");
        values[0] = String.format("%1$s(%2$s)",values[0], 55);

        // Produces "WelbeTia/2.0.8 (<model>; Android <release>)". Only the version string is used,
        // not values.
        return String.format("WelbeTia/%1$s (%2$s; Android %3$s)",mibFullVersion,WelbeTia.getDeviceModel(),getOsVersion());
    }

    public static void saveGyroscopeSetting(boolean useGyroscope)
    {
        // Ignored on devices without a rotation-vector sensor, so the preference is never written
        // there.
        if(hasGyroscope) {
            SharedPreferences sharedPref = appContext.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("usingGyroscope", useGyroscope);
            editor.apply();
        }
    }

    /**
     * Selects the peak label formatter, the one matching the
     * peaksDistanceOverAltitude setting when true
     */
    public static void setDistanceMode(boolean distanceOverAltitude) {
        // true selects PrimaryLabelFormatter (the distance), matching the onCreate mapping of
        // peaksDistanceOverAltitude.
        if(distanceOverAltitude) {
            // Only the static field changes; the stored peaksDistanceOverAltitude value is left as
            // it was.
            labelFormat = app.peaks.PrimaryLabelFormatter.INSTANCE;
        } else {
            labelFormat = app.peaks.SecondaryLabelFormatter.INSTANCE;
        }
    }

    /**
     * Selects the altitude formatter, the one matching the
     * metricsEEUUOption setting when true
     */
    public static void setAltitudeMode(boolean useImperial) {
        // true selects ImperialDistanceFormatter, matching the onCreate mapping of
        // metricsEEUUOption.
        if(useImperial) {
            // Only the static formatter is swapped; metricsEEUUOption is not written.
            unitFormat = app.peaks.ImperialDistanceFormatter.INSTANCE;
        } else {
            unitFormat = app.peaks.MetricDistanceFormatter.INSTANCE;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        //set the default night mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Set before anything that reads it, including saveGyroscopeSetting further down.
        appContext = this;

        // Must run before views are inflated so the default Roboto font applies;
        // SplashScreenActivity wraps its base context to pick it up.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/Roboto-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        //detect if device has a rotation vector sensor
        SensorManager mSensorManager = (SensorManager) appContext.getSystemService(SENSOR_SERVICE);
        // Only the rotation-vector sensor is checked here, not a gyroscope sensor type.
        hasGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null;

        hasSecondarySensor = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // The second flag checks for the geomagnetic rotation vector, and only from KitKat on;
            // older versions keep false.
            hasSecondarySensor = ((SensorManager) appContext.getSystemService(SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) != null;
        }

        // attempt to load device ID from preferences
        SharedPreferences sharedPref = getSharedPreferences("preference_file_key", Context.MODE_PRIVATE);
        // A random UUID is stored on first launch and reused afterwards, so the id stays the same
        // until the app's preferences are cleared.
        deviceId = sharedPref.getString("DEVICE_ID", null);


        if (deviceId == null) {
            // not found, save a new one
            deviceId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("DEVICE_ID", deviceId);
            editor.apply();
        }

        //initialize shared pref in case device has gyroscope
        if(!sharedPref.contains("usingGyroscope")) {
            // First-run default; on devices without the sensor this writes nothing, as
            // saveGyroscopeSetting skips them.
            saveGyroscopeSetting(hasGyroscope);
        }

        // First-run default by SIM country: an empty ISO code, or "us" in any case, picks imperial
        // units, so "US" gives true and "de" gives false.
        if (!sharedPref.contains("metricsEEUUOption")) {
            TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            String countryCodeValue = tm.getSimCountryIso();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("metricsEEUUOption", countryCodeValue.isEmpty() || countryCodeValue.toLowerCase().equals("us"));
            editor.apply();
        }

        // Defaults to true, which selects the primary (distance) label formatter below.
        if(!sharedPref.contains("peaksDistanceOverAltitude")) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("peaksDistanceOverAltitude", true);
            editor.apply();
        }

        if(!sharedPref.contains("PEAKS_LANGUAGE")) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("PEAKS_LANGUAGE", "PEAKS_LANGUAGE_DEFAULT");
            editor.apply();
        }

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        //initialize formatters
        unitFormat = sharedPref.getBoolean("metricsEEUUOption", false)?
                app.peaks.ImperialDistanceFormatter.INSTANCE : app.peaks.MetricDistanceFormatter.INSTANCE;
        // By this point both keys have been written, so these reads return the stored choices;
        // true selects the Imperial and Primary formatters.
        labelFormat = sharedPref.getBoolean("peaksDistanceOverAltitude", true)?
                app.peaks.PrimaryLabelFormatter.INSTANCE : app.peaks.SecondaryLabelFormatter.INSTANCE;

        //initialize offline storage
        OfflineStorage.maybeShowStorageMessage(appContext);

        //initialize Computer Vision settings
        int defaultThreshold = getSharedPreferences("WelbeTiaConfig", Context.MODE_PRIVATE).getInt("defaultCVThreshold",162);
        // Read from the separate "WelbeTiaConfig" file; 162 is used when the key is absent.
        FeatureExtractor.setDefaultThreshold(defaultThreshold);

        // Logging the storage option is best effort; any exception from it is ignored so startup
        // continues.
        try {
            FirebaseCrashlytics.getInstance().log("storage used" + OfflineStorage.getStorageOption(appContext));
        }
        catch (Exception e) {
            //in case of exception nothing to do
        }
    }
}
