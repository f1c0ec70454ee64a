/*
 * Robolectric tests of BrowserActivity, each reached through a real MainActivity button so the
 * extras are the ones MainActivity builds. One test checks the loaded URL, the cookie setting and
 * the download listener per button. Two tests feed the GPX download listener URLs served by a
 * local HttpServer and check the saved file and started GPXActivity, or the error toast.
 * download() polls because the activity fetches on its own thread and posts the result to the main
 * looper, which runs only when idled.
 */
package com.valratix.reptessoler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /**
     * The exact bytes the server sends; the saved file must equal them byte for byte.
     */
    static final byte[] GPX = "<gpx version=\"1.1\"><trk><trkseg><trkpt lat=\"41\" lon=\"2\"/></trkseg></trk></gpx>\n"
            .getBytes(StandardCharsets.UTF_8);

    HttpServer server;

    /**
     * Each test that calls serve() owns one server on a free port; the null check covers tests
     * that never start one.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    static BrowserActivity browserFrom(int button) {
        Intent intent = MainActivityTest.click(MainActivityTest.launch(), button);
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    /** Serves the GPX at /x (named x.gpx by Content-Disposition); any other path answers 404. */
    String serve() throws Exception {
        // Port 0 lets the OS pick a free port; serve() returns the base URL carrying it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/x")) {
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"x.gpx\"");
                exchange.sendResponseHeaders(200, GPX.length);
                exchange.getResponseBody().write(GPX);
            } else {
                // A length of -1 sends no body; the 404 makes getInputStream throw an IOException,
                // which the activity turns into the errorsaving toast.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Hands the page's download to the browser and waits for its result on the UI thread. */
    static Intent download(BrowserActivity browser, String url) throws Exception {
        // The count taken before the call lets a new toast be told apart from earlier ones.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(browser.webView).getDownloadListener()
                .onDownloadStart(url, "agent", "attachment; filename=\"x.gpx\"", "application/gpx+xml", GPX.length);
        // Up to 1000 rounds of 10 ms, about ten seconds, each idling the main looper so a result
        // posted with runOnUiThread can run.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(browser).getNextStartedActivity();
            // Returns null when only a toast appeared, which is how the failure test sees the
            // error path.
            if (next != null || ShadowToast.shownToastCount() > toasts) {
                return next;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the download gave no result");
    }

    @Test
    public void loginPagesKeepCookiesOthersDoNot() {
        BrowserActivity classification = browserFrom(R.id.boto5);
        assertEquals("https://reptes.example/app/bclasc.php", shadowOf(classification.webView).getLastLoadedUrl());
        // CookieManager is one shared instance, so each assertion reads the setting left by the
        // activity created just before it.
        assertTrue(CookieManager.getInstance().acceptCookie());

        BrowserActivity day = browserFrom(R.id.boto7);
        assertEquals("https://reptes.example/app/bdia1.php", shadowOf(day.webView).getLastLoadedUrl());
        assertFalse(CookieManager.getInstance().acceptCookie());
        // The listener is set only for type "gpx"; this button sends "none".
        assertNull(shadowOf(day.webView).getDownloadListener());
    }

    @Test
    public void gpxDownloadIsSavedAndOpened() throws Exception {
        BrowserActivity browser = browserFrom(R.id.boto2);
        Intent gpx = download(browser, serve() + "/x");
        // The name comes from URLUtil.guessFileName reading the Content-Disposition handed to the
        // listener.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "x.gpx");
        assertArrayEquals(GPX, Files.readAllBytes(file.toPath()));
        assertEquals(GPXActivity.class.getName(), gpx.getComponent().getClassName());
        assertEquals(Uri.fromFile(file), gpx.getData());
    }

    @Test
    public void failedDownloadToastsError() throws Exception {
        BrowserActivity browser = browserFrom(R.id.boto2);
        assertNull(download(browser, serve() + "/missing"));
        assertEquals(browser.getString(R.string.errorsaving), ShadowToast.getTextOfLatestToast());
    }
}
