/*
 * Tests GarminExporter as GPXActivity starts it. exporter() walks the Garmin button, Direct GPS
 * and the name "edge", checks that the filepath extra names the copy saved under the app's files
 * directory, then builds the exporter. The tests answer its document picker with a document backed
 * by a byte buffer, or with a cancel, and check what was written, the toast, and that the exporter
 * finishes.
 */
package com.valratix.reptessoler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.valratix.reptessoler.GPXActivityTest.TWO_TRACKS;
import static com.valratix.reptessoler.GPXActivityTest.app;
import static com.valratix.reptessoler.MainActivityTest.click;
import static com.valratix.reptessoler.GPXActivityTest.openTrack;
import static com.valratix.reptessoler.GPXActivityTest.press;
import static com.valratix.reptessoler.GPXActivityTest.saveAs;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import androidx.appcompat.app.AlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GarminExporterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void grantStorage() {
        // The same setup as GPXActivityTest, so storage is granted and the FileProvider cache
        // starts empty.
        GPXActivityTest.prepare();
    }

    /** GPXActivity's Garmin button, "Direct GPS", the name "edge", OK: the exporter it starts. */
    GarminExporter exporter() throws Exception {
        click(openTrack(folder), R.id.ibgarmin);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent start = saveAs("edge");
        assertEquals(GarminExporter.class.getName(), start.getComponent().getClassName());
        // This path saves into the app's files directory, not Downloads; the extra is that file's
        // file: URI, which the exporter parses back to a path.
        File saved = new File(app().getFilesDir(), "gpxdata/edge.gpx");
        assertEquals(saved.toURI().toString(), start.getStringExtra("filepath"));
        return Robolectric.buildActivity(GarminExporter.class, start).setup().get();
    }

    static Intent picker(GarminExporter exporter) {
        // Takes the intent the exporter started for a result, so receiveResult can answer that
        // same request.
        Intent picker = shadowOf(exporter).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/gpx+xml", picker.getType());
        assertEquals("edge.gpx", picker.getStringExtra(Intent.EXTRA_TITLE));
        return picker;
    }

    @Test
    public void directGpsWritesTrackToPickedDocument() throws Exception {
        GarminExporter exporter = exporter();
        Intent picker = picker(exporter);
        // Any content URI works; registering it routes the exporter's openOutputStream to the byte
        // buffer standing for the GPS.
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/GARMIN%3AGPX%2Fedge.gpx");
        ByteArrayOutputStream gps = new ByteArrayOutputStream();
        shadowOf(exporter.getContentResolver()).registerOutputStream(document, gps);
        // Delivers the answer to onActivityResult under the picker's request code.
        shadowOf(exporter).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals(TWO_TRACKS, gps.toString(StandardCharsets.UTF_8.name()));
        assertEquals(app().getString(R.string.filesent), ShadowToast.getTextOfLatestToast());
        assertTrue(exporter.isFinishing());
    }

    @Test
    public void cancelledPickerToastsCanceled() throws Exception {
        GarminExporter exporter = exporter();
        // RESULT_CANCELED with null data exercises the cancel branch, with no output stream
        // opened.
        shadowOf(exporter).receiveResult(picker(exporter), Activity.RESULT_CANCELED, null);
        assertEquals(app().getString(R.string.downloadcanceled), ShadowToast.getTextOfLatestToast());
        assertTrue(exporter.isFinishing());
    }
}
