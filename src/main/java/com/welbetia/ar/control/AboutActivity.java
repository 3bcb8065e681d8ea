/*
 * Shows an about screen as a list of four rows, each a title/description map from buildItem bound
 * to the item_about layout through a SimpleAdapter. A row click is handled by its position: row 0
 * counts taps toward enabling debug options, row 2 opens the policy page in a browser and row 3
 * starts LicensesActivity. Tap counting works directly on the fields of the ListenerSet built in
 * onCreate. Its subscribers hold the open tap sequences, and a sequence reaching capacity calls
 * the listener, which stores the debug option and shows a toast.
 */
package com.welbetia.ar.control;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import app.peaks.ListenerSet;
import app.peaks.Preferences;
import app.peaks.EntryRemover;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AboutActivity extends AppCompatActivity {

    /**
     * Map keys shared by buildItem and the adapter's from array; the adapter finds each row's text
     * by these exact strings, so both sides must use the same fields.
     */
    public String titleKey = "title";
    public String descriptionKey = "description";
    
    // Tap counting for enabling debug options
    public final Integer tapThreshold = 10;
    /**
     * Passed to ListenerSet with tapThreshold; the click handler schedules each sequence's removal
     * with tracker.timeoutMs, a delay that postDelayed reads in milliseconds.
     */
    public final Long tapTimeout = 3000L;
    /**
     * Built in onCreate, so it is null until then; only the row 0 click reads it.
     */
    public ListenerSet tapTracker;

    /**
     * resolveActivity returns null when no installed app handles the view intent; startActivity
     * would then throw, so a toast is shown instead.
     */
    public static void openPolicy(AboutActivity aboutActivity) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("http://www.summit-app.example/policy.html"));
        if (browserIntent.resolveActivity(aboutActivity.getPackageManager()) != null) {
            aboutActivity.startActivity(browserIntent);
        } else {
            Toast.makeText(aboutActivity.getApplicationContext(), R.string.no_browser, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An explicit intent to an activity of this app, so no handler check is made.
     */
    public static void openLicenses(AboutActivity aboutActivity) {
        Intent licensesIntent = new Intent(aboutActivity.getApplicationContext(), LicensesActivity.class);
        aboutActivity.startActivity(licensesIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.about);

        // Called only when a tap sequence reaches the tracker's capacity; the click handler then
        // clears all sequences, so it runs once per completed run of taps.
        tapTracker = new ListenerSet(tapThreshold, tapTimeout, new ListenerSet.Listener() {
            @Override
            public void onEvent() {
                Preferences.setDebugOptions(getApplicationContext(), true);
                Toast.makeText(getApplicationContext(), getString(R.string.debug_options_enabled), Toast.LENGTH_SHORT).show();
            }
        });

        String[] from = {titleKey, descriptionKey};
        // Ids of the views in each item layout, in the order of from
        int[] to = {R.id.title, R.id.description};

        ListView aboutList = findViewById(R.id.aboutList);

        // Row order fixes the positions handled in the click switch below; inserting or moving a
        // row means changing those case numbers.
        List<Map<String, String>> data = new ArrayList<>();
        data.add(buildItem(getString(R.string.app_version), "2.0.8"));
        data.add(buildItem(getString(R.string.app_author), getString(R.string.app_country)));
        data.add(buildItem(getString(R.string.policy_title), getString(R.string.policy_desc)));
        data.add(buildItem(getString(R.string.credit_title), getString(R.string.credit_desc)));

        // R.layout.item_about defines the layout of each item
        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.item_about, from, to);
        aboutList.setAdapter(adapter);
        aboutList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                switch (position) {
                    case 0:

                        // Taps are only counted while debug options are still disabled
                        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("preference_file_key", Context.MODE_PRIVATE);
                        // A missing key reads as false, so taps count until the option has been
                        // stored as true.
                        boolean isActive = prefs.getBoolean("debugOptions", false);

                        if (!isActive) {
                            ListenerSet tracker = tapTracker;
                            // Every pending tap sequence counts this tap; the first one reaching the threshold fires
                            Iterator<ListenerSet.Subscriber> iterator = tracker.subscribers.iterator();
                            while (iterator.hasNext()) {
                                ListenerSet.Subscriber sequence = iterator.next();
                                // Pre-increment: the tap is added before the comparison, so a
                                // sequence fires on the tap that brings its count up to capacity.
                                if (++sequence.count >= tracker.capacity) {
                                    if (tracker.listener != null) {
                                        tracker.listener.onEvent();
                                    }
                                    // Clearing drops every other open sequence, and return skips
                                    // opening a new sequence for this tap.
                                    tracker.subscribers.clear();
                                    return;
                                }
                            }
                            // Each tap that does not fire opens a new sequence with count 1 and
                            // schedules an EntryRemover after tapTimeout. Example: tap 1 opens
                            // sequence A, taps 2 to 9 raise A to 9, and tap 10 raises A to 10 and
                            // fires.
                            ListenerSet.Subscriber newSequence = tracker.new Subscriber();
                            newSequence.count++;
                            newSequence.handler.postDelayed(new EntryRemover(tracker, newSequence), tracker.timeoutMs);
                            tracker.subscribers.add(newSequence);
                        }

                        break;
                    // Row 1 (author) opens nothing; row 2 is the policy, row 3 the credits
                    case 2:
                            openPolicy(AboutActivity.this);
                        break;
                    case 3:
                            openLicenses(AboutActivity.this);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Builds a fresh map per row, with the title under titleKey and the detail under
     * descriptionKey, which is the shape SimpleAdapter reads.
     */
    public final Map<String, String> buildItem(String section, String detail) {
        Map<String, String> item = new HashMap<>();
        item.put(titleKey, section);
        item.put(descriptionKey, detail);
        return item;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar behaves like the back button; any other item goes to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
