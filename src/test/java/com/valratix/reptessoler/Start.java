/*
 * Prints to standard output what MainActivity shows at launch: the title of the latest dialog if
 * any, the label of buttons boto1 to boto10, and the page its WebView loaded. When the gpx system
 * property is set, it also opens that file in GPXActivity as a VIEW intent would, then prints the
 * summary text and every toast shown in the app during the run.
 */
package com.valratix.reptessoler;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The start: `mvn test -Dtest=Start [-Dgpx=FILE]`. It plays the host's part only: launches the
 * main screen as the launcher would and prints what it shows, and opens the given GPX file in the
 * GPX screen as another app's VIEW intent would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Null when no dialog was shown, and then no notice line is printed.
        Dialog notice = ShadowDialog.getLatestDialog();
        if (notice != null) {
            TextView title = notice.findViewById(androidx.appcompat.R.id.alertTitle);
            System.out.println("Notice: " + title.getText());
        }
        int[] buttons = {R.id.boto1, R.id.boto2, R.id.boto3, R.id.boto4, R.id.boto5,
                R.id.boto6, R.id.boto7, R.id.boto8, R.id.boto9, R.id.boto10};
        for (int id : buttons) {
            System.out.println("Button: " + ((Button) main.findViewById(id)).getText());
        }
        WebView webView = main.findViewById(R.id.webview);
        System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());

        String gpx = System.getProperty("gpx");
        if (gpx != null) {
            // Grants storage first, as GPXActivityTest does, before the screen reads the file.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Intent view = new Intent(Intent.ACTION_VIEW);
            // getAbsoluteFile turns a path relative to the working directory into a full file:
            // URI.
            view.setDataAndType(Uri.fromFile(new File(gpx).getAbsoluteFile()), "application/gpx+xml");
            // Resolving through the manifest fails here if no GPX VIEW filter matches.
            view.setComponent(app.getPackageManager().resolveActivity(view, 0).activityInfo.getComponentName());
            GPXActivity screen = Robolectric.buildActivity(GPXActivity.class, view).setup().get();
            System.out.println(((TextView) screen.findViewById(R.id.tv1)).getText());
            // The list covers the whole app, so toasts from the main screen print as well.
            for (Toast toast : shadowOf(app).getShownToasts()) {
                // The toast's text is read from a field of its shadow.
                System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
            }
        }
    }
}
