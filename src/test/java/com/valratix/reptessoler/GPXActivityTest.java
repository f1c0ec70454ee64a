/*
 * Robolectric tests of GPXActivity. Each test opens a GPX file with a VIEW intent resolved through
 * the manifest, then checks the summary text, the copy kept under the cache's docs folder, and
 * what each button starts. The static helpers prepare, open, openTrack, dialog, press and saveAs
 * are also used by GarminExporterTest. Started intents are read from shadows after the main looper
 * is idled, and dialogs are read as the latest one ShadowDialog saw.
 */
package com.valratix.reptessoler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valratix.reptessoler.MainActivityTest.click;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GPXActivityTest {

    /** Two tracks of two points each, 0.001 degrees of latitude apart. */
    static final String TWO_TRACKS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
            + "<trk><trkseg>\n"
            + "<trkpt lat=\"41.000\" lon=\"2.0\"><ele>100</ele></trkpt>\n"
            + "<trkpt lat=\"41.001\" lon=\"2.0\"><ele>110</ele></trkpt>\n"
            + "</trkseg></trk>\n"
            + "<trk><trkseg>\n"
            + "<trkpt lat=\"41.002\" lon=\"2.0\"><ele>105</ele></trkpt>\n"
            + "<trkpt lat=\"41.003\" lon=\"2.0\"><ele>120</ele></trkpt>\n"
            + "</trkseg></trk>\n"
            + "</gpx>\n";

    /**
     * Prefix of the content URIs that the tests expect for files copied to cacheDir/docs: ride.gpx
     * there is handed on as this prefix plus "ride.gpx".
     */
    static final String PROVIDER = "content://com.valratix.reptessoler.fileprovider/docs/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static Application app() {
        return MainActivityTest.app();
    }

    /**
     * Runs before each test so every test starts with storage granted and an empty FileProvider
     * cache.
     */
    @Before
    public void grantStorage() {
        prepare();
    }

    /**
     * Static so GarminExporterTest can run the same setup before its own tests.
     */
    static void prepare() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FileProvider keeps the cache root of the first test that used it; each test has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Written as UTF-8 so that reading it back with read() gives the same string for comparison.
     */
    static File write(File dir, String name, String content) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Opens the file in GPXActivity as another app's VIEW intent does, through the manifest. */
    static GPXActivity open(File file) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.fromFile(file), "application/gpx+xml");
        // resolveActivity returns null when no manifest filter matches a GPX VIEW, which fails
        // here, so every opened file also checks that entry.
        view.setComponent(app().getPackageManager().resolveActivity(view, 0).activityInfo.getComponentName());
        return Robolectric.buildActivity(GPXActivity.class, view).setup().get();
    }

    GPXActivity openTrack() throws Exception {
        return openTrack(folder);
    }

    /**
     * Static with the folder passed in, so other test classes can supply their own TemporaryFolder
     * rule.
     */
    static GPXActivity openTrack(TemporaryFolder folder) throws Exception {
        return open(write(folder.getRoot(), "ride.gpx", TWO_TRACKS));
    }

    /**
     * The cast fails if the latest dialog is not an androidx AlertDialog.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks a dialog button, lets the main looper run the click's work, and returns the next
     * started intent, or null if none.
     */
    static Intent press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Depth-first search returning the first EditText in the tree, or null; the file-name dialog's
     * field is found without knowing its id.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the name into the file-name dialog and presses OK. */
    static Intent saveAs(String name) {
        // The decor view holds the dialog's whole tree, including the custom field.
        editText(dialog().getWindow().getDecorView()).setText(name);
        return press(AlertDialog.BUTTON_POSITIVE);
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Counts files registered with DownloadManager as completed; each save to Downloads adds one.
     */
    static int completedDownloads() {
        return shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE)).getCompletedDownloadsCount();
    }

    @Test
    public void readsTrackShowsSummaryAndCachesCopy() throws Exception {
        GPXActivity activity = openTrack();
        // The climb is traced across both tracks: 100 to 110 gives +10, 110 to 105 (end of the
        // first track to start of the second) gives -5, 105 to 120 gives +15, so +25 m and -5 m;
        // in feet, 25 m is 82 and 5 m is 16.
        assertEquals("Track information\n"
                        + "Distance: 0.34 km \t 0.21 mi\n"
                        + "Altitude: 100 m - 120 m \t 328 ft - 394 ft\n"
                        + "Climb and descent: +25 m -5 m \t +82 ft -16 ft\n",
                ((TextView) activity.findViewById(R.id.tv1)).getText().toString());
        // The cached copy must equal the original string exactly, which also checks it was not
        // re-encoded.
        assertEquals(TWO_TRACKS, read(new File(app().getCacheDir(), "docs/ride.gpx")));
        assertEquals(app().getString(R.string.gpxfileready), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheCopyIsWrittenWithoutStoragePermission() throws Exception {
        // With storage denied, the copy still lands in the app's own cache directory.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openTrack();
        assertEquals(TWO_TRACKS, read(new File(app().getCacheDir(), "docs/ride.gpx")));
    }

    @Test
    public void fileInAppDataIsRefusedAndButtonsOnlyAskForDownload() throws Exception {
        // A file inside the app's own files directory is refused: no cache copy is made.
        GPXActivity activity = open(write(app().getFilesDir(), "own.gpx", TWO_TRACKS));
        assertFalse(new File(app().getCacheDir(), "docs/own.gpx").exists());
        // All twelve action buttons must each show exactly one mustdownload toast and start
        // nothing.
        int[] buttons = {R.id.ibshare, R.id.ibsave, R.id.ibopen, R.id.ibdrive, R.id.ibrelive, R.id.ibroutes,
                R.id.ibgarmin, R.id.ibfolder, R.id.ibamazfit, R.id.ibmovescount, R.id.ibsuunto, R.id.ibpolarflow};
        for (int id : buttons) {
            int toasts = ShadowToast.shownToastCount();
            assertNull(click(activity, id));
            // Exactly one new toast per click, so no button shows an extra message.
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(app().getString(R.string.mustdownload), ShadowToast.getTextOfLatestToast());
        }
        // None of the buttons may open a dialog either, which covers the Garmin and folder
        // buttons.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void fileThatIsNotGpxToastsParseError() throws Exception {
        open(write(folder.getRoot(), "notes.gpx", "just some notes\n"));
        // gpxfileready for the read, then the parser's error and "GPX null"
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("Error: GPX null", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOpenAndDriveHandOnCachedFile() throws Exception {
        GPXActivity activity = openTrack();
        // Share wraps an ACTION_SEND inside a chooser, and the stream is the provider URI of the
        // cached copy.
        Intent chooser = click(activity, R.id.ibshare);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(PROVIDER + "ride.gpx", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        Intent view = click(activity, R.id.ibopen);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(PROVIDER + "ride.gpx", view.getDataString());
        // The read grant lets the receiving app open the provider URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        Intent drive = click(activity, R.id.ibdrive);
        assertEquals(Intent.ACTION_SEND, drive.getAction());
        assertEquals("com.google.android.apps.docs", drive.getPackage());
        assertEquals(PROVIDER + "ride.gpx", drive.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, so the missing Drive app shows as the installdrive toast and no
        // started intent.
        shadowOf(app()).checkActivities(true);
        assertNull(click(activity, R.id.ibdrive));
        assertEquals(app().getString(R.string.installdrive), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWritesToDownloadsAndRegistersIt() throws Exception {
        click(openTrack(), R.id.ibsave);
        assertEquals(TWO_TRACKS, read(new File(downloads(), "ride.gpx")));
        // Saving to Downloads also registers exactly one completed download.
        assertEquals(1, completedDownloads());
    }

    @Test
    public void appButtonsOpenAppOrItsStorePage() throws Exception {
        GPXActivity activity = openTrack();
        MainActivityTest.installLauncher("cc.relive.reliveapp");
        Intent relive = click(activity, R.id.ibrelive);
        assertEquals(Intent.ACTION_VIEW, relive.getAction());
        assertEquals("cc.relive.reliveapp", relive.getPackage());
        assertEquals(PROVIDER + "ride.gpx", relive.getDataString());

        Intent market = click(activity, R.id.ibroutes);
        assertTrue(market.getDataString().startsWith("market://details?id=de.flosdorf.routenavigation"));

        // No store app: the store's web page opens in a browser.
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addDataScheme("https");
        MainActivityTest.install("org.browser", browser);
        shadowOf(app()).checkActivities(true);
        Intent web = click(activity, R.id.ibsuunto);
        assertTrue(web.getDataString().startsWith("https://play.google.com/store/apps/details?id=com.stt.android.suunto"));
    }

    @Test
    public void garminOffersDirectGpsOrGarminConnect() throws Exception {
        click(openTrack(), R.id.ibgarmin);
        assertEquals(app().getString(R.string.garminordirect),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The positive button leads to the direct-to-GPS export; the negative one here goes to the
        // Garmin Connect store page.
        assertEquals("Direct GPS", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        Intent connect = press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(connect.getDataString().startsWith("market://details?id=com.garmin.android.apps.connectmobile"));
    }

    @Test
    public void folderAsksNameThenSavesOrCancels() throws Exception {
        GPXActivity activity = openTrack();
        click(activity, R.id.ibfolder);
        // The name field is filled with the file's name without its .gpx extension.
        assertEquals("ride", editText(dialog().getWindow().getDecorView()).getText().toString());
        // saveAs returns null: saving to the folder starts no activity.
        assertNull(saveAs("mine"));
        // The typed name gets .gpx added and the file lands in Downloads/gpxdata.
        assertEquals(TWO_TRACKS, read(new File(downloads(), "gpxdata/mine.gpx")));
        assertEquals(1, completedDownloads());
        assertEquals(app().getString(R.string.filegpxdata), ShadowToast.getTextOfLatestToast());

        click(activity, R.id.ibfolder);
        // Pressing the negative button writes nothing and shows the downloadcanceled toast.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(app().getString(R.string.downloadcanceled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceButtonsSaveThenOpenTheirService() throws Exception {
        GPXActivity activity = openTrack();
        MainActivityTest.installLauncher("com.huami.watch.hmwatchmanager");
        click(activity, R.id.ibamazfit);
        // Each service button first asks for a name and saves, then starts its app or web page;
        // each test save is checked afterwards.
        assertEquals("com.huami.watch.hmwatchmanager", saveAs("a").getComponent().getPackageName());
        click(activity, R.id.ibmovescount);
        assertEquals("http://www.movescount.com/map?routes=true", saveAs("m").getDataString());
        click(activity, R.id.ibpolarflow);
        assertEquals("https://flow.polar.com/favorites", saveAs("p").getDataString());
        for (String name : new String[] {"a", "m", "p"}) {
            assertEquals(TWO_TRACKS, read(new File(downloads(), "gpxdata/" + name + ".gpx")));
        }
        // Three saves, three completed downloads.
        assertEquals(3, completedDownloads());
    }
}
