/*
 * Copies a local GPX file into a document that the user picks. onCreate rebuilds the file from the
 * "filepath" extra and, on a fresh start only, launches ACTION_CREATE_DOCUMENT with the file's
 * name as the suggested title. When the picker answers under CREATE_DOCUMENT, onActivityResult
 * streams the file into the returned URI with BrowserActivity.copy, shows a toast for the outcome
 * and finishes the activity.
 */
package com.valratix.reptessoler;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts the GPX named by the "filepath" extra (a file: URI) onto a GPS: the system's document
 * picker shows a GPS plugged in by USB as storage, and the chosen document gets the file's bytes.
 */
public class GarminExporter extends AppCompatActivity {

    static final int CREATE_DOCUMENT = 1;
    File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is a file: URI string, so getPath gives back the local path; a missing extra
        // makes Uri.parse fail here.
        file = new File(Uri.parse(getIntent().getStringExtra("filepath")).getPath());
        // Skipped when the activity is recreated so the picker is not opened a second time; the
        // new instance still rebuilds file above before the result arrives.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/gpx+xml");
            intent.putExtra(Intent.EXTRA_TITLE, file.getName());
            startActivityForResult(intent, CREATE_DOCUMENT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CREATE_DOCUMENT) {
            return;
        }
        // A cancelled picker answers RESULT_CANCELED and may give no data, so every one of these
        // cases counts as cancelled.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            Toast.makeText(getApplicationContext(), R.string.downloadcanceled, Toast.LENGTH_SHORT).show();
        } else {
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                BrowserActivity.copy(in, out);
                Toast.makeText(getApplicationContext(), R.string.filesent, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), R.string.errorsaving, Toast.LENGTH_SHORT).show();
            }
        }
        // Runs after success, cancel and I/O error alike, so the exporter never stays on screen.
        finish();
    }
}
