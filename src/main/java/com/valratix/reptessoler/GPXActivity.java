/*
 * Lets the user take a GPX track file opened from another app and show its summary, share it, save
 * it or send it to other apps. onCreate reads the file named by the launching intent's data URI
 * into ContentGPX, writes a copy under the cache "docs" folder and parses the text to show
 * distance, altitude range and climb in tv1. Each button in onClick checks Dataget, which is set
 * only by a successful read. Sharing, viewing and handing the track to other apps use a
 * FileProvider URI for the cache copy. Saves write ContentGPX to public storage or internal files
 * under a user-chosen name, then may open a target app or an exporter activity.
 */
package com.valratix.reptessoler;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.ticofab.androidgpxparser.parser.GPXParser;
import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.widget.Toast.makeText;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toRadians;

/**
 * Single screen that owns every step from reading the incoming file to exporting it, with all
 * shared state kept in fields set by onCreate and the dialogs.
 */
public class GPXActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText et1;
    private TextView tv1;
    private TextView par1;
    private WebView webview;
    private ImageButton ibibpindex;

    // GPX file variables
    File myFile;
    Uri contentUri0;
    Uri contentUri;

    static final String FOLDER_NAME = "docs";
    static final String AUTHORITIES_NAME = "{applicationId}.fileprovider";

    /**
     * Name of the cached copy under cache/docs; onClick rebuilds that path from this field, so it
     * must keep matching the name saveFiletoCache wrote, which it does while it equals the
     * original nomfitxer.
     */
    String file_name = "data.gpx";
    /**
     * Name chosen in a file-name dialog plus ".gpx". It is read only by the gpxdata saves, after
     * the dialog's OK button sets it.
     */
    String file_name_user = "data.gpx";

    /**
     * These three flags pick which page or app saveFileTogpxdata opens after a successful save.
     * onClick sets all three before each save dialog, so a choice made by one button never carries
     * over to the next.
     */
    Boolean openamazfit = false;
    Boolean openmovescount = false;
    Boolean openpolarflow = false;
    String stravalink;
    String webtitle;
    String file_name_user_noextension;
    /**
     * Full GPX text, one line at a time with a newline after each. Every save, the cache copy and
     * the summary parse use this single copy.
     */
    String ContentGPX = "Empty";
    String Identificador = "0";
    String title;
    /**
     * Last path segment of the incoming URI. enterFileNameandSave later strips a trailing ".gpx"
     * from it in place, so later readers such as the upload subject see the shorter name.
     */
    String nomfitxer;
    StringBuilder GPXinfo = new StringBuilder();
    Double alcadapuntnum;
    /**
     * True only after readfileandsavetocacheRoute reads the whole file; every button checks it
     * before touching the cache copy or ContentGPX.
     */
    Boolean Dataget = false;
    Double alcadapuntnumant = 0.0;
    String actualfilepath = "";
    ProgressDialog progressDialog;
    String posts ="";


    String GPXtitle;
    private FirebaseAnalytics mFirebaseAnalytics;
    String app_prefix ="rs"; //prefix of the app to identify it in the analytics events


    /**
     * Sets up the views and listeners, then loads the file. The activity must be started with a
     * data URI whose path names a readable file; a missing URI ends in a null dereference here.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gpx);


        //get firebase analytics

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // This asks for the storage permission early, before any save to the public folders.
        isStoragePermissionGranted();

        et1 = findViewById(R.id.et1);
        tv1 = findViewById(R.id.tv1);
        par1 = findViewById(R.id.parametre);
        webview = findViewById(R.id.webView);
        tv1.setText(R.string.version); //versió

        View ibrelive = findViewById(R.id.ibrelive);
        ibrelive.setOnClickListener(this);
        View ibroutes = findViewById(R.id.ibroutes);
        ibroutes.setOnClickListener(this);

        View IbShare = findViewById(R.id.ibshare);
        IbShare.setOnClickListener(this);
        View IbSave = findViewById(R.id.ibsave);
        IbSave.setOnClickListener(this);
        View IbDrive = findViewById(R.id.ibdrive);
        IbDrive.setOnClickListener(this);
        View Ibopen = findViewById(R.id.ibopen);
        Ibopen.setOnClickListener(this);
        View Ibgarmin = findViewById(R.id.ibgarmin);
        Ibgarmin.setOnClickListener(this);

        View IbFolder = findViewById(R.id.ibfolder);
        IbFolder.setOnClickListener(this);



        View ibamazfit = findViewById(R.id.ibamazfit);
        ibamazfit.setOnClickListener(this);

        View ibmovescount = findViewById(R.id.ibmovescount);
        ibmovescount.setOnClickListener(this);

        View ibsuunto = findViewById(R.id.ibsuunto);
        ibsuunto.setOnClickListener(this);

        View ibpolarflow = findViewById(R.id.ibpolarflow);
        ibpolarflow.setOnClickListener(this);

        //get file data

        contentUri0 = getIntent().getData();
        // The URI path is treated directly as a file system path. For a path ending in
        // "/Download/ride.gpx", nomfitxer and file_name both become "ride.gpx".
        myFile = new File(contentUri0.getPath());
        String str = contentUri0.getPath();
        nomfitxer = str.substring(str.lastIndexOf("/")+1);
        file_name = nomfitxer;

        // The read must come first, because getgpxinfo parses ContentGPX, which holds the file
        // text only after a successful read.
        readfileandsavetocacheRoute(myFile);  //read GPX file and store shareable content
        getgpxinfo();   //get track info
        //end read file


        et1.setVisibility(View.GONE); //hide unneeded objects
    }

    /**
     * Dispatches each button. File-based actions rebuild cache/docs/file_name to reach the copy
     * written at startup. Save-and-open actions only set the target flags and open the name
     * dialog, and the dialog's OK button performs the save.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibshare:
                if (Dataget) {
                    File docsFolder = new File(getCacheDir(), FOLDER_NAME);
                    File file = new File(docsFolder, file_name);
                    shareGPX(file);
                } else Toast.makeText(getApplicationContext(), R.string.mustdownload, Toast.LENGTH_SHORT).show();
                break;
            case R.id.ibsave:
                if (Dataget) {
                    // The success message below appears straight after this call, whether or not
                    // permission was granted.
                    saveFileToDownloads(this, ContentGPX);
                    Toast.makeText(getApplicationContext(), R.string.filedownloadfolder, Toast.LENGTH_SHORT).show();
                    tv1.setText(R.string.filedownloadfolder);
                } else Toast.makeText(getApplicationContext(), R.string.mustdownload, Toast.LENGTH_SHORT).show();
                break;
            case R.id.ibopen:
                if (Dataget) {
                    File docsFolder = new File(getCacheDir(), FOLDER_NAME);
                    File file = new File(docsFolder, file_name);
                    openGPX(file);
                } else Toast.makeText(getApplicationContext(), R.string.mustdownload, Toast.LENGTH_SHORT).show();
                break;
            case R.id.ibdrive:

                if (Dataget) {
                    Toast.makeText(getApplicationContext(), "Google Drive", Toast.LENGTH_SHORT).show();
                    File docsFolder = new File(getCacheDir(), FOLDER_NAME);
                    File file = new File(docsFolder, file_name);
                    saveDrive(file);
                } else Toast.makeText(getApplicationContext(), R.string.mustdownload, Toast.LENGTH_SHORT).show();
                break;
            case R.id.ibrelive:
                if (Dataget) {
                    Toast.makeText(getApplicationContext(), "Relive CC", Toast.LENGTH_SHORT).show();
                    File docsFolder = new File(getCacheDir(), FOLDER_NAME);
                    File file = new File(docsFolder, file_name);
                    openApp("cc.relive.reliveapp", "Relive: Run, Ride, Hike & more", file);
                } else Toast.makeText(getApplicationContext(), R.string.mustdownload, Toast.LENGTH_SHORT).show();
                break;
            case R.id.ibroutes:
                if (Dataget) {
                    Toast.makeText(getApplicationContext(), "Routes", Toast.LENGTH_SHORT).show();
                    File docsFolder = new File(getCacheDir(), FOLDER_NAME);
                    File file = new File(docsFolder, file_name);
                    openApp("de.flosdorf.routenavigation", "Routes", file);
                } else Toast.makeText(getApplicationContext(), R.string.mustdownload, Toast.LENGTH_SHORT).show();
                break;
            case R.id.ibgarmin:
                if (Dataget) {
                    Toast.makeText(getApplicationContext(), "Garmin Connect", Toast.LENGTH_SHORT).show();
                    File docsFolder = new File(getCacheDir(), FOLDER_NAME);
                    File file = new File(docsFolder, file_name);
                    garminconnectordirect(file);
                } else Toast.makeText(getApplicationContext(), R.string.mustdownload, Toast.LENGTH_SHORT).show();
                break;

            // Clearing all three flags makes this a plain save to the gpxdata folder that opens
            // nothing afterwards.
            case R.id.ibfolder:
                if (Dataget) {
                    openamazfit = false;
                    openmovescount = false;
                    openpolarflow = false;
                    enterFileNameandSave();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.mustdownload, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.ibamazfit:
                if (Dataget) {
                    Toast.makeText(getApplicationContext(), "Amazfit", Toast.LENGTH_SHORT).show();
                    openamazfit = true;
                    openmovescount = false;
                    openpolarflow = false;
                    enterFileNameandSave();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.mustdownload, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.ibmovescount:
                if (Dataget) {
                    Toast.makeText(getApplicationContext(), "Movescount", Toast.LENGTH_SHORT).show();
                    openamazfit = false;
                    openmovescount = true;
                    openpolarflow = false;
                    enterFileNameandSave();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.mustdownload, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.ibpolarflow:
                if (Dataget) {
                    Toast.makeText(getApplicationContext(), "Polar Flow", Toast.LENGTH_SHORT).show();
                    openamazfit = false;
                    openmovescount = false;
                    openpolarflow = true;
                    enterFileNameandSave();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.mustdownload, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.ibsuunto:
                if (Dataget) {
                    Toast.makeText(getApplicationContext(), "Suunto", Toast.LENGTH_SHORT).show();
                    File docsFolder = new File(getCacheDir(), FOLDER_NAME);
                    File file = new File(docsFolder, file_name);
                    openApp("com.stt.android.suunto", "Suunto", file);
                } else Toast.makeText(getApplicationContext(), R.string.mustdownload, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Writes body to file with FileWriter, replacing any existing content, and reports success.
     * The callers that register a download or open another app go on only when this returns true.
     */
    private boolean saveFile(String body, File file) {
        try {
            FileWriter fr = new FileWriter(file);
            fr.write(body);
            fr.flush();
            fr.close();
            return true;
        } catch (IOException e) {
            // A write failure shows a message and returns false, so callers neither register the
            // download nor open another app.
            makeText(getApplicationContext(), R.string.errorsaving, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Offers the cached copy through the system chooser. The read-URI grant lets whichever app is
     * picked read the FileProvider URI. If the cache copy is gone, only a message appears.
     */
    private void shareGPX (File file) {
        //send firebase analytics
        Bundle bundle = new Bundle();
        bundle.putString("action", "ACTION_SEND");
        bundle.putString("version", getString(R.string.version));
        mFirebaseAnalytics.logEvent("rs_in_bt3_send", bundle);
        //end firebase analytics

        Uri uri = FileProvider.getUriForFile(this, "com.valratix.reptessoler.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Check if the file exists before sharing
        if (file.exists()) {
            intent.setType("application/gpx+xml");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.filebystravatogpx));
            intent.putExtra(Intent.EXTRA_TEXT, GPXtitle);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.sharefile)));
            } catch (ActivityNotFoundException e) {
                //if no app can do it just show a short message
                makeText(getApplicationContext(), R.string.installsender, Toast.LENGTH_SHORT).show();
            }
        } else {
            makeText(getApplicationContext(), R.string.notexist, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks any app that handles the GPX MIME type to view the cached copy. If none is installed, a
     * message asks the user to install a viewer.
     */
    private void openGPX(File file) {
        //send firebase analytics
        Bundle bundle = new Bundle();
        bundle.putString("action", "ACTION_VIEW");
        bundle.putString("version", getString(R.string.version));
        mFirebaseAnalytics.logEvent("rs_in_bt3_view", bundle);
        //end firebase analytics

        Uri uri = FileProvider.getUriForFile(this, "com.valratix.reptessoler.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/gpx+xml");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // so ther receiving intent can read the uri
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            //if no app can do it just show a short message
            makeText(getApplicationContext(), R.string.installviewer, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the cached copy to the one package set below, with the short file name as the subject.
     * If that app is missing, startActivity throws ActivityNotFoundException and a message is
     * shown.
     */
    private void saveDrive (File file) {
        //send firebase analytics
        Bundle bundle = new Bundle();
        bundle.putString("version", getString(R.string.version));
        mFirebaseAnalytics.logEvent("rs_in_bt3_drive", bundle);
        //end firebase analytics

        Uri uri = FileProvider.getUriForFile(this, "com.valratix.reptessoler.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setDataAndType(uri, "application/gpx+xml");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // so ther receiving intent can read the uri


        intent.setPackage("com.google.android.apps.docs");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, nomfitxer);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            //if no app can do it just show a short message
            makeText(getApplicationContext(), R.string.installdrive, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the cached copy in a single named package through ACTION_VIEW with a read grant. A
     * missing package only shows a message.
     */
    private void openGarmin (File file) {
        //send firebase analytics
        Bundle bundle = new Bundle();
        bundle.putString("action", "ACTION_VIEW");
        bundle.putString("version", getString(R.string.version));
        mFirebaseAnalytics.logEvent("rs_in_bt3_garmin", bundle);
        //end firebase  analytics

        Uri uri = FileProvider.getUriForFile(this, "com.valratix.reptessoler.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/gpx+xml");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // so ther receiving intent can read the uri
        intent.setPackage("com.garmin.android.apps.connectmobile");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            //if no app can do it just show a short message
            makeText(getApplicationContext(), R.string.installgarmin, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same pattern as openGarmin, with a different target package and event name.
     */
    private void openRelive (File file) {
        //send firebase analytics
        Bundle bundle = new Bundle();
        bundle.putString("action", "ACTION_VIEW");
        bundle.putString("version", getString(R.string.version));
        mFirebaseAnalytics.logEvent("rs_in_bt3_relive", bundle);
        //end firebase analytics

        Uri uri = FileProvider.getUriForFile(this, "com.valratix.reptessoler.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/gpx+xml");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // so ther receiving intent can read the uri
        intent.setPackage("cc.relive.reliveapp");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            //if no app can do it just show a short message
            makeText(getApplicationContext(), R.string.installrelive, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Views the cached copy in one package. If no activity matches, it logs a store event and
     * opens that package's web store page; if that fails too, only the message remains.
     */
    private void openRoutes(File file) {
        //send firebase analytics
        Bundle bundle = new Bundle();
        bundle.putString("action", "ACTION_VIEW");
        bundle.putString("version", getString(R.string.version));
        mFirebaseAnalytics.logEvent("rs_in_bt3_routes", bundle);
        //end firebase analytics

        Uri uri = FileProvider.getUriForFile(this, "com.valratix.reptessoler.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/gpx+xml");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // so ther receiving intent can read the uri
        intent.setPackage("de.flosdorf.routenavigation");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            //if no app can do it let's send user to google play to install it
            makeText(getApplicationContext(), R.string.installroutes, Toast.LENGTH_SHORT).show();
            //send firebase analytics
            bundle.clear();
            bundle.putString("action", "google play");
            bundle.putString("version", getString(R.string.version));
            mFirebaseAnalytics.logEvent("st_in_pl_routes", bundle);
            makeText(getApplicationContext(), R.string.installroutes, Toast.LENGTH_SHORT).show();
            Intent storeIntent = new Intent(Intent.ACTION_VIEW);
            storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=de.flosdorf.routenavigation&referrer=appmaker.example"));
            try {
                startActivity(storeIntent);
            } catch (ActivityNotFoundException e1) {
                //if you can't connect with google play just show a short message
                makeText(getApplicationContext(), R.string.installroutes, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same view-in-package pattern as openGarmin, for another target package.
     */
    private void openSuunto(File file) {
        //send firebase analytics
        Bundle bundle = new Bundle();
        bundle.putString("action", "ACTION_VIEW");
        bundle.putString("version", getString(R.string.version));
        mFirebaseAnalytics.logEvent("rs_in_bt3_suunto", bundle);
        //end firebase analytics

        Uri uri = FileProvider.getUriForFile(this, "com.valratix.reptessoler.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/gpx+xml");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // so ther receiving intent can read the uri
        intent.setPackage("com.stt.android.suunto");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            //if no app can do it just show a short message
            makeText(getApplicationContext(), R.string.installsuunto, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only launches the watch companion app; no file is passed. The file was already saved to
     * gpxdata. When the package has no launch intent, getLaunchIntentForPackage returns null and
     * nothing happens, not even a message.
     */
    private void openAmazfit() {
        //send firebase analytics
        Bundle bundle = new Bundle();
        bundle.putString("action", "ACTION_AMAZFIT");
        bundle.putString("version", getString(R.string.version));
        mFirebaseAnalytics.logEvent("rs_in_bt3_amazfit", bundle);
        //end firebase analytics

        //launch the Amazfit app if it is installed
        String id = "com.huami.watch.hmwatchmanager";
        Intent intent = getPackageManager().getLaunchIntentForPackage(id);
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                //if it can't be launched just show a short message
                Toast.makeText(getApplicationContext(), R.string.installamazfit, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens a fixed web page in the browser after a save. The track itself is not attached.
     */
    private void openMovescount() {
        //send firebase analytics
        Bundle bundle = new Bundle();
        bundle.putString("action", "ACTION_MOVESCOUNT");
        bundle.putString("version", getString(R.string.version));
        mFirebaseAnalytics.logEvent("rs_in_bt3_movescount", bundle);
        //end firebase analytics

        //open browser on movescount map
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.movescount.com/map?routes=true"));
        try{
            startActivity(i);
        }catch(ActivityNotFoundException e){
            //if no browser are you sure you're reading this?
            Toast.makeText(getApplicationContext(), R.string.installbrowser, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Opens a fixed web page in the browser after a save, like openMovescount.
     */
    private void openPolarFlow() {
        //send firebase analytics
        Bundle bundle = new Bundle();
        bundle.putString("action", "ACTION_MOVESCOUNT");
        bundle.putString("version", getString(R.string.version));
        mFirebaseAnalytics.logEvent("rs_in_bt3_polarflow", bundle);
        //end firebase analytics

        //open browser on Polar Flow favorites
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://flow.polar.com/favorites"));
        try{
            startActivity(i);
        }catch(ActivityNotFoundException e){
            //if no browser are you sure you're reading this?
            Toast.makeText(getApplicationContext(), R.string.installbrowser, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves fileName inside dir/docs and creates docs first if needed. If mkdirs fails, the
     * later write fails, and saveFile reports it.
     */
    private File getFile(File dir, String fileName) {
        File docs = new File(dir, FOLDER_NAME);
        if (!docs.exists()) {
            docs.mkdirs();
        }
        return new File(docs, fileName);
    }

    /**
     * Plain join of folder and name with no folder creation. Callers create the folder themselves
     * when needed.
     */
    private File getFileDownload(File dir, String fileName) {
        return new File(dir, fileName);
    }

    //Save file GPX to cache
    //-------------------------
    private void saveFiletoCache(Context context, String body) {
        // The cache is the app's own folder, so this write needs no storage permission.
        File file = getFile(context.getCacheDir(), nomfitxer);
        saveFile(body, file);
    }

    //Save file GPX to downloads folder
    //-------------------------
    private void saveFileToDownloads(Context context, String body) {
        if (isStoragePermissionGranted()) {
            //send firebase analytics
            Bundle bundle = new Bundle();
            bundle.putString("action", "DOWNLOAD");
            bundle.putString("version", getString(R.string.version));
            mFirebaseAnalytics.logEvent("rs_in_bt3_download", bundle);
            //end firebase analytics

            File file = getFileDownload(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), file_name);
            if (!saveFile(body, file)) return;
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // Registering the finished file makes it show in the system Downloads list;
            // file.length() is read after the write, so it holds the saved size.
            downloadManager.addCompletedDownload(file.getName(), file.getName(), true, "application/gpx+xml", file.getAbsolutePath(), file.length(), true);
        }
    }
    //Save file GPX to folder gpxdata in the downloads folder (external storage root before SDK 29)
    private void saveFileTogpxdata(Context context, String body) {
        if (isStoragePermissionGranted()) {
            //send firebase analytics
            Bundle bundle = new Bundle();
            bundle.putString("action", "GPXDATA");
            bundle.putString("version", getString(R.string.version));
            mFirebaseAnalytics.logEvent("rs_in_bt3_gpxdata", bundle);
            //end firebase analytics

            File path;
            // From API 29 the folder sits inside Downloads, for example
            // Downloads/gpxdata/ride.gpx; before that it sits at the external storage root.
            if (Build.VERSION.SDK_INT >= 29) {
                path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "gpxdata");
            } else {path = new File(Environment.getExternalStorageDirectory(), "gpxdata");
            }
            if (!path.exists()) {
                path.mkdirs();
            }
            // mkdirs result is not checked, so existence is tested again to learn whether creation
            // worked.
            if (!path.exists()) {
                //podria afegir un pas posterior que sacria a descarregar a .../dowloads si no pogues crear .../gpxdata
                makeText(getApplicationContext(), R.string.errorsaving, Toast.LENGTH_SHORT).show();
            } else {
                File file = getFileDownload(path, file_name_user);
                if (!saveFile(body, file)) return;
                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.addCompletedDownload(file.getName(), file.getName(), true, "application/gpx+xml", file.getAbsolutePath(), file.length(), true);
                if (openamazfit) { openAmazfit(); }
                if (openmovescount) { openMovescount(); }
                if (openpolarflow) { openPolarFlow(); }
            }
        }
    }

    // storage permission
    //---------------------------
    private boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }
    //end storage permission

    // progress dialog
    //---------------------------
    private void progressBarInitialize() {

        // creating progress dialog
        progressDialog = ProgressDialog. show(GPXActivity.this, webtitle, getResources().getString(R.string.getting));

        // Showing progress dialog
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);


    }
    //end progress dialog

    //---------------------
    private void ibpindex() {

        //send firebase analytics
        Bundle bundle = new Bundle();
        bundle.putString("action", "IBPINDEX");
        bundle.putString("version", getString(R.string.version));
        mFirebaseAnalytics.logEvent("rs_in_bt3_ibp", bundle);
        //end firebase analytics

        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.ibpindex.com/ibpindex/ibp_de_strava.php?url=" + stravalink + "&PRO=Web&IDU=0&LAN=en")));

    }



    // Enter a file name for file download to movescount, amazfit, polar flow or a personal folder
    private void enterFileNameandSave() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        builder.setTitle(R.string.enterfilename);
        builder.setView(edittext);

        //delete extension from file name
        if (nomfitxer.endsWith(".gpx")) {
            nomfitxer = nomfitxer.substring(0, nomfitxer.length() - 4);
        }

        //file name template
        edittext.setText(nomfitxer);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String output = edittext.getText().toString();
                        // An empty entry gives the name ".gpx".
                        file_name_user = output + ".gpx";
                        saveFileTogpxdata(GPXActivity.this, ContentGPX);
                        makeText(getApplicationContext(), R.string.filegpxdata, Toast.LENGTH_SHORT).show();
                        tv1.setText(R.string.filegpxdata);
                    }
                });

        builder.setNegativeButton(android.R.string.cancel,
                (dialog, which) -> {
                    Toast.makeText(getApplicationContext(), R.string.downloadcanceled, Toast.LENGTH_SHORT).show();
                    tv1.setText(R.string.downloadcanceled);
                });

        builder.show();
    }
    //end enter filename and save

    //Read file GPX
    //--------------------------
    public void readfileandsavetocacheRoute(File myFile) {
        BufferedReader br;
        StringBuilder text = new StringBuilder();

        //try opening and reading data to a String in order to send it to savefile function
        try {
            // Refusing paths inside the app's own data directory keeps an incoming intent from
            // making the app read and re-share its private files.
            if (isInAppDataDir(myFile)) {
                throw new IOException("File not readable: " + myFile.getPath());
            }
            br = new BufferedReader(new FileReader(myFile));
            String line;

            // readLine drops the line ending, so each line gets one newline appended and the copy
            // always ends with a newline.
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();

            Dataget = true;
            ContentGPX = text.toString();
            Identificador = "0";
            // file name  template
            file_name = nomfitxer;
            GPXtitle = nomfitxer + " by Els Reptes del Dr. Vidal app";
            saveFiletoCache(this, ContentGPX);
            makeText(getApplicationContext(), R.string.gpxfileready, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Dataget = false;
        }
    }

    // Files of the app's own data directory are not opened from an incoming intent
    private boolean isInAppDataDir(File file) throws IOException {
        String base = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }


    // Open the file with the given app, or its Play Store page if it is not installed

    private void openApp (String packageName, String name, File file) {


        Toast.makeText(getApplicationContext(), name, Toast.LENGTH_SHORT).show();

        //send firebase analytics
        Bundle bundle = new Bundle();
        bundle.putString("action", "ACTION_VIEW");
        bundle.putString("version", getString(R.string.version));
        mFirebaseAnalytics.logEvent(app_prefix +"_in_bt3_" + name, bundle);
        //end firebase analytics

        Uri uri = FileProvider.getUriForFile(this, "com.valratix.reptessoler.fileprovider", file);
        //intent a la carta en funció de si tenim instalada l'app
        PackageManager pm = getPackageManager();
        // A package counts as installed only if it has a launch intent. An installed package with
        // no launcher entry goes to the store branch.
        boolean appInstalled = pm.getLaunchIntentForPackage(packageName) != null;

        if (appInstalled) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/gpx+xml");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // so ther receiving intent can read the uri
            intent.setPackage(packageName);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                //if no app can do it just show a short message
                makeText(getApplicationContext(), getString(R.string.installapp) + " " + name, Toast.LENGTH_SHORT).show();
            }
        }else {

            //if it's not installed let's get it from google play
            //send firebase analytics from google play part
            bundle.putString("action", "ACTION_VIEW");
            bundle.putString("version", getString(R.string.version));
            mFirebaseAnalytics.logEvent(app_prefix + "_in_pl_" + name, bundle);
            //end firebase analytics

            Intent storeIntent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets the store open in its own task instead of stacking on this activity.
            storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            storeIntent.setData(Uri.parse("market://details?id=" + packageName + "&referrer=utm_source%3Dappmaker.example"));
                try {
                    startActivity(storeIntent);
                } catch (ActivityNotFoundException e) {
                    //if you can't connect with google play just show a short message
                    makeText(getApplicationContext(), getString(R.string.installapp) + " " + name, Toast.LENGTH_SHORT).show();
                    // Runs only when no app handles the market scheme; the same listing is then
                    // tried as a web page.
                    storeIntent = new Intent(Intent.ACTION_VIEW);
                    storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName + "&referrer=utm_source%3Dappmaker.example"));
                    try {
                        startActivity(storeIntent);
                    } catch (ActivityNotFoundException e1) {
                        // the message above already asks for the app
                    }
                }

        }
    }

    //per agafar info dels tracks
    void getgpxinfo () {
        GPXParser parser = new GPXParser();
        Gpx parsedGpx = null;
        try {
            // getBytes uses the platform default charset to turn the text back into a stream for
            // the parser.
            InputStream in = new ByteArrayInputStream(ContentGPX.getBytes());
            parsedGpx = parser.parse(in);

        } catch (IOException | XmlPullParserException e) {
            makeText(getApplicationContext(), "Error:" + e, Toast.LENGTH_SHORT).show();
        }
        if (parsedGpx == null) {
            // error parsing. probably invalid gpx
            makeText(getApplicationContext(), "Error: GPX null", Toast.LENGTH_SHORT).show();
        } else {

            List<Track> tracks = parsedGpx.getTracks();
            double distance = 0;
            double dislat = 0;
            double dislong = 0;
            double deslatant = 0;
            double deslongant = 0;
            double altitudgr = 0;
            double altitudpr = 0;
            double altitudmax = 0;
            // Starting the minimum high lets the first real elevation replace it. A file with no
            // points reports 100000 m as the minimum and 0 m as the maximum.
            double altitudmin = 100000;
            double alcada = 0;
            double alcadaant = 0;

            for (int i = 0; i < tracks.size(); i++) {  //cada track
                Track track = tracks.get(i);
                List<TrackSegment> segments = track.getTrackSegments();
                for (int j = 0; j < segments.size(); j++) {  //cada segment
                    TrackSegment actsegment = segments.get(j);
                    List<TrackPoint> points = actsegment.getTrackPoints();

                    for (TrackPoint point : points) {
                        dislat = point.getLatitude();
                        dislong = point.getLongitude();
                        alcada = point.getElevation();
                        //distància i alçada màx i mín
                        if (deslatant != 0){
                            try {
                                // Argument order follows distance's signature of both latitudes,
                                // then both longitudes, then both elevations. An exception here
                                // adds nothing for that step.
                                distance = distance + distance(dislat, deslatant, dislong, deslongant,alcada,alcadaant);
                            } catch (Exception e) {
                                distance = distance + 0;
                            }
                        }
                        if (alcada > altitudmax) {altitudmax = alcada;}
                        if (alcada < altitudmin) {altitudmin = alcada;}
                        //desnivell positiu i negatiu respecte al punt anterior
                        if (deslatant != 0) {
                            // Elevations 100, 110, 105 give a climb of 10 and a descent of 5. An
                            // equal elevation takes the else branch and adds 0 to the descent.
                            if (alcada > alcadaant) {
                                altitudgr = altitudgr + alcada - alcadaant;
                            } else { altitudpr = altitudpr - alcada + alcadaant; }
                        }
                        deslatant = dislat;
                        deslongant = dislong;
                        alcadaant = alcada;
                    }
                }
            }


                // The distance accumulates in metres, for example 12500 m becomes 12.5 km, which
                // the next lines show as 7.77 mi at 0.62137 mi per km.
                distance = distance/1000;  //metres a km
                double mil = distance * 0.62137;
                Resources resources = getResources();
                GPXinfo = new StringBuilder();
                GPXinfo.append(String.format("%s\n", resources.getString(R.string.trackinfo)));
                GPXinfo.append(String.format("%s %.2f km \t %.2f mi\n", resources.getString(R.string.distance), distance, mil));
                // 3.2808 feet per metre, so an altitude of 500 m shows as 1640 ft.
                GPXinfo.append(String.format("%s %.0f m - %.0f m \t %.0f ft - %.0f ft\n", resources.getString(R.string.altitute), altitudmin, altitudmax, altitudmin*3.2808, altitudmax*3.2808));
                GPXinfo.append(String.format("%s +%.0f m -%.0f m \t +%.0f ft -%.0f ft\n", resources.getString(R.string.elevation), altitudgr, altitudpr, altitudgr*3.2808, altitudpr*3.2808));
                tv1.setText(GPXinfo.toString());
        }
    }
    //Funcions per calcular la distància a partir de les coordenades

    public static double distance(double lat1, double lat2, double lon1, double lon2, double el1, double el2) {
        final int R = 6371; //radi de la terra en km
        double latDistance = toRadians(lat2 - lat1);
        double lonDistance = toRadians(lon2 - lon1);
        double a = sin(latDistance / 2) * sin(latDistance / 2)
                + cos(toRadians(lat1)) * cos(toRadians(lat2))
                * sin(lonDistance / 2) * sin(lonDistance / 2);
        // atan2 keeps the angle stable when a is close to 0 or 1.
        double c = 2 * atan2(sqrt(a), sqrt(1 - a));
        double distance = R * c * 1000;
        double height = el1 - el2;
        distance = pow(distance, 2) + pow(height, 2);
        distance = sqrt(distance);
        return distance;
    }

    //dialog Garmin o enviar per directe
    //-------------------------------------------------------------------
    public void garminconnectordirect(File filetoshare) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        builder.setView(edittext);
        ImageView imageview = new ImageView(this);
        // The image set here becomes the dialog's view, because the later setView in the chain
        // replaces the text field set above.
        imageview.setImageResource(R.drawable.bgpxexporter);
        builder.setTitle(R.string.info)
                .setMessage(R.string.garminordirect)
                .setView(imageview)
                .setPositiveButton("Direct GPS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        enterFileNameandSendGarmin();
                    }
                })
                .setNegativeButton("Garmin Connect", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        openApp("com.garmin.android.apps.connectmobile", "Garmin Connect", filetoshare);
                    }
                })
                .show();
    }

    //Enter filename to garmin exporter=============================

    private void enterFileNameandSendGarmin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        builder.setTitle(R.string.enterfilename);
        builder.setView(edittext);
        final Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added; in March the month part reads 3.
        edittext.setText("Vidal-" + c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1));
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String output = edittext.getText().toString();
                        file_name_user = output + ".gpx";
                        file_name_user_noextension = output;
                        saveFileToDatagpxdata(ContentGPX);

                    }
                });

        builder.setNegativeButton(android.R.string.cancel,
                (dialog, which) -> {
                    Toast.makeText(getApplicationContext(), R.string.downloadcanceled, Toast.LENGTH_SHORT).show();
                    tv1.setText(R.string.downloadcanceled);
                });

        builder.show();
    }


    //
    //Save file GPX to folder gpxdata in the app's internal files ====================================================================================================

    private void saveFileToDatagpxdata(String body) {
        if (isStoragePermissionGranted()) {
            //send firebase analytics
            Bundle bundle = new Bundle();
            bundle.putString("action", "GPXDATA");
            bundle.putString("version", getString(R.string.version));
            mFirebaseAnalytics.logEvent("st_in_bt3_gpxdata", bundle);
            //end firebase analytics

            //save to phone as temporal file to be used by garmin exporter
            File path = new File(getFilesDir(), "gpxdata");
            if (!path.exists()) {
                path.mkdirs();
            }

            if (!path.exists()) {
                //podria afegir un pas posterior que sacria a descarregar a .../dowloads si no pogues crear .../gpxdata
                makeText(getApplicationContext(), R.string.errorsaving, Toast.LENGTH_SHORT).show();
            } else {
                File file = getFileDownload(path, file_name_user);
                if (!saveFile(body, file)) return;
                Intent intent = new Intent(this, GarminExporter.class);
                // File.toURI gives a "file:" URI string; the extra carries that text, not a
                // FileProvider URI or a plain path.
                intent.putExtra("filepath", file.toURI().toString());
                startActivity(intent);

            }
        }
    }
    // end save file to app memory




}
