/*
 * Robolectric tests of MainActivity's start-up and of what buttons boto1 to boto10 start, plus
 * helpers that the other test classes reuse. app() and launch() give the application and a
 * launched main screen; install() and installLauncher() fake other apps on the device; click()
 * presses a view. After a click, click() idles the main looper and returns the next started
 * intent, or null when nothing was started.
 */
package com.valratix.reptessoler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts MainActivity as the launcher does, through the manifest's MAIN/LAUNCHER entry. */
    static MainActivity launch() {
        // The launch intent comes from the manifest's MAIN/LAUNCHER entry, so the test also checks
        // that entry.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Drains every queued start so a test's next getNextStartedActivity sees only what its own
        // click started.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drops the permission request, which the system shows
        }
        return activity;
    }

    /** Plays the part of another app on the device: an activity of that package with the filter. */
    static void install(String packageName, IntentFilter filter) throws Exception {
        // The activity name is made up; adding the activity and then its filter lets
        // package-manager lookups resolve intents to this package.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    static void installLauncher(String packageName) throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        // A MAIN/LAUNCHER filter gives the package a launch intent, as a real installed app would
        // have.
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        install(packageName, filter);
    }

    /**
     * Idling runs whatever the click posted before the started intent is read.
     */
    static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void privacyNoticeShowsOnFirstStartUntilOk() {
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(app().getString(R.string.privacytitle), title.getText().toString());
        // The notice's only answer button is the neutral one, which stores isFirstRun as false in
        // localPreferences.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app().getSharedPreferences("localPreferences", 0).getBoolean("isFirstRun", true));

        launch();
        // No new dialog on the second launch: the latest one is still the dialog from the first
        // launch.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void createAsksForStorageAndLoadsHomePage() {
        MainActivity activity = launch();
        // Start-up requests WRITE_EXTERNAL_STORAGE among its permissions.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("https://reptes.example/app/reptes181.html", shadowOf(webView).getLastLoadedUrl());
        String agent = webView.getSettings().getUserAgentString();
        assertTrue(agent.startsWith("Mozilla/5.0 (Linux; Android 5.0; SM-G900P"));
        // "; wv" is the token that marks a WebView user agent, so the page sees a browser-like
        // agent.
        assertFalse(agent.contains("; wv"));
    }

    @Test
    public void stravaButtonLaunchesAppOrItsStorePage() throws Exception {
        MainActivity activity = launch();
        Intent store = click(activity, R.id.boto1);
        assertEquals(app().getString(R.string.installstrava), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.strava", store.getDataString());

        installLauncher("com.strava");
        Intent strava = click(activity, R.id.boto1);
        assertEquals("com.strava", strava.getComponent().getPackageName());
        // Once installed, Strava is started in a new task.
        assertTrue((strava.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void downloadButtonOpensGpxBrowser() {
        Intent intent = click(launch(), R.id.boto2);
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        // The url carries a time parameter that must be exactly twelve digits.
        assertTrue(intent.getStringExtra("url").matches("https://reptes\\.example/app/bdownload\\.php\\?time=\\d{12}"));
        assertEquals("no", intent.getStringExtra("login"));
        assertEquals("gpx", intent.getStringExtra("type"));
    }

    @Test
    public void mapAndRouteOpenSystemBrowser() {
        MainActivity activity = launch();
        Intent map = click(activity, R.id.boto3);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("https://reptes.example/app/bmaps.php", map.getDataString());
        assertEquals("https://reptes.example/app/bruta.php", click(activity, R.id.boto4).getDataString());

        // With activity checking on, a VIEW that nothing resolves throws, so no browser gives the
        // installbrowser toast and null.
        shadowOf(app()).checkActivities(true);
        assertNull(click(activity, R.id.boto4));
        assertEquals(app().getString(R.string.installbrowser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageButtonsOpenInAppBrowser() {
        MainActivity activity = launch();
        int[] ids = {R.id.boto5, R.id.boto6, R.id.boto7, R.id.boto8, R.id.boto9};
        String[] pages = {"bclasc", "bclasb", "bdia1", "bcal", "bwikiloc"};
        for (int i = 0; i < ids.length; i++) {
            Intent intent = click(activity, ids[i]);
            assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("https://reptes.example/app/" + pages[i] + ".php", intent.getStringExtra("url"));
            // Only the first two pages, boto5 and boto6, let the page keep its login.
            assertEquals(i < 2 ? "yes" : "no", intent.getStringExtra("login"));
            assertEquals("none", intent.getStringExtra("type"));
        }
    }

    @Test
    public void shareButtonOffersChooser() {
        Intent chooser = click(launch(), R.id.boto10);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text must contain the site's address.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://reptes.example/app"));
    }
}
