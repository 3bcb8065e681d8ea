/*
 * Shows the version and a device and date info line, then launches LandingActivity 2.5 seconds
 * after each resume. The pending launch sits on the handler field, which onPause and
 * onSaveInstanceState clear. Leaving the screen therefore cancels the launch, and the next resume
 * schedules it again.
 */
package com.welbetia.ar.control;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.util.AppUtils;

import com.welbetia.ar.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Splash screen activity
 */
public class SplashScreenActivity extends AppCompatActivity
{

    /**
     * Wrapping lets the Calligraphy interceptor configured in WelbeTia.onCreate apply the default
     * font to this screen.
     */
    @Override
    public void attachBaseContext(Context newBase) { super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase)); }

    public Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Tablets are locked to landscape; other devices follow the sensor within portrait.
        if (AppUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.activity_splash_screen);
        TextView versionText = findViewById(R.id.versionInfoTextview);
        versionText.setText(getString(R.string.version)+ "2.0.8");
        versionText.setShadowLayer(6, 0, 0, ContextCompat.getColor(this,R.color.accent_material_light));

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        String currentDate = dateFormat.format(new Date());

        TextView infoText = findViewById(R.id.splashInfoText);

        // The info string gets the current date in the default locale, the upper-cased
        // manufacturer plus model, and two fixed values.
        infoText.setText(getString(R.string.splash_info,currentDate,Build.MANUFACTURER.toUpperCase()+" "+ Build.MODEL, "0.3.6","17/12/2016"));
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        final Intent intent = new Intent(this, LandingActivity.class);
        // NEW_TASK with CLEAR_TASK clears this task, so back from the landing screen does not
        // return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        //send handler to main looper to launch first page
        final Handler mainHandler = handler = new Handler(this.getMainLooper());

        // The handler is kept in the field so onPause can cancel this;
        // removeCallbacksAndMessages(null) drops every pending item on that handler.
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
            }
        };
        mainHandler.postDelayed(myRunnable, 2500); //2.5 seconds delay
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the pending launch when the user leaves, by back too; the next onPostResume
        // schedules it again.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Also cancels the launch when state is saved, so it cannot start once the activity is
        // stopping.
        super.onSaveInstanceState(outState);
        handler.removeCallbacksAndMessages(null);
    }
}
