/*
 * Builds the app's start screen: a grid of ten buttons over an embedded WebView that loads the
 * home page, plus a privacy notice shown once. onCreate requests the storage permission, wires
 * every button to this activity as its click listener, configures the WebView and loads the page.
 * onStart runs after onCreate and on each return to the screen, checking a stored flag to decide
 * whether to show the notice. onClick routes each button id to an external app, the system
 * browser, the in-app BrowserActivity or a share sheet.
 */
package com.valratix.reptessoler;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Button references kept as fields; clicks are handled by id in onClick, so these fields are
     * only assigned here.
     */
    Button boto1, boto2, boto3, boto4;
    Button boto5, boto6, boto7, boto8, boto9,boto10;
    /**
     * myIntent is shared by the cases in onClick that open BrowserActivity; each case builds a
     * fresh Intent and overwrites it before use.
     */
    WebView webView; Intent myIntent;

    @Override
    public void onStart(){
        super.onStart();
        // Mode 0 is MODE_PRIVATE, so the flag lives in an app-only preferences file.
        final SharedPreferences settings = getSharedPreferences("localPreferences", 0);
        // A missing key reads as true, so a fresh install shows the notice.
        if(settings.getBoolean("isFirstRun", true)) {
            // The flag is cleared only from the OK button, so closing the dialog another way shows
            // it again on the next onStart.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.privacytitle)
                    .setMessage(R.string.privacymessage)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // commit writes synchronously, so the flag is saved before the dialog
                            // closes.
                            settings.edit().putBoolean("isFirstRun", false).commit();
                        }
                    })
                    .show();
        }
    }
        @Override
        protected void onCreate (Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            // Runs on every creation, so a user who denied the permission is asked again each time
            // the activity is rebuilt.
            isStoragePermissionGranted();
            boto1 = findViewById(R.id.boto1);
            // Every button routes to the single onClick below, which tells them apart by view id.
            findViewById(R.id.boto1).setOnClickListener(this);
            boto2 = findViewById(R.id.boto2);
            findViewById(R.id.boto2).setOnClickListener(this);
            boto3 = findViewById(R.id.boto3);
            findViewById(R.id.boto3).setOnClickListener(this);
            boto4 = findViewById(R.id.boto4);
            findViewById(R.id.boto4).setOnClickListener(this);
            boto5 = findViewById(R.id.boto5);
            findViewById(R.id.boto5).setOnClickListener(this);
            boto6 = findViewById(R.id.boto6);
            findViewById(R.id.boto6).setOnClickListener(this);
            boto7 = findViewById(R.id.boto7);
            findViewById(R.id.boto7).setOnClickListener(this);
            boto8 = findViewById(R.id.boto8);
            findViewById(R.id.boto8).setOnClickListener(this);
            boto9 = findViewById(R.id.boto9);
            findViewById(R.id.boto9).setOnClickListener(this);
            boto10 = findViewById(R.id.boto10);
            findViewById(R.id.boto10).setOnClickListener(this);
            webView = findViewById(R.id.webview);
            final WebSettings webSettings = webView.getSettings();
            // JavaScript and DOM storage are switched on before loadUrl, so the first page load
            // already has them.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setSupportZoom(true);
            // A fixed mobile browser string replaces the default, so the server sees this string
            // rather than the device's own.
            String newUA= "Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.125 Mobile Safari/537.36";
            webSettings.setUserAgentString(newUA);
            // Reading the agent back takes the value the WebView actually holds before it is
            // edited and stored again.
            newUA = webSettings.getUserAgentString();
            // drop the WebView marker from the user agent
            newUA = newUA.replace("; wv", "") ;
            webSettings.setUserAgentString(newUA);
            // Loaded last, after all settings, so the request carries the final user agent.
            webView.loadUrl("https://reptes.example/app/reptes181.html");


        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.boto1:  // invoke the external app
                    // getLaunchIntentForPackage returns null when the package is not installed,
                    // which selects the else branch.
                    PackageManager manager = getPackageManager();
                    Intent launchStrava = manager.getLaunchIntentForPackage("com.strava");
                    if (launchStrava != null) {
                        // NEW_TASK starts the other app in its own task rather than on top of this
                        // one.
                        launchStrava.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(launchStrava);
                        } catch (ActivityNotFoundException e) {
                            // Covers the package existing but its launch activity failing to
                            // start.
                            Toast.makeText(getApplicationContext(), R.string.installstrava, Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), R.string.installstrava, Toast.LENGTH_SHORT).show();
                        // open the store page to install it
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                        storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The market: scheme opens the store listing for the same package id.
                        storeIntent.setData(Uri.parse("market://details?id=com.strava"));
                        try {
                            startActivity(storeIntent);
                        } catch (ActivityNotFoundException e){
                            Toast.makeText(getApplicationContext(), R.string.installstrava, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case R.id.boto2: // download gps
                    // The timestamp is formatted in the device's default time zone.
                    Calendar now = Calendar.getInstance();
                    // "HH" is the 24-hour clock, so 1 AM and 1 PM differ. The value changes every
                    // minute, so the URL differs from minute to minute.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
                    myIntent = new Intent(this,BrowserActivity.class);
                    // The query gets 12 digits, year through minute; at 2:05 PM and 2:06 PM the
                    // value ends in 1405 and 1406.
                    myIntent.putExtra("url", "https://reptes.example/app/bdownload.php?time="+simpleDateFormat.format(new Date(now.getTimeInMillis())));
                    // login and type are plain string flags read by BrowserActivity; this one asks
                    // for no login and a gpx download.
                    myIntent.putExtra("login","no");
                    myIntent.putExtra("type","gpx");
                    startActivity(myIntent);
                    break;
                case R.id.boto3: // map
                    try {
                        // An implicit VIEW intent hands the page to the system browser instead of
                        // BrowserActivity.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://reptes.example/app/bmaps.php")));
                    } catch (ActivityNotFoundException e){
                        // Shown when no app on the device can open http links.
                        Toast.makeText(getApplicationContext(), R.string.installbrowser, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.boto4: // route
                    Intent intentWeb = new Intent(Intent.ACTION_VIEW,Uri.parse("https://reptes.example/app/bruta.php"));
                    try {
                        startActivity(intentWeb);
                    } catch (ActivityNotFoundException e){
                        Toast.makeText(getApplicationContext(), R.string.installbrowser, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // The classification pages are the cases that pass login as yes; the others pass
                // no.
                case R.id.boto5: // classificacio
                    myIntent = new Intent(this,BrowserActivity.class);
                    myIntent.putExtra("url", "https://reptes.example/app/bclasc.php");
                    myIntent.putExtra("login","yes");
                    myIntent.putExtra("type","none");
                    startActivity(myIntent);
                    break;
                case R.id.boto6: // classificacio b
                    myIntent = new Intent(this,BrowserActivity.class);
                    myIntent.putExtra("url", "https://reptes.example/app/bclasb.php");
                    myIntent.putExtra("login","yes");
                    myIntent.putExtra("type","none");
                    startActivity(myIntent);
                    break;
                case R.id.boto7:
                    myIntent = new Intent(this,BrowserActivity.class);
                    myIntent.putExtra("url", "https://reptes.example/app/bdia1.php");
                    myIntent.putExtra("login","no");
                    myIntent.putExtra("type","none");
                    startActivity(myIntent);
                    break;
                case R.id.boto8: //calendari
                    myIntent = new Intent(this,BrowserActivity.class);
                    myIntent.putExtra("url", "https://reptes.example/app/bcal.php");
                    myIntent.putExtra("login","no");
                    myIntent.putExtra("type","none");
                    startActivity(myIntent);
                    break;
                case R.id.boto9: //wikiloc
                    myIntent = new Intent(this,BrowserActivity.class);
                    myIntent.putExtra("url", "https://reptes.example/app/bwikiloc.php");
                    myIntent.putExtra("login","no");
                    myIntent.putExtra("type","none");
                    startActivity(myIntent);
                    break;
                // As the last case it needs no break.
                case R.id.boto10: //share
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,"Els Reptes del Dr. Vidal");
                    shareIntent.putExtra(Intent.EXTRA_TEXT,"Hola, et recomando aquesta app per seguir els Reptes del Dr. Vidal: https://play.google.com/store/apps/details?id=com.example.reptes o aquesta web http://reptes.example/app");
                    // createChooser shows the app picker on every share, even when the user has a
                    // default app for text/plain.
                    startActivity(Intent.createChooser(shareIntent, "Enviar via:"));
            }
        }

    /**
     * Asks for write access to shared storage at runtime where Android requires it.
     */
    private  boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later the grant is checked at runtime.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // The request is asynchronous: the user's answer arrives after this method
                // returns, so false means "not yet granted", not "denied".
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }
}
