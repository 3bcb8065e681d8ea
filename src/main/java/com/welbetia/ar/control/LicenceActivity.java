/*
 * Shows one licence text taken from the zipped licenses raw resource, chosen by the LICENCE extra
 * that LicensesActivity sends. Entries are scanned in order until licenses/<name>.txt is found.
 */
package com.welbetia.ar.control;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welbetia.ar.R;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the text of one licence.
 */
public class LicenceActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the layout for the licence display
        setContentView(R.layout.activity_licence);

        Intent from = getIntent();
        // The same extra names the entry to read and becomes the screen title.
        String licence = from.getStringExtra("LICENCE");
        setTitle(licence);

        TextView licenceContentTextView = findViewById(R.id.licenceTextView);

        String content = null;
        try {
            InputStream in_s = getResources().openRawResource(R.raw.licenses);
            ZipArchiveInputStream zip = new ZipArchiveInputStream(in_s);
            ZipArchiveEntry entry = zip.getNextZipEntry();
            while (entry != null) {
                if (entry.getName().equals("licenses/" + licence + ".txt")) {
                    // The size comes from the entry header. The text is used only when the read
                    // returns exactly that many bytes; otherwise content stays null.
                    int size = (int) entry.getSize();
                    byte[] buffer = new byte[size];
                    // The archive stream hands out an entry in chunks, so it is read until full.
                    int read = IOUtils.read(zip, buffer, 0, size);
                    if (read == size) {
                        // new String decodes the bytes with the platform default charset.
                        content = new String(buffer);
                    }
                    in_s.close();
                    break;
                } else {
                    entry = zip.getNextZipEntry();
                }
            }
        } catch (IOException e) {
            // A read error shows the fallback string. A missing entry leaves content null, so the
            // view shows no text.
            content = getString(R.string.read_licence_fails);
        }

        licenceContentTextView.setText(content);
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
