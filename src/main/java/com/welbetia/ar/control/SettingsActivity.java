/*
 * Shows a three-entry settings list built from title and description maps, and routes taps by list
 * position. Entry 0 opens an email chooser for feedback, entry 1 opens the tutorial flagged as
 * coming from here, and entry 2 opens the about screen. The position cases must follow the order
 * in which items are added in onCreate.
 */
package com.welbetia.ar.control;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welbetia.ar.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list based settings menu using the SimpleAdapter
 */
public class SettingsActivity extends AppCompatActivity
{
    public String titleKey = "title";
    public String descriptionKey = "description";

    /**
     * This extra key must match the one TutorialActivity reads; when it is true, the tutorial
     * hides its show-again checkbox and just closes when done.
     */
    public static void openTutorial(SettingsActivity activity) {
        Intent intent = new Intent(activity, TutorialActivity.class);
        intent.putExtra("turorialFromAbout", true);
        activity.startActivity(intent);

    }

    public static void openAbout(SettingsActivity activity) {
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The key order pairs the title with list_content and the description with list_desc;
        // createItem must use the same keys.
        String [] keys = new String[]{titleKey, descriptionKey};
        ListView settingsLy= findViewById(R.id.settingsListView);

        List<Map<String, String>> data = new ArrayList<>();
        data.add(createItem(getString(R.string.feedback),getString(R.string.feedback_description)));
        // Tutorial and about carry an empty description, so their second line is blank.
        data.add(createItem(getString(R.string.tutorial),""));
        data.add(createItem(getString(R.string.about),""));

        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.list_item_dual_text, keys,
                new int[]{R.id.list_content,
                        R.id.list_desc});
        settingsLy.setAdapter(adapter);
        settingsLy.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Position follows the data list order above: 0 feedback, 1 tutorial, 2 about.
                switch (position) {
                    case 0:
                        Context context = SettingsActivity.this;
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

                        // Subject and body are set both as extras and in the mailto query, so mail
                        // apps that read either one get them.
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.peaks_feedback));
                        // The version "2.0.8" is also written in WelbeTia and
                        // SplashScreenActivity; keep all three in step.
                        String text = context.getString(R.string.feedback_text_pre) + "\n\n\n"
                                + context.getString(R.string.general_feedback) + "\n"
                                + context.getString(R.string.feedback_version) + ": " + "2.0.8" + "\n"
                                + context.getString(R.string.os_version) + ": " + WelbeTia.getOsVersion() + "\n"
                                + context.getString(R.string.device_model) + ": " + WelbeTia.getDeviceModel() + "\n";
                        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                        emailIntent.setData(Uri.parse("mailto:"+context.getString(R.string.feedback_mail)+"?subject="+context.getString(R.string.peaks_feedback)+"&body="+text));

                        // When no app handles the SENDTO intent, the ActivityNotFoundException is
                        // caught and a short toast is shown instead.
                        try {
                            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.feedback)));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(context.getApplicationContext(), context.getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 2:
                        SettingsActivity.openAbout(SettingsActivity.this);
                        break;
                    case 1:
                        SettingsActivity.openTutorial(SettingsActivity.this);
                        break;

                }
            }
        });

    }

    /**
     * Creates a list item mapping the title and description keys to the given values
     */
    public final Map<String,String> createItem(String title, String description)
    {
        // A new map is made for each item, so each row holds its own values.
        HashMap<String, String> item = new HashMap<>();
        item.put(titleKey, title);
        item.put(descriptionKey, description);
        return item;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar home arrow behaves like back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
