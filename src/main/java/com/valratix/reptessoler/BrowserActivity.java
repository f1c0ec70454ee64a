package com.valratix.reptessoler;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * In-app browser. MainActivity starts it with three string extras: "url" (the page), "login"
 * ("yes" lets the page keep its login in cookies) and "type" ("gpx" fetches a GPX that the page
 * offers for download into the public Downloads folder and opens it in GPXActivity).
 */
public class BrowserActivity extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // The site's links open here and not in another browser.
        webView.setWebViewClient(new WebViewClient());
        CookieManager.getInstance().setAcceptCookie("yes".equals(getIntent().getStringExtra("login")));
        if ("gpx".equals(getIntent().getStringExtra("type"))) {
            webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                    new Thread(() -> download(url, contentDisposition, mimetype)).start());
        }
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    // Runs on a background thread; the result goes back to the UI thread.
    private void download(String url, String contentDisposition, String mimetype) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                URLUtil.guessFileName(url, contentDisposition, mimetype));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            } finally {
                connection.disconnect();
            }
            runOnUiThread(() -> {
                Intent intent = new Intent(this, GPXActivity.class);
                intent.setData(Uri.fromFile(file));
                startActivity(intent);
            });
        } catch (IOException e) {
            runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.errorsaving, Toast.LENGTH_SHORT).show());
        }
    }
}
