/*
 * Lists the licence names found in the zipped licenses raw resource and opens LicenceActivity for
 * the tapped one, passing the name as the LICENCE extra.
 */
package com.welbetia.ar.control;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.welbetia.ar.R;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the bundled licences.
 */
public class LicensesActivity extends AppCompatActivity {

    /**
     * The names are kept in a field so the click listener can turn a list position back into a
     * name.
     */
    public List<String> namesArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the layout for the licence list display
        setContentView(R.layout.activity_licenses);
        setTitle(R.string.title_activity_licenses);

        ListView licences = findViewById(R.id.licensesListView);
        ArrayList<String> licencesArray = new ArrayList<>();
        try {
            InputStream in_s = getResources().openRawResource(R.raw.licenses);
            ZipArchiveInputStream zip = new ZipArchiveInputStream(in_s);
            ZipArchiveEntry entry = zip.getNextZipEntry();
            while (entry != null) {
                if (entry.getName().endsWith(".txt")) {
                    // Dropping the 9-character licenses/ prefix and the 4-character .txt suffix
                    // turns licenses/MIT.txt into MIT. LicenceActivity rebuilds the same path from
                    // that name.
                    licencesArray.add(entry.getName().substring(9, entry.getName().length() - 4));
                }
                entry = zip.getNextZipEntry();
            }
        } catch (Exception ex) {
            // Any error stops the scan but keeps the names already collected, so the list can be
            // partial or empty.
            ex.printStackTrace();
        }

        namesArray = licencesArray;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.licence_list_item, R.id.licenceNameLabel, namesArray);

        licences.setAdapter(adapter);

        licences.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The intent is built from the base context, and the name at the tapped position
                // travels as the LICENCE extra.
                Intent licence = new Intent(getBaseContext(), LicenceActivity.class);
                licence.putExtra("LICENCE", namesArray.get(position));
                startActivity(licence);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up button behaves the same as Back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
