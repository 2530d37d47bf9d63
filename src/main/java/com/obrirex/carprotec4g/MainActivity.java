/*
 * Runs the app's main screen. A WebView shows the server's home_app.php page, built from the
 * stored mode, language and tracker. The page asks for native dialogs, snackbars, progress
 * indicators and mode or tracker changes by setting boolean flag keys in the shared preferences; a
 * listener registered in onStart and removed in onStop handles each flag and resets it. Each page
 * load built here saves its URL as the last URL and stamps LastLoadRefresh, and that stamp lets
 * later checks skip silent refreshes for three minutes. Server reads and writes run as AsyncTasks
 * that take their inputs from activity fields set just before execute(). Device deletion, siren
 * enabling and OTA installs chain a command, fixed delays and a read-back of the tracker data,
 * under a progress dialog that closes itself after a timeout if the chain stops.
 */
package com.obrirex.carprotec4g;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.SSLCertificateSocketFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.google.android.material.snackbar.Snackbar;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.net.ssl.HttpsURLConnection;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the web app in a WebView and drives native UI from flags written into "Carprotec4G_Prefs".
 * Each flag key triggers one action and is reset to false when it is handled.
 *
 * Hosts the WebView home page and the dialogs for mode, logout, shutdown, update, tracker and
 * camera choice. Each mode or selection change loads a home_app.php URL, then refreshes the bar
 * colour and menu.
 *
 * Hosts the WebView, the JSON sync tasks for user and tracker data, and the confirmation and edit
 * dialogs.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code sent with the single WRITE_EXTERNAL_STORAGE request that requestDataPermission
     * makes on Android 10 and lower. It is distinct from REQUEST_ID_MULTIPLE_PERMISSIONS, so a
     * result callback can tell the storage request apart from the batch of default permissions.
     */
    public static final int PERMISSION_REQUEST_CODE = 11;

    /**
     * Request code for askIgnoreOptimization, which opens the system prompt asking to exempt this
     * package from battery optimization. onStart reaches it through checkBatteryOptimized on each
     * start while the exemption is missing and, on Android 9 and later, the app is not background
     * restricted.
     */
    private static final int IGNORE_BATTERY_OPTIMIZATION_REQUEST = 1002;
    /**
     * The store holds the user, tracker and notification values as well as the one-shot flag keys
     * the listener reacts to. Several methods and onPreExecute calls reassign it with
     * getSharedPreferences for the same file name and mode, which returns the same store object
     * within one process, so listeners and values stay shared.
     */
    private SharedPreferences prefs;



    /**
     * Shows the server page. Native code changes the page by loading a new home_app.php URL, and
     * calls page functions such as makeRefreshSilent(), insertNewNoteInput(...) or
     * insertNewSensorValues(...) by loading a javascript: URL into the same view.
     */
    private WebView webView;
    /**
     * Kept as a field so onCreate can install it. It stops navigation to some document links, and
     * it shows the offline view on matching network errors or on an HTTP 500 answer.
     */
    private MyWebViewClient myWebClient;
    // Add UI elements
    private CoordinatorLayout mainContainer;
    /**
     * Anchor view for the Snackbars in this class, and the view whose root gives the haptic
     * feedback in vibrate().
     */
    private LinearLayoutCompat mainView;
    /**
     * In-layout toast replacement. showMyToast makes it visible and picks a background by type,
     * then a runnable hides it again 4000 ms later; onStart also hides it on each start, since
     * onStop removes that pending hide.
     */
    private RelativeLayout MyToastView;
    /**
     * Covering view for the offline state. It is shown when checkOnline() is false in onStart, and
     * when MyWebViewClient sees a matching error description or an HTTP 500. Only onStart hides it
     * again, and only when the device is online at that moment.
     */
    private RelativeLayout offlineView;

    /**
     * Wired to the logout question in onCreate and then hidden there. While hidden, logout is
     * reached through the AskLogout flag, the DoLogout flag or the profile dialog.
     */
    private ImageButton logoutButton;
    private TextView MyToastText;
    /**
     * Null until onCreateOptionsMenu has run, which is why setMenuItems checks it before touching
     * any item.
     */
    private Menu mainMenu;

    /**
     * Language code of the current configuration, appended as lang= to page URLs. onCreate and
     * onStart read it again; the other methods reuse the last value read.
     */
    private String appLang = "";

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a listener
     * held only in a local variable could be garbage-collected and stop firing.
     *
     * Kept in a field because SharedPreferences holds its change listeners only weakly. A listener
     * that nothing else references can be collected and then stops receiving changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private Vibrator vib;
    /**
     * NotificationManager taken from the application context; showWelcomeNotification uses it to
     * register the channel and post the notification.
     */
    private NotificationManager manager;

    /**
     * Handler and Runnable pairs are held so a pending delayed action can be found again and
     * removed. A new post first removes the previous runnable of the same pair, and onStop removes
     * most of them, so a stopped activity does not show toasts or snackbars later or run the
     * logout step.
     */
    private Handler MyToastHandler;
    private Runnable MyToastRunnable;
    private Handler MyToastDelayHandler;
    private Runnable MyToastDelayRunnable;
    /**
     * Debounce for the e-mail field in changeUserdataDialog. Each text change removes the pending
     * check and posts a new one 1000 ms later, so checkEmailExist runs only after a pause in
     * typing, with the text as it was then.
     */
    private Handler typingHandler;
    private Runnable typingRunnable;
    /**
     * Holds the 45 s wait between a successful OTA install request and the first message request
     * to the tracker. onStop removes it, which stops that install check chain before its
     * read-back.
     */
    private Handler sendGetDelayHandler;
    private Runnable sendGetDelayRunnable;
    /**
     * Holds the 10 s wait after a successful message request, before readCarproDataVersion reads
     * the tracker data back to compare versions.
     */
    private Handler readCarproDelayHandler;
    private Runnable readCarproDelayRunnable;
    /**
     * Holds the delayed step of doLogout that hides the progress, opens the login screen or turns
     * the app off, and finishes this activity 2500 ms after the logout started.
     */
    private Handler logoutHandler;
    private Runnable logoutRunnable;

    /**
     * One field per task kind. The starter methods cancel the previous instance of their kind and
     * create a new one, because an AsyncTask object can be executed only once. A cancelled task
     * does not receive onPostExecute, so only the newest request of a kind reports back to the UI.
     */
    private JsonCheckEmailExistTask checkEmailExistTask;
    writeTaskToken writeTokenTask;
    private JsonReadUserTask readUserTask;
    private JsonReadTrackerTask readTrackerTask;
    writeTaskUpdate writeUpdateTask;
    private writeTaskCameraName writeCameraNameTask;
    private writeTaskChangePassword writePasswordTask;
    private writeTaskChangeUserdata writeUserdataTask;
    private writeTaskTrackerName writeTrackerNameTask;
    private writeTaskTrackerMarker writeTrackerMarkerTask;
    private writeTaskNote writeNoteTask;
    private writeTaskAddTracker addTrackerTask;
    private writeTaskRemoveTracker removeTrackerTask;
    private writeTaskRemoveTrackerHistory removeTrackerHistoryTask;

    /**
     * Set by showProgress and cleared by hideProgress; it mirrors whether a progress dialog was
     * last opened or closed.
     */
    private boolean progressShown = false;
    /**
     * The missing-email reminder dialog. onStart and its delayed runnable check isShowing on it,
     * so a second reminder is not stacked on a visible one, and its two buttons dismiss it through
     * this field.
     */
    private AlertDialog UserEmailAlert;
    /**
     * The selection and marker dialogs are kept in fields because their row click listeners are
     * created before the dialog exists, and a listener must dismiss the dialog when a row is
     * chosen.
     */
    private AlertDialog trackerDialog = null;
    private AlertDialog markerDialog = null;
    private AlertDialog cameraDialog = null;

    /**
     * Inputs of writeTaskChangeUserdata, copied from the validated dialog fields just before the
     * task starts. Its onPostExecute writes them into the stored Prename, Name and Email only
     * after the server answered with HTTP 200.
     */
    private String sendPrenameInput = "";
    private String sendSurnameInput = "";
    private String sendEmailInput = "";
    /**
     * Inputs of writeTaskChangePassword, each with '#' already replaced by '?'. After a successful
     * write the new value becomes the stored Password.
     */
    private String oldPasswordInput = "";
    private String newPasswordInput = "";
    /**
     * Inputs of writeTaskCameraName, set by showEditCameraNameDialog just before the task starts.
     */
    private String updateCameraIMEI = "";
    private String updateCameraLabel = "";
    /**
     * These fields hold the IMEI for the next request, because the request methods take no IMEI
     * argument.
     *
     * These update fields are the inputs of the background tasks below. A task reads them when it
     * runs, not when it is created. A caller sets them before execute() and leaves them alone
     * until the task finishes, because onPostExecute and the delayed runnables read them again
     * later.
     *
     * Sent as imei by every POST task and used for the siren read-back. Empty until a device is
     * chosen.
     */
    private String updateIMEI = "";
    /**
     * Label sent as tname by writeTaskTrackerName for the tracker in updateIMEI.
     */
    private String updateTrackerLabel = "";
    /**
     * Marker key sent by writeTaskTrackerMarker: one of car, van, caravan, bus, truck or camper,
     * as set by showMarkerSelectDialog.
     */
    private String updateMarker = "";
    /**
     * Note inputs. The note id and text go to updatenote.php, while the history flag and marker
     * position are only handed back to the page's insertNewNoteInput after a successful write.
     */
    private String updateNoteID = "";
    private boolean updateNoteHistory = false;
    private String updateNote = "";
    private int updateNoteMarkerPos = 0;
    /**
     * IMEI the server returned for a short tracker id. ListTracker fills it on the worker thread,
     * writeTaskAddTracker sends it, and that task's onPostExecute clears it.
     */
    private String addTrackerIMEI = "";
    /**
     * Set by the delete confirmations 50 ms after the click and read by the remove tasks. The
     * tasks clear the values in onPostExecute after success and after failure.
     */
    private String removeTrackerIMEI = "";
    private String removeTrackerHistoryIMEI = "";
    /**
     * Selects the success text after a note write; it is true when the note was deleted with the
     * dialog's delete button.
     */
    private boolean updateNoteDelete = false;
    /**
     * Set by ListUser on the worker thread when the server's user data differs from the stored
     * values. JsonReadUserTask's onPostExecute then refreshes the page silently and clears the
     * flag.
     */
    private boolean userDataChanged = false;
    /**
     * Set by ListTracker when the tracker lookup returned a non-empty imei. JsonReadTrackerTask
     * uses it to choose between adding the tracker and showing the add error.
     */
    private boolean trackerDataFound = false;
    /**
     * Result of the last e-mail existence check. It is written on the worker thread and read when
     * the user presses save, so it reflects the last check that finished, not necessarily the
     * current text.
     */
    private boolean emailExist = false;

    /**
     * Time of the last haptic feedback; vibrate2 ignores calls within 500 ms of it.
     */
    long lastVibTime = 0;
    /**
     * Base value added to the current time in showWelcomeNotification; the last six digits of the
     * sum become the PendingIntent request code.
     */
    int notificationID = 201101;

    /**
     * Public pairs used by onStart's delayed e-mail reminder and by the progress timeouts.
     * progressCancelHandler is shared by the start and stop progress methods, so a stop call
     * removes the fallback of the most recent start.
     */
    public Handler alertHandler;
    public Runnable alertRunnable;
    public Handler progressHandler;
    public Runnable progressRunnable;
    public Handler progressCancelHandler;
    public Runnable progressCancelRunnable;
    /**
     * The single progress dialog. showProgress dismisses a dialog that is still showing before
     * creating the next one, so at most one of them is visible.
     */
    ProgressDialog progressDialog;

    /**
     * Compared with the stored AppMode in onStart to detect a mode change.
     *
     * Holds the current mode. modeSwitchFunction keeps it equal to the stored "AppMode"
     * preference.
     */
    private String AppMode = "easytracking";
    /**
     * One result string is shared by ListTracker and ListUser, so it must hold the response of the
     * matching request when either parser runs.
     *
     * Both read tasks write the raw response here on the background thread before parsing it. Two
     * reads running at once would overwrite each other's text.
     *
     * Written on worker threads by every read task and read by the List methods.
     */
    private String jsonResult;

    /**
     * Build.VERSION.SDK_INT, sent as appsdk= in the page URLs.
     */
    private int appSDK;
    /**
     * Delayed snackbar pairs. The first two debounce the SMS and mail change notices, and onStop
     * removes the runnables of all four.
     */
    public Handler snackHandler;
    public Runnable snackRunnable;
    public Handler snackHandler2;
    public Runnable snackRunnable2;
    public Handler snackHandler3;
    public Runnable snackRunnable3;
    public Handler snackHandler4;
    public Runnable snackRunnable4;

    /**
     * Request code for the batch of default permissions requested by checkDefaultPermissions.
     */
    public final static int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    private writeTaskSensor writeSensorTask;

    private deleteTaskDevices2 deleteDevicesTask;

    private sendTaskGetMessageCarprotec sendGetMessageTask;

    /**
     * Inputs of writeTaskSensor, set from the sensor dialog together with updateIMEI.
     */
    private String updateSensorID = "";
    private String updateSensorName = "";
    private String updateSensorType = "";

    private BluetoothManager bluetoothManager;

    /**
     * Intent for ScanService. It is non-null when this activity started the service or found it
     * running, which is what lets stopScanService stop it; stopScanService sets it back to null.
     */
    private Intent mServiceIntent;

    private getPairedTaskDevices getPairedDevicesTask;

    private BluetoothAdapter mBtAdapter;

    /**
     * Set on the worker thread by ListTrackerPairedDevices when the read-back shows an empty pair
     * list. readDeleteDevicesTaskSuccess chooses the success toast from it and then clears it.
     */
    private boolean DeleteDevicesSuccess = false;

    private readDeleteDevicesTaskSuccess readDeleteDevicesSuccessTask;

    private readDataTaskCarprotec readDataCarprotecTask;

    /**
     * Firmware version the page reported for the tracker through SearchOTAVersion; ListOTAVersion
     * compares the server's OTA version text with it.
     */
    private String updateVersion = "";

    private readTaskOTAVersion readOTAVersionTask;

    private installTaskOTA installOTATask;

    /**
     * Text of the getotaversion.php response, kept after the search so ListTrackerVersion can
     * check whether the tracker reports that version after an install.
     */
    private String OTAVersion = "";

    /**
     * True when the server's OTA version text differs from updateVersion; readTaskOTAVersion then
     * offers the update instead of the no-update notice.
     */
    private boolean isNewVersion = false;

    /**
     * Set when the tracker's carpro_version equals OTAVersion after an install;
     * readDataTaskCarprotec uses it to choose between success, one more round, and failure.
     */
    private boolean OTAUpdateSuccess = false;

    /**
     * Number of extra message and read rounds after an install. It is reset to 0 when the install
     * request succeeds, and one extra round is allowed before the update is reported as failed.
     */
    private int OTAUpdateTries = 0;

    private enableTaskSiren enableSirenTask;

    private readEnableSirenTaskSuccess readEnableSirenSuccessTask;

    /**
     * Set when the read-back shows siren_enable equal to "1"; readEnableSirenTaskSuccess picks the
     * success or failure toast from it.
     */
    private boolean EnableSirenSuccess = false;

    /**
     * Sets up the views and the WebView, creates the app ID on first start, and loads the first
     * page with the stored user data. It also builds the preference listener but does not register
     * it; onStart registers it, so page flags take effect only once the activity is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Stored once, so every page URL can carry appsdk= without reading Build again.
        appSDK = Build.VERSION.SDK_INT;

        mainContainer = (CoordinatorLayout) findViewById(R.id.mainContainer);
        mainView = (LinearLayoutCompat) findViewById(R.id.mainView);
        logoutButton = (ImageButton) findViewById(R.id.logoutButton);
        webView = (WebView) findViewById(R.id.webview);
        MyToastView = (RelativeLayout) findViewById(R.id.MyToast);
        MyToastText = (TextView) findViewById(R.id.MyToastText);
        offlineView = (RelativeLayout) findViewById(R.id.offlineView);

        bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // getAdapter() returns null on a device without Bluetooth, so mBtAdapter can be null.
        mBtAdapter = bluetoothManager.getAdapter();

        // Taken from the application context, so the manager does not depend on this activity
        // instance.
        manager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

        WebSettings webViewSettings = webView.getSettings();
        // JavaScript must be on: the page calls into the interface object, and native code calls
        // page functions through javascript: URLs.
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setAllowContentAccess(true);
        webViewSettings.setGeolocationEnabled(true);
        webViewSettings.setLoadWithOverviewMode(true);
        webViewSettings.setUseWideViewPort(true);
        webViewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Exposes a WebAppInterface to the page's scripts under the name Android; calls made on
        // window.Android arrive on that object, not directly on this activity.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        prefs = getSharedPreferences("Carprotec4G_Prefs", MODE_PRIVATE);
        // Seeds the AppMode field from the stored mode, defaulting to easytracking, before
        // setBarMode reads the field.
        AppMode = prefs.getString("AppMode", "easytracking");

        setBarMode();
        String user = prefs.getString("Username", "");
        String currTracker = prefs.getString("CurrTracker", "");
        String appMode = prefs.getString("AppMode", "easytracking");

        Log.e("User", user);
        // Colours the container for the stored mode. setBarMode did the same just before, from the
        // field read from the same key, so both agree here.
        if (appMode.equals("freealarm")) {
            mainContainer.setBackgroundResource(R.color.color_freealarm);
            String infoFreeAlarm = getString(R.string.mode_freealarm_title);
        } else {
            mainContainer.setBackgroundResource(R.color.color_easytracking);
            String infoEasyTracking = getString(R.string.mode_easytracking_title);
        }

        // On first start, build a one-time app ID from random characters and parts of the current time
        boolean firstDeviceCheck = prefs.getBoolean("FirstStartUpIDCreate", false);
        // Example: with a time string of "1234567890123", befor is "456" and after is "012". The
        // ID becomes a random digit, then "012456", then another random digit: eight characters in
        // all, with no zero in the two random positions.
        if (!firstDeviceCheck) {
            String currTime = "" + System.currentTimeMillis();
            String befor = currTime.substring(3, 6);
            String after = currTime.substring(currTime.length() - 4, currTime.length() - 1);
            String appID = randomNoPhrase(1) + after + befor + randomNoPhrase(1);
            // The ID is committed before the flag. If the process dies between the two commits,
            // the next start creates an ID instead of leaving none.
            prefs.edit().putString("appID", appID).commit();
            prefs.edit().putBoolean("FirstStartUpIDCreate", true).commit();
        }

        String appID = prefs.getString("appID", "");
        Log.e("appID", "" + appID);

        // Wired before it is hidden, so making the button visible again is enough to reach the
        // logout question.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                showAskLogout();
            }
        });
        logoutButton.setVisibility(View.GONE);

        myWebClient = new MyWebViewClient();
        webView.setWebViewClient(myWebClient);

        // When offline, the WebView uses the cache first, so a previously loaded page can still
        // appear; when online it uses the default cache policy.
        if (checkOnline()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String s, String s1, String s2, long l) {
            }
        });

        // Base of the page URLs built in this method; later parameters are appended with & because
        // inapp=true already opens the query string.
        final String homeLink = GeneralFunctions.serverAddress + "/home_app.php?inapp=true";

        String soundPlay = "true";
        // The page receives sound=true or sound=false from PlaySound, which counts as on when it
        // is unset.
        boolean PlaySound = prefs.getBoolean("PlaySound", true);
        if (!PlaySound) {
            soundPlay = "false";
        }
        String username = prefs.getString("Username", "");
        String userid = prefs.getString("UserID", "");
        String email = prefs.getString("Email", "");
        String name = prefs.getString("Name", "");
        String prename = prefs.getString("Prename", "");


        // Android 7.0 and later keep a list of locales, so the first entry is used; older versions
        // have a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            appLang = getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else{
            appLang = getResources().getConfiguration().locale.getLanguage();
        }

        // Only this first load carries the user name, id, e-mail, names and sound flag. The URLs
        // built on later mode or tracker changes carry mode, OS, SDK and language, plus a tracker
        // or camera change where one applies.
        String loadUrl = homeLink + "&appmode=" + AppMode + "&appos=android&appsdk="+appSDK+"&lang=" + appLang + "&username="+username+"&userid="+userid+"&email="+email
                +"&name="+name+"&prename="+prename+"&sound="+soundPlay;

        // Saves the URL as the last load and stamps the refresh time, so checkLastLoadRefresh
        // measures its three-minute gap from this load.
        saveLastURL(loadUrl);
        webView.loadUrl(loadUrl);
        setLoadRefresh();

        // Flags set in the preferences (e.g. by the web interface) trigger UI actions and are reset afterwards
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Each branch below follows one pattern: it acts only when the key now holds true,
                // and it writes the key back to false first. SharedPreferences reports a key only
                // when its value changes, so the reset lets the next true from the page reach the
                // listener again. The reset itself calls the listener once more with false, which
                // the check skips.
                if (key.equals("trackerChange")) {
                    boolean trackerChanged = sharedPreferences.getBoolean(key, false);
                    if (trackerChanged) {
                        prefs.edit().putBoolean(key, false).commit();
                        String currTrackerId = prefs.getString("CurrTracker", "");

                    }
                }
                // Opens the tracker editor for the current tracker; CurrTracker and
                // CurrTrackerName must already hold that tracker when the flag is set.
                if (key.equals("openTrackerEdit")) {
                    boolean openTrackerEdit = sharedPreferences.getBoolean(key, false);
                    if (openTrackerEdit) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String currTrackerId = prefs.getString("CurrTracker", "");
                        String currTrackerName = prefs.getString("CurrTrackerName", "");
                        showEditTrackerDialog(currTrackerId, currTrackerName);
                    }
                }
                // The sensor values come from the SensorEdit keys, so they must be written before
                // this flag. CurrTracker supplies the IMEI that the sensor write is sent for.
                if (key.equals("openSensorEdit")) {
                    boolean openSensorEdit = sharedPreferences.getBoolean(key, false);
                    if (openSensorEdit) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String currTrackerId = prefs.getString("CurrTracker", "");
                        String sensorId = prefs.getString("SensorEditID", "");
                        String sensorName = prefs.getString("SensorEditName", "");
                        String sensorType = prefs.getString("SensorEditType", "");
                        showEditSensorDialog(currTrackerId, sensorId, sensorName, sensorType);
                    }
                }
                // Opens the camera name editor for the current camera, taken from CurrCamera and
                // CurrCameraName.
                if (key.equals("OpenCameraEdit")) {
                    boolean openCameraEdit = sharedPreferences.getBoolean(key, false);
                    if (openCameraEdit) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String CurrCameraId = prefs.getString("CurrCamera", "");
                        String CurrCameraName = prefs.getString("CurrCameraName", "");
                        // With no camera chosen yet, the first entry of
                        // GeneralFunctions.cameraArray and its label become the current camera and
                        // are stored. This fallback needs at least one entry in that list.
                        if(CurrCameraId.equals("")) {
                            CurrCameraId = GeneralFunctions.cameraArray.get(0);
                            CurrCameraName = GeneralFunctions.cameraLabelArray.get(0);
                            prefs.edit().putString("CurrCamera", CurrCameraId).commit();
                            prefs.edit().putString("CurrCameraName", CurrCameraName).commit();
                        }
                        showEditCameraNameDialog(CurrCameraId, CurrCameraName);
                    }
                }

                // Opens the profile dialog, which leads on to the user data, password and logout
                // dialogs.
                if (key.equals("OpenProfileOptions")) {
                    boolean openProfileOptions = sharedPreferences.getBoolean(key, false);
                    if (openProfileOptions) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                    showUserDialog();
                    }
                }

                // No vibration here, unlike most branches; the dialog's own buttons give the
                // feedback.
                if (key.equals("AskLogout")) {
                    boolean askLogout = sharedPreferences.getBoolean(key, false);
                    if (askLogout) {
                        prefs.edit().putBoolean(key, false).commit();
                        showAskLogout();
                    }
                }
                // First step of the device deletion chain: the question dialog, then the code
                // confirmation, then setDeleteDevices and its read-backs. DeleteDevicesTracker
                // supplies the IMEI.
                if (key.equals("AskDeleteDevices")) {
                    boolean askDeleteDevices = sharedPreferences.getBoolean(key, false);
                    if (askDeleteDevices) {
                        prefs.edit().putBoolean(key, false).commit();

                        String DeleteDevicesTracker = prefs.getString("DeleteDevicesTracker", "");
                        showAskDeleteDevices(DeleteDevicesTracker);
                    }
                }
                // EnableSirenValue counts as true when unset. The tracker and the value are handed
                // to the confirmation dialog, whose yes button starts the siren task.
                if (key.equals("AskEnableSiren")) {
                    boolean askEnableSiren = sharedPreferences.getBoolean(key, false);
                    if (askEnableSiren) {
                        prefs.edit().putBoolean(key, false).commit();

                        String EnableSirenTracker = prefs.getString("EnableSirenTracker", "");
                        boolean EnableSirenValue = prefs.getBoolean("EnableSirenValue", true);

                        showAskEnableSiren(EnableSirenTracker, EnableSirenValue);
                    }
                }
                // Logs out without asking; doLogout(false) ends on the login screen.
                if (key.equals("DoLogout")) {
                    boolean doLogout = sharedPreferences.getBoolean(key, false);
                    if (doLogout) {
                        prefs.edit().putBoolean(key, false).commit();
                        doLogout(false);
                    }
                }
                // Example: if the last stamped load was 120000 ms ago, nothing happens; at 200000
                // ms the page gets a silent refresh and the stamp moves to now, so repeated flags
                // refresh at most once per three minutes.
                if (key.equals("CheckRefresh")) {
                    boolean check = sharedPreferences.getBoolean(key, false);
                    if (check) {
                        prefs.edit().putBoolean(key, false).commit();
                        boolean lastRefreshOk = checkLastLoadRefresh(180000); // 3 Minuten Abstand Ladeversuch
                        if (lastRefreshOk) {
                            makeRefresh();
                            setLoadRefresh();
                        }
                    }
                }
                // Same as CheckRefresh without the time gap. The stamp is still renewed, so a
                // CheckRefresh that follows waits three minutes from this refresh.
                if (key.equals("ForceRefresh")) {
                    boolean check = sharedPreferences.getBoolean(key, false);
                    if (check) {
                        prefs.edit().putBoolean(key, false).commit();
                        makeRefresh();
                        setLoadRefresh();
                    }
                }
                if (key.equals("checkDataPermission")) {
                    boolean check = sharedPreferences.getBoolean(key, false);
                    if (check) {
                        prefs.edit().putBoolean(key, false).commit();
                    }
                }

                // Starts a new user data read. If the server data differs from the stored values,
                // JsonReadUserTask refreshes the page silently.
                if (key.equals("DoRefresh")) {
                    boolean doRefresh = sharedPreferences.getBoolean(key, false);
                    if (doRefresh) {
                        prefs.edit().putBoolean(key, false).commit();
                        readUserdata();
                    }
                }

                // Toggles between the two modes: a stored freealarm becomes easytracking, anything
                // else becomes freealarm. The progress dialog closes itself after 1500 ms, while
                // the switch itself runs after 1000 ms.
                if (key.equals("AskAppMode")) {
                    boolean switchMode = sharedPreferences.getBoolean(key, false);
                    if (switchMode) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String appMode = prefs.getString("AppMode", "easytracking");
                        String newMode = "freealarm";
                        if (appMode.equals("freealarm")) {
                            newMode = "easytracking";
                        }
                        startProgressAppmodeSwitch(newMode);
                        switchAppMode(1000, newMode);
                    }
                }

                // No command is sent; openSMSCommand only shows a snackbar.
                if (key.equals("OpenSMSCommand")) {
                    boolean open = sharedPreferences.getBoolean(key, false);
                    if (open) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        openSMSCommand();
                    }
                }

                // ArmingProgressNewState must be set before the flag. "arm" shows the arming text
                // and any other value the disarming text; the dialog hides itself after 19 s
                // unless HideProgressArming arrives first.
                if (key.equals("ShowProgressArming")) {
                    boolean show = sharedPreferences.getBoolean(key, false);
                    if (show) {
                        prefs.edit().putBoolean(key, false).commit();
                        String ArmingState = prefs.getString("ArmingProgressNewState", "");
                        startProgressArming(ArmingState);
                    }
                }
                // Hides the arming progress and removes its 19 s fallback. Since the progress
                // methods share one dialog, this also closes any other progress dialog showing at
                // that moment.
                if (key.equals("HideProgressArming")) {
                    boolean hide = sharedPreferences.getBoolean(key, false);
                    if (hide) {
                        prefs.edit().putBoolean(key, false).commit();
                        stopProgressArming();
                    }
                }

                // Progress for saving a setting, with the same 19 s fallback as arming;
                // HideProgressSaveSetting ends it earlier.
                if (key.equals("ShowProgressSaveSetting")) {
                    boolean show = sharedPreferences.getBoolean(key, false);
                    if (show) {
                        prefs.edit().putBoolean(key, false).commit();
                        startProgressSaveSetting();
                    }
                }
                if (key.equals("HideProgressSaveSetting")) {
                    boolean hide = sharedPreferences.getBoolean(key, false);
                    if (hide) {
                        prefs.edit().putBoolean(key, false).commit();
                        stopProgressSaveSetting();
                    }
                }

                // Progress for a location search, with a 40 s fallback; HideProgressLocations ends
                // it earlier.
                if (key.equals("ShowProgressLocations")) {
                    boolean show = sharedPreferences.getBoolean(key, false);
                    if (show) {
                        prefs.edit().putBoolean(key, false).commit();
                        startProgressLocation();
                    }
                }
                if (key.equals("HideProgressLocations")) {
                    boolean hide = sharedPreferences.getBoolean(key, false);
                    if (hide) {
                        prefs.edit().putBoolean(key, false).commit();
                        stopProgressLocation();
                    }
                }

                // Reads the tracker IMEI and its current firmware version from SearchOTATracker
                // and SearchOTAVersion, which must be written before the flag, and starts the
                // update search.
                if (key.equals("SearchOTAUpdate")) {
                    boolean update = sharedPreferences.getBoolean(key, false);
                    if (update) {
                        prefs.edit().putBoolean(key, false).commit();
                        String trackerImei = prefs.getString("SearchOTATracker", "");
                        String version = prefs.getString("SearchOTAVersion", "");
                        searchOTAUpdate(trackerImei, version);
                    }
                }

                // SnackbarInfoText must be written before the flag; if it is unset, the snackbar
                // is empty.
                if (key.equals("ShowSnackbarInfo")) {
                    boolean messageSnackbar = sharedPreferences.getBoolean(key, false);
                    if (messageSnackbar) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String snacktext = prefs.getString("SnackbarInfoText", "");
                        Snackbar.make(mainView, snacktext, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    }
                }
                // 1000 is passed as the snackbar duration in milliseconds, a custom length shorter
                // than LENGTH_SHORT.
                if (key.equals("ShowRefreshInfo")) {
                    boolean messageSnackbar = sharedPreferences.getBoolean(key, false);
                    if (messageSnackbar) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String snackText = getString(R.string.refresh_page_text);
                        Snackbar.make(mainView, snackText, 1000).setAction("Action", null).show();
                    }
                }
                if (key.equals("MapChangeInfo")) {
                    boolean change = sharedPreferences.getBoolean(key, false);
                    if (change) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String newType = prefs.getString("MapChangeNewType", "");
                        String snacktext = getString(R.string.maptype_roadmap_selected);
                        // "satellite" selects the terrain text; any other type, including an empty
                        // one, selects the road map text.
                        if (newType.equals("satellite")) {
                            snacktext = getString(R.string.maptype_terrain_selected);
                        }
                        final String snackText = snacktext;
                        // Posted 100 ms later on a fresh Handler that is not kept in a field, so
                        // onStop does not remove it.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(mainView, snackText, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                            }
                        }, 100);

                    }
                }
                // The geofence and sound branches share one shape: clear the flag, vibrate, and
                // show a fixed string resource for LENGTH_SHORT.
                if (key.equals("ShowGeofenceSaved")) {
                    boolean messageSnackbar = sharedPreferences.getBoolean(key, false);
                    if (messageSnackbar) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String geofenceText = getString(R.string.geofence_saved_text);
                        Snackbar.make(mainView, geofenceText, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    }
                }
                if (key.equals("ShowGeofenceDeleted")) {
                    boolean messageSnackbar = sharedPreferences.getBoolean(key, false);
                    if (messageSnackbar) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String geofenceText = getString(R.string.geofence_deleted_text);
                        Snackbar.make(mainView, geofenceText, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    }
                }
                if (key.equals("ShowNoGeofencePosition")) {
                    boolean messageSnackbar = sharedPreferences.getBoolean(key, false);
                    if (messageSnackbar) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String geofenceText = getString(R.string.no_geofence_position_text);
                        Snackbar.make(mainView, geofenceText, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    }
                }
                if (key.equals("ShowNoGeofenceName")) {
                    boolean messageSnackbar = sharedPreferences.getBoolean(key, false);
                    if (messageSnackbar) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String geofenceText = getString(R.string.no_geofence_name_text);
                        Snackbar.make(mainView, geofenceText, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    }
                }
                if (key.equals("ShowSoundOnInfo")) {
                    boolean messageSnackbar = sharedPreferences.getBoolean(key, false);
                    if (messageSnackbar) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String info = getString(R.string.sound_on_text);
                        Snackbar.make(mainView, info, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    }
                }
                if (key.equals("ShowSoundOffInfo")) {
                    boolean messageSnackbar = sharedPreferences.getBoolean(key, false);
                    if (messageSnackbar) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String info = getString(R.string.sound_off_text);
                        Snackbar.make(mainView, info, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    }
                }
                // Opens the add-tracker dialog, which checks the entered id and starts the lookup
                // chain.
                if (key.equals("showAddTracker")) {
                    boolean showAddTracker = sharedPreferences.getBoolean(key, false);
                    if (showAddTracker) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        showAddTrackerDialog();
                    }
                }
                // Shown without vibration and for LENGTH_LONG, unlike the short info snackbars
                // above.
                if (key.equals("NoLocationsFound")) {
                    boolean messageSnackbar = sharedPreferences.getBoolean(key, false);
                    if (messageSnackbar) {
                        prefs.edit().putBoolean(key, false).commit();
                        String text = getString(R.string.no_locations_found);
                        Snackbar.make(mainView, text, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                }
                // Example: a LocationsCount of 5 gives "5 " followed by the locations_found_text
                // string; an unset count gives 0.
                if (key.equals("LocationsFoundInfo")) {
                    boolean messageSnackbar = sharedPreferences.getBoolean(key, false);
                    if (messageSnackbar) {
                        prefs.edit().putBoolean(key, false).commit();
                        int count = prefs.getInt("LocationsCount", 0);
                        String texta = getString(R.string.locations_found_text);
                        String text = count + " " + texta;
                        Snackbar.make(mainView, text, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                }
                // Ignored while AppPaused is true, which onPause sets. Example: with stored mode
                // easytracking and tracker A, a request for freealarm and A loads a freealarm page
                // without a tracker change, while a request for easytracking and A loads nothing.
                if (key.equals("ChangeAppMode")) {
                    boolean change = sharedPreferences.getBoolean(key, false);
                    if (change) {
                        prefs.edit().putBoolean(key, false).commit();
                        boolean paused = prefs.getBoolean("AppPaused", false);
                        if (!paused) {
                            String newAppMode = prefs.getString("ChangeAppModeMode", "easytracking");
                            String newTracker = prefs.getString("ChangeAppModeTracker", "");
                            String currentMode = prefs.getString("AppMode", "easytracking");
                            String currentTracker = prefs.getString("CurrTracker", "");
                            boolean doChange = true;
                            if (newAppMode.equals(currentMode) && newTracker.equals(currentTracker)) {
                                doChange = false;
                            }
                            if (doChange) {
                                // Only differing values are written, so an unchanged key sends no
                                // change notice to other listeners.
                                if (!newAppMode.equals(currentMode)) {
                                    AppMode = newAppMode;
                                    prefs.edit().putString("AppMode", newAppMode).commit();
                                }
                                if (!newTracker.equals(currentTracker)) {
                                    prefs.edit().putString("CurrTracker", newTracker).commit();
                                }
                                String loadUrl = homeLink + "&appmode=" + AppMode + "&appos=android&appsdk="+appSDK+"&lang=" + appLang;
                                // A tracker change adds trackerchange=true and clears
                                // ChangeAppModeTracker, so checkNewIntent, which falls back to
                                // that key, reads an empty value instead of this tracker again.
                                if (!newTracker.equals("")) {
                                    loadUrl = loadUrl + "&trackerchange=true&newtracker=" + newTracker;
                                    prefs.edit().putString("ChangeAppModeTracker", "").commit();
                                }
                                saveLastURL(loadUrl);
                                webView.loadUrl(loadUrl);
                                setLoadRefresh();
                                setBarMode();
                                setMenuItems();
                            }
                        }
                    }
                }
                // Unlike ChangeAppMode, this switches without comparing, so the page reloads even
                // when the mode already matches. The mode defaults to freealarm when
                // ChangeAppModeAlarmMode is unset.
                if (key.equals("ChangeAppModeAlarm")) {
                    boolean change = sharedPreferences.getBoolean(key, false);
                    if (change) {
                        prefs.edit().putBoolean(key, false).commit();
                        boolean paused = prefs.getBoolean("AppPaused", false);
                        if (!paused) {
                            String currentMode = AppMode;
                            String newAppMode = prefs.getString("ChangeAppModeAlarmMode", "freealarm");

                            AppMode = newAppMode;
                            prefs.edit().putString("AppMode", newAppMode).commit();


                            String loadUrl = homeLink + "&appmode=" + AppMode + "&appos=android&appsdk="+appSDK+"&lang=" + appLang;

                            saveLastURL(loadUrl);
                            webView.loadUrl(loadUrl);
                            setLoadRefresh();
                            setBarMode();
                            setMenuItems();
                        }
                    }
                }

                // Confirming leads to turnOffApp, which sets the kill flags and finishes the
                // activity.
                if (key.equals("ShowTurnOffDialog")) {
                    boolean turnoff = sharedPreferences.getBoolean(key, false);
                    if (turnoff) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();

                        showAskTurnOff();
                    }
                }

                if (key.equals("ShowTrackerSelect")) {
                    boolean showTrackerSelect = sharedPreferences.getBoolean(key, false);
                    if (showTrackerSelect) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String currTracker = prefs.getString("CurrTracker", "");
                        // The selection dialog is not offered when the current tracker equals the
                        // fixed id compared here.
                        if(!currTracker.equals("999999999999999")) {
                            showTrackerSelectDialog();
                        }
                    }
                }
                // Camera selection lists GeneralFunctions.cameraArray and stores the chosen camera
                // as CurrCamera.
                if (key.equals("ShowCameraSelect")) {
                    boolean show = sharedPreferences.getBoolean(key, false);
                    if (show) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        showCameraSelectDialog();
                    }
                }
                // Sends the notification settings through writeTaskUpdate when online; nothing is
                // sent offline.
                if (key.equals("UpdateData")) {
                    boolean update = sharedPreferences.getBoolean(key, false);
                    if (update) {
                        prefs.edit().putBoolean(key, false).commit();
                        updateDataDB();
                    }
                }

                // The notificationValueInput keys must be written before the flag; the position
                // defaults to 1 and the value to an empty string.
                if (key.equals("showNotificationValueInput")) {
                    boolean input = sharedPreferences.getBoolean(key, false);
                    if (input) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String id = prefs.getString("notificationValueInputType", "");
                        int no = prefs.getInt("notificationValueInputTypeno", 1);
                        String value = prefs.getString("notificationValueInputValue", "");
                        // The second SMS number is gated. Until SMS2InfoConfirmed is true, the
                        // info dialog appears instead, and its OK button sets that flag and then
                        // opens this editor with the stored value.
                        if(id.equals("sms") && no == 2) {
                            boolean confirmed = prefs.getBoolean("SMS2InfoConfirmed", false);
                            if(!confirmed) {
                                showInfo(getString(R.string.sms_second_info_headline), getString(R.string.sms_second_info_text));
                            }
                            else {
                                showEditDataValue(id, no, value);
                            }
                        }
                        else {
                            showEditDataValue(id, no, value);
                        }
                    }
                }
                // Debounced by 2000 ms: a second flag within that time removes the pending
                // runnable and posts a new one. Two quick changes therefore give one snackbar and
                // one updateDataDB call, 2 s after the last change.
                if (key.equals("NotificationSMSValueChanged")) {
                    boolean changeDone = sharedPreferences.getBoolean(key, false);
                    if (changeDone) {
                        prefs.edit().putBoolean(key, false).commit();
                        if(snackHandler != null) {
                            snackHandler.removeCallbacks(snackRunnable);
                            snackHandler = null;
                        }

                        final String info = getString(R.string.entry_sms_stored);
                        snackHandler = new Handler();
                        snackRunnable = new Runnable() {
                            public void run() {
                                Snackbar.make(mainView, info, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                updateDataDB();
                            }
                        };
                        snackHandler.postDelayed(snackRunnable, 2000);
                    }
                }

                // Same debounce as the SMS branch, on its own handler, so a mail change does not
                // cancel a pending SMS notice.
                if (key.equals("NotificationMailValueChanged")) {
                    boolean changeDone = sharedPreferences.getBoolean(key, false);
                    if (changeDone) {
                        prefs.edit().putBoolean(key, false).commit();
                        if(snackHandler2 != null) {
                            snackHandler2.removeCallbacks(snackRunnable2);
                            snackHandler2 = null;
                        }

                        final String info = getString(R.string.entry_mail_stored);
                        snackHandler2 = new Handler();
                        snackRunnable2 = new Runnable() {
                            public void run() {
                                Snackbar.make(mainView, info, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                updateDataDB();
                            }
                        };
                        snackHandler2.postDelayed(snackRunnable2, 2000);
                    }
                }



                // The text is chosen from NotificationSMSEnabled, which counts as true here when
                // unset, and the settings are then sent with updateDataDB. vibrate2 still applies
                // its 500 ms throttle.
                if (key.equals("ShowNotificationSMSChangeInfo")) {
                    boolean change = sharedPreferences.getBoolean(key, false);
                    if (change) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate2(webView.getRootView());
                        String text = "";
                        boolean notification = prefs.getBoolean("NotificationSMSEnabled", true);
                        if (notification) {
                            text = getString(R.string.sms_notification_enabled_text);
                        } else {
                            text = getString(R.string.sms_notification_disabled_text);
                        }
                        Snackbar.make(mainView, text, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        updateDataDB();
                    }
                }
                if (key.equals("ShowNotificationMailChangeInfo")) {
                    boolean change = sharedPreferences.getBoolean(key, false);
                    if (change) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate2(webView.getRootView());
                        String text = "";
                        boolean notification = prefs.getBoolean("NotificationMailEnabled", false);
                        if (notification) {
                            text = getString(R.string.email_notification_enabled_text);
                        } else {
                            text = getString(R.string.email_notification_disabled_text);
                        }
                        Snackbar.make(mainView, text, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        updateDataDB();
                    }
                }

                // Push settings go out through updateTokenDB rather than updateDataDB, because the
                // sendpush value is sent only by the token request.
                if (key.equals("ShowPushNotificationChangeInfo")) {
                    boolean change = sharedPreferences.getBoolean(key, false);
                    if (change) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate2(webView.getRootView());
                        String text = "";
                        boolean notification = prefs.getBoolean("PushNotificationEnabled", true);
                        if (notification) {
                            text = getString(R.string.push_notification_enabled_text);
                        } else {
                            text = getString(R.string.push_notification_disabled_text);
                        }
                        Snackbar.make(mainView, text, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        updateTokenDB();
                    }
                }

                // sendgps is part of writeTaskUpdate, so a GPS notice change goes out through
                // updateDataDB.
                if (key.equals("ShowGPSNotificationChangeInfo")) {
                    boolean change = sharedPreferences.getBoolean(key, false);
                    if (change) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate2(webView.getRootView());
                        String text = "";
                        boolean notification = prefs.getBoolean("GPSNotificationEnabled", false);
                        if (notification) {
                            text = getString(R.string.gps_notification_enabled_text);
                        } else {
                            text = getString(R.string.gps_notification_disabled_text);
                        }
                        Snackbar.make(mainView, text, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        updateDataDB();
                    }
                }
                // The ShowNote keys supply the IMEI, note id (default "0"), text, history flag and
                // marker position for the editor; they must be written before the flag.
                if (key.equals("ShowNoteDialog")) {
                    boolean change = sharedPreferences.getBoolean(key, false);
                    if (change) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String iconIMEI = prefs.getString("ShowNoteIMEI", "");
                        String iconID = prefs.getString("ShowNoteID", "0");
                        String iconValue = prefs.getString("ShowNoteValue", "");
                        boolean history = prefs.getBoolean("ShowNoteHistory", false);
                        int markerPosition = prefs.getInt("ShowNoteMarkerPos", 0);
                        showEditNoteDialog(iconIMEI, iconID, iconValue, history, markerPosition);
                    }
                }

                // The info branches open a modal dialog with a headline and a text resource. Only
                // a dialog titled with sms_second_info_headline makes its OK button do more than
                // close.
                if (key.equals("ShowInfoNoGPS")) {
                    boolean info = sharedPreferences.getBoolean(key, false);
                    if (info) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        showInfo(getString(R.string.no_gps_headline), getString(R.string.no_gps_text));
                    }
                }

                if (key.equals("ShowInfoNoCamera")) {
                    boolean info = sharedPreferences.getBoolean(key, false);
                    if (info) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        showInfo(getString(R.string.no_camera_headline), getString(R.string.no_camera_text));
                    }
                }

                if (key.equals("ShowInfoNoGPSAlarm")) {
                    boolean info = sharedPreferences.getBoolean(key, false);
                    if (info) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        showInfo(getString(R.string.no_gps_alarm_headline), getString(R.string.no_gps_alarm_text));
                    }
                }
                // Confirms a geofence position choice with a short snackbar.
                if (key.equals("ShowInfoGeofenceMap")) {
                    boolean info = sharedPreferences.getBoolean(key, false);
                    if (info) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String snackName = getString(R.string.geofence_position_chosen);
                        Snackbar.make(mainView, snackName, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    }
                }
                if (key.equals("ShowInfoSMS")) {
                    boolean info = sharedPreferences.getBoolean(key, false);
                    if (info) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        showInfo(getString(R.string.send_sms_headline), getString(R.string.sms_info_text));
                    }
                }
                // Shows the second-SMS info only until it has been confirmed once; after that the
                // flag is cleared with no dialog.
                if (key.equals("ShowSMS2Info")) {
                    boolean info = sharedPreferences.getBoolean(key, false);
                    if (info) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        boolean confirmed = prefs.getBoolean("SMS2InfoConfirmed", false);
                        if(!confirmed) {
                            showInfo(getString(R.string.sms_second_info_headline), getString(R.string.sms_second_info_text));
                        }
                    }
                }
                if (key.equals("ShowInfoGPS")) {
                    boolean info = sharedPreferences.getBoolean(key, false);
                    if (info) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        showInfo(getString(R.string.gps_notification_headline), getString(R.string.gps_info_text));
                    }
                }

                if (key.equals("ShowInfoPos")) {
                    boolean info = sharedPreferences.getBoolean(key, false);
                    if (info) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        showInfo(getString(R.string.pos_notification_headline), getString(R.string.pos_info_text));
                    }
                }

                if (key.equals("ShowTimespanWarning")) {
                    boolean show = sharedPreferences.getBoolean(key, false);
                    if (show) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String warnText = getString(R.string.timespan_warning_text);
                        Snackbar.make(mainView, warnText, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                }
                // MyToastText and MyToastType are read from the listener's SharedPreferences
                // argument, which is the same store. showToast shows the toast 500 ms later.
                if (key.equals("ShowMyToast")) {
                    boolean show = sharedPreferences.getBoolean(key, false);
                    if (show) {
                        prefs.edit().putBoolean(key, false).commit();
                        String toastText = sharedPreferences.getString("MyToastText", "");
                        String toastType = sharedPreferences.getString("MyToastType", "");
                        showToast(toastText, toastType);
                    }
                }

                // Lets the page ask for haptic feedback, subject to the 500 ms throttle in
                // vibrate2.
                if (key.equals("makeVibe")) {
                    boolean info = sharedPreferences.getBoolean(key, false);
                    if (info) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                    }
                }

                // PlaySound must already hold the new value. This branch reports it in a snackbar
                // and sends it with updateTokenDB, whose request carries the sound value.
                if (key.equals("changeSound")) {
                    boolean info = sharedPreferences.getBoolean(key, false);
                    if (info) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String snackName = "";
                        boolean isOn = prefs.getBoolean("PlaySound", true);
                        if (isOn) {
                            snackName = getString(R.string.sound_on_text);
                        } else {
                            snackName = getString(R.string.sound_off_text);
                            // StopSounds is written false and then true, so its listeners get a
                            // change notice even when it was already true; a single write of true
                            // would send none.
                            prefs.edit().putBoolean("StopSounds", false).commit();
                            prefs.edit().putBoolean("StopSounds", true).commit();
                        }
                        Snackbar.make(mainView, snackName, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                        updateTokenDB();
                    }
                }
                // Mail and SMS values travel in the token request as mail1, mail2, sms1 and sms2,
                // so both of these changes go out through updateTokenDB.
                if (key.equals("changeMail")) {
                    boolean info = sharedPreferences.getBoolean(key, false);
                    if (info) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        updateTokenDB();
                    }
                }
                if (key.equals("changeSMS")) {
                    boolean info = sharedPreferences.getBoolean(key, false);
                    if (info) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        updateTokenDB();
                    }
                }
                // Loads the page for DoChangeTrackerTracker with trackerchange=true; an empty id
                // does nothing. CurrTracker is not written here, unlike in ChangeAppMode.
                if (key.equals("DoChangeTracker")) {
                    boolean info = sharedPreferences.getBoolean(key, false);
                    if (info) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String newTracker = prefs.getString("DoChangeTrackerTracker", "");
                        if(!newTracker.equals("")) {
                            String loadUrl = homeLink + "&appmode=" + AppMode + "&appos=android&appsdk="+appSDK+"&lang=" + appLang + "&trackerchange=true&newtracker=" + newTracker;
                            saveLastURL(loadUrl);
                            webView.loadUrl(loadUrl);
                            setLoadRefresh();
                            setBarMode();
                            setMenuItems();
                        }
                    }
                }

            }
        };

        prefs.edit().putBoolean("WelcomeNotificationShown", true).commit();
    }

    /**
     * Runs only for configuration changes this activity handles itself. It reloads the mode page
     * without a tracker parameter and applies the cache mode again. appLang is not read here, so a
     * language change reaches the URL only after onStart reads it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
        }
        if (checkOnline()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        String url = GeneralFunctions.serverAddress + "/home_app.php?inapp=true&appmode="+AppMode+"&appos=android&appsdk="+appSDK+"&lang="+appLang;
        saveLastURL(url);
        webView.loadUrl(url);
        setLoadRefresh();
        setMenuItems();
    }

    /**
     * checkNewIntent applies a mode or tracker change from the extras right away; setIntent then
     * makes getIntent() in later calls, such as in onStart, return this intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkNewIntent(intent.getExtras());
        setIntent(intent);
    }

    /**
     * AppPaused makes the ChangeAppMode branches ignore requests until onResume or onStart clears
     * it.
     */
    @Override
    public void onPause() {
        Log.e("OnPause", "true");
        prefs.edit().putBoolean("AppPaused", true).commit();
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // A pause without a stop, as for the permission request, ends here too.
        prefs.edit().putBoolean("AppPaused", false).commit();
    }

    /**
     * Registers the listener so page flags are acted on while the activity is started. It then
     * decides whether the page needs a reload, a silent refresh or nothing, and runs the start-up
     * checks.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.e("OnStart", "true");
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        prefs.edit().putBoolean("AppPaused", false).commit();
        // A toast left visible from before the stop is hidden here, since onStop removed its
        // pending hide runnable.
        MyToastView.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            appLang = getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else{
            appLang = getResources().getConfiguration().locale.getLanguage();
        }

        // The offline view reflects connectivity at start. MyWebViewClient can show it later, but
        // only this check hides it.
        if (!checkOnline()) {
            Log.e("AppStartOnCheck", "offline");
            offlineView.setVisibility(View.VISIBLE);

        } else {
            Log.e("AppStartOnCheck", "online");
            offlineView.setVisibility(View.GONE);
        }

        prefs.getString("CurrTracker", "");
        String appModeCheck = prefs.getString("AppMode", "easytracking");
        if (appModeCheck.equals("freealarm")) {
            mainContainer.setBackgroundResource(R.color.color_freealarm);
            getString(R.string.mode_freealarm_title);
        } else {
            mainContainer.setBackgroundResource(R.color.color_easytracking);
            getString(R.string.mode_easytracking_title);
        }

        // Example: the stored mode changed to freealarm while the activity was stopped, and the
        // field still says easytracking. lastAppMode keeps the old value, so the check below
        // reloads the page in the new mode.
        String lastAppMode = AppMode;
        AppMode = prefs.getString("AppMode", "easytracking");

        Bundle extras = getIntent().getExtras();
        String pushAppMode = AppMode;
        long currentTime = System.currentTimeMillis();

        boolean loginFromLoginPage = false;
        if (extras != null) {
            Log.e("Extras", "NotNull");
            // The Login extra is removed after it is read, so a later onStart with the same intent
            // does not repeat the login snackbar.
            if (extras.containsKey("Login")) {
                loginFromLoginPage = extras.getBoolean("Login");
                getIntent().removeExtra("Login");
            }
            if (extras.containsKey("NotifyAppType")) {
                Log.e("Extra", "NotifyAppType: " + pushAppMode);
                pushAppMode = extras.getString("NotifyAppType");
                getIntent().removeExtra("NotifyAppType");
            }
        } else {
            Log.e("Extras", "Null");
        }
        // A page already loaded by checkNewIntent wins. Otherwise a mode change reloads the page,
        // and an unchanged mode only gets a silent refresh when the last load is older than 180000
        // ms.
        if (!checkNewIntent(extras)) {
            if (!lastAppMode.equals(AppMode)) {
                String url = GeneralFunctions.serverAddress + "/home_app.php?inapp=true&appmode="+AppMode+"&appos=android&appsdk="+appSDK+"&lang="+appLang;
                saveLastURL(url);
                webView.loadUrl(url);
                setLoadRefresh();
                setBarMode();
                setMenuItems();
            } else {
                if (checkLastLoadRefresh(180000)) {
                    makeRefresh();
                    setLoadRefresh();
                }
            }
        }

        if (loginFromLoginPage) {
            Snackbar.make(mainView, getString(R.string.login_success_text), Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }

        if (!checkOnline()) {
            Snackbar.make(mainView, getString(R.string.offline_info), Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }

        // Start-up checks in order: default permissions, battery optimization, the scan service, a
        // user data read, and a token update. The token update reaches the server only when online
        // and a token is stored.
        checkDefaultPermissions();
        checkBatteryOptimized();
        startServiceIfOff();
        readUserdata();
        updateTokenDB();

        boolean isWelcomeNotificationShown = prefs.getBoolean("WelcomeNotificationShown", false);
        if (!isWelcomeNotificationShown) {
            prefs.edit().putBoolean("WelcomeNotificationShown", true).commit();
            showWelcomeNotification();
        }

        //Check auf Fehlen der angemeldeten User Emal
        String userEmail = prefs.getString("Email", "");
        // Example: if the reminder was last opened 3000 ms ago, nothing is posted. At 8000 ms a
        // runnable is posted for 1000 ms later and opens the reminder unless one is showing by
        // then; showAskUserEmail stores the new open time.
        if (userEmail.equals("")&&!prefs.getBoolean("HideUserEmailInfo", false)) {
            long lastOpen = prefs.getLong("LastOpenUserEmailDialog", 0);
            long timeMillisLongSince = currentTime - lastOpen;
            //Falls seit letzten Öffnungsmeldung mehr als für 5 Sek, diesmal aber Dialog im Hintergrund nicht angezeigt, Meldung erneut zeigen
            boolean showDialog = true;
            if(UserEmailAlert!=null) {
                if (UserEmailAlert.isShowing()) {
                    showDialog = false;
                }
            }
            if(showDialog&&timeMillisLongSince>5000) {
                alertHandler = new Handler();
                alertRunnable = new Runnable() {
                    @Override
                    public void run() {
                        boolean showDialogAfterDelay = true;
                        if(UserEmailAlert!=null) {
                            if (UserEmailAlert.isShowing()) {
                                showDialogAfterDelay = false;
                            }
                        }
                        if(showDialogAfterDelay) {
                            showAskUserEmail();
                        }
                    }
                };
                alertHandler.postDelayed(alertRunnable, 1000);
            }
        }
    }

    // Handler Cancellation
    @Override
    public void onStop() {
        // Unregistered here, so page flags set while the activity is stopped open no dialog. The
        // pending runnables below are removed, so a stopped activity shows no snackbars, toasts or
        // progress changes and does not finish itself through the logout step.
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        // hideProgress also removes the runnable held in progressHandler.
        hideProgress();
        if (progressCancelHandler != null) {
            progressCancelHandler.removeCallbacks(progressCancelRunnable);
            progressCancelHandler = null;
        }
        if (alertHandler != null) {
            alertHandler.removeCallbacks(alertRunnable);
            alertHandler = null;
        }
        if (snackHandler != null) {
            snackHandler.removeCallbacks(snackRunnable);
            snackHandler = null;
        }
        if (snackHandler2 != null) {
            snackHandler2.removeCallbacks(snackRunnable2);
            snackHandler2 = null;
        }
        if (snackHandler3 != null) {
            snackHandler3.removeCallbacks(snackRunnable3);
            snackHandler3 = null;
        }
        if (snackHandler4 != null) {
            snackHandler4.removeCallbacks(snackRunnable4);
            snackHandler4 = null;
        }
        if (logoutHandler != null) {
            logoutHandler.removeCallbacks(logoutRunnable);
            logoutHandler = null;
        }
        if (sendGetDelayHandler !=null) {
            sendGetDelayHandler.removeCallbacks(sendGetDelayRunnable);
            sendGetDelayHandler = null;
        }
        if (MyToastHandler !=null) {
            MyToastHandler.removeCallbacks(MyToastRunnable);
            MyToastHandler = null;
        }
        if (MyToastDelayHandler !=null) {
            MyToastDelayHandler.removeCallbacks(MyToastDelayRunnable);
            MyToastDelayHandler = null;
        }
        super.onStop();
    }

    // Zufällige Ziffernfolge (1-9) der angegebenen Länge
    private String randomNoPhrase(int length) {
        // Uses the digits 1 to 9 only, so no position of the result is 0. Example: length 1 gives
        // a single digit from "1" to "9". A new Random is created for each digit.
        char[] chars = "123456789".toCharArray();
        String phrase = "";
        for (int i = 0; i < length; i++) {
            phrase = phrase + chars[new Random().nextInt(9)];
        }
        return phrase;
    }

    // Fehlende Standardberechtigungen anfragen
    private boolean checkDefaultPermissions() {
        // Context.checkSelfPermission needs API 23 or higher. Normal permissions such as VIBRATE
        // and INTERNET are granted at install, so the dialog mainly concerns the runtime ones.
        int vibrateResult = checkSelfPermission(Manifest.permission.VIBRATE);
        int internetResult = checkSelfPermission(Manifest.permission.INTERNET);
        int notificationResult = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS);
        int readResult = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeResult = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> permissionsNeeded = new ArrayList<>();
        if (vibrateResult != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.VIBRATE);
        }
        if (internetResult != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.INTERNET);
        }
        if (notificationResult != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (readResult != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (writeResult != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!permissionsNeeded.isEmpty()) {
            // REQUEST_ID_MULTIPLE_PERMISSIONS separates this batch from the storage request, which
            // uses PERMISSION_REQUEST_CODE.
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            // False means a request went out and the system dialog is pending; true means every
            // listed permission was already granted.
            return false;
        }
        return true;
    }

    // Permission Handling Datenspeicher
    private boolean checkDataReadPermission() {
        // On Android 11 and later, storage access means all-files access, checked with
        // isExternalStorageManager; a missing grant opens the explanation dialog and returns
        // false. Older versions need both the read and the write runtime grant, and this branch
        // only reports them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //android 11 +
            boolean result = Environment.isExternalStorageManager();
            if (!result) {
                showAskExternalStorage();
            }
            return result;
        } else {
            //android 10 und kleiner
            int readResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return readResult == PackageManager.PERMISSION_GRANTED && writeResult == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Opens the all-files access screen for this package. If that intent throws, the general
     * all-files access screen opens instead, and 2296 tags both as the same request. Android 10
     * and lower ask for WRITE_EXTERNAL_STORAGE directly.
     */
    private void requestDataPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //android 11 +
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                startActivityForResult(intent, 2296);
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(intent, 2296);
            }
        } else {
            //android 10 und kleiner
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Not cancelable, so the user has to choose OK, which calls requestDataPermission, or no,
     * which only closes the dialog.
     */
    public void showAskExternalStorage() {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
        String title = getString(R.string.storage_access);
        String message = getString(R.string.storage_access_text);
        downloadDialog.setTitle(title);
        downloadDialog.setMessage(message);
        downloadDialog.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                requestDataPermission();
                dialog.dismiss();
            }
        });
        downloadDialog.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = downloadDialog.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    // Menü
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // setMenuItems runs inside try/catch because findItem returns null for an id that is
        // missing from the inflated menu, and setVisible would then throw.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        mainMenu = menu;
        try {
            setMenuItems();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Mode entries are shown and logout is hidden in both modes. The two external-app entries
     * appear only when GeneralFunctions.isAppInstalled finds their packages, which is checked
     * again at each call.
     */
    private void setMenuItems() {
        if (mainMenu != null) {
            if (AppMode.equals("freealarm")) {
                if (prefs.getBoolean("PlaySound", true)) {
                    mainMenu.findItem(R.id.action_sound_off).setVisible(false);
                    mainMenu.findItem(R.id.action_sound_on).setVisible(false);
                } else {
                    mainMenu.findItem(R.id.action_sound_on).setVisible(false);
                    mainMenu.findItem(R.id.action_sound_off).setVisible(false);
                }
            } else {
                mainMenu.findItem(R.id.action_sound_on).setVisible(false);
                mainMenu.findItem(R.id.action_sound_off).setVisible(false);
            }
            if (GeneralFunctions.isAppInstalled(getApplicationContext(), "com.okampro.oksmart")) {
                mainMenu.findItem(R.id.action_external_app).setVisible(true);
            } else {
                mainMenu.findItem(R.id.action_external_app).setVisible(false);
            }
            if (GeneralFunctions.isAppInstalled(getApplicationContext(), "cn.ubia.ubox")) {
                mainMenu.findItem(R.id.action_external_app2).setVisible(true);
            } else {
                mainMenu.findItem(R.id.action_external_app2).setVisible(false);
            }
            mainMenu.findItem(R.id.action_logout).setVisible(false);
            mainMenu.findItem(R.id.action_easytracking).setVisible(true);
            mainMenu.findItem(R.id.action_freealarm).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The visible sound item names the current state: choosing action_sound_on turns sound off
        // and swaps to action_sound_off, and the other item does the reverse. Choosing the current
        // mode does nothing; the other mode shows the 1.5 s progress and switches after 1000 ms.
        int id = item.getItemId();
        if (id == R.id.action_sound_on) {
            vibrate();
            prefs.edit().putBoolean("PlaySound", false).commit();
            mainMenu.findItem(R.id.action_sound_off).setVisible(true);
            mainMenu.findItem(R.id.action_sound_on).setVisible(false);
            Snackbar.make(mainView, getString(R.string.sound_off_text), Snackbar.LENGTH_SHORT).setAction("Action", null).show();

            // Turning sound off writes StopSounds false and then true, so its listeners get a
            // change notice each time.
            prefs.edit().putBoolean("StopSounds", false).commit();
            prefs.edit().putBoolean("StopSounds", true).commit();
            return true;
        }
        if (id == R.id.action_sound_off) {
            vibrate();
            prefs.edit().putBoolean("PlaySound", true).commit();
            mainMenu.findItem(R.id.action_sound_off).setVisible(false);
            mainMenu.findItem(R.id.action_sound_on).setVisible(true);
            Snackbar.make(mainView, getString(R.string.sound_on_text), Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            return true;
        }
        if (id == R.id.action_logout) {
            vibrate();
            showAskLogout();
            return true;
        }
        if (id == R.id.action_easytracking) {
            if (!AppMode.equals("easytracking")) {
                vibrate();
                startProgressAppmodeSwitch("easytracking");
                switchAppMode(1000,"easytracking");
            }
            return true;
        }
        if (id == R.id.action_freealarm) {
            if (!AppMode.equals("freealarm")) {
                vibrate();
                startProgressAppmodeSwitch("freealarm");
                switchAppMode(1000,"freealarm");
            }
            return true;
        }
        if (id == R.id.action_external_app) {
            vibrate();
            GeneralFunctions.openApp(getApplicationContext(), "com.okampro.oksmart");
            return true;
        }
        if (id == R.id.action_external_app2) {
            vibrate();
            GeneralFunctions.openApp(getApplicationContext(), "cn.ubia.ubox");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //-------------------------------------------------------------------
    // Progress Handling
    //-------------------------------------------------------------------
    public boolean checkOnline() {
        // Delegates to AppStatus; the server starters below check it before sending.
        return AppStatus.getInstance(this).isOnline(this);
    }

    // Fortschrittsanzeige bei Scharf- und Entschärfbefehlen
    private void startProgressArming(String mode) {
        // The start and stop progress methods share one pattern. A start shows a non-cancelable
        // dialog and posts a fallback hide on progressCancelHandler after a fixed time: arming 19
        // s, saving 19 s, locations 40 s, mode switch 1.5 s, edits 6 s, device deletion 12 s, OTA
        // search 10 s, OTA install 70 s. The matching stop hides the dialog and removes that
        // fallback.
        String message;
        if (mode.equals("arm")) {
            message = getString(R.string.start_arming);
        } else {
            message = getString(R.string.start_disarming);
        }
        showProgress(message, false);
        progressCancelHandler = new Handler();
        progressCancelRunnable = new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        };
        progressCancelHandler.postDelayed(progressCancelRunnable, 19000);
    }

    private void stopProgressArming() {
        hideProgress();
        if (progressCancelHandler != null) {
            progressCancelHandler.removeCallbacks(progressCancelRunnable);
            progressCancelHandler = null;
        }
    }

    private void startProgressSaveSetting() {
        String message = getString(R.string.storing_setting);
        showProgress(message, false);
        progressCancelHandler = new Handler();
        progressCancelRunnable = new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        };
        progressCancelHandler.postDelayed(progressCancelRunnable, 19000);
    }

    private void stopProgressSaveSetting() {
        hideProgress();
        if (progressCancelHandler != null) {
            progressCancelHandler.removeCallbacks(progressCancelRunnable);
            progressCancelHandler = null;
        }
    }

    // Lokalisierung
    private void startProgressLocation() {
        // Apart from the OTA install, location searches get the longest fallback, 40 s.
        String message = getString(R.string.searching_locations);
        showProgress(message, false);
        progressCancelHandler = new Handler();
        progressCancelRunnable = new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        };
        progressCancelHandler.postDelayed(progressCancelRunnable, 40000);
    }

    private void stopProgressLocation() {
        hideProgress();
        if (progressCancelHandler != null) {
            progressCancelHandler.removeCallbacks(progressCancelRunnable);
            progressCancelHandler = null;
        }
    }

    private void startProgressAppmodeSwitch(String mode) {
        String message;
        if (mode.equals("easytracking")) {
            message = getString(R.string.changing_appmode_easytracking);
        } else {
            message = getString(R.string.changing_appmode_freealarm);
        }
        showProgress(message, false);
        progressCancelHandler = new Handler();
        progressCancelRunnable = new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        };
        // Shorter than the others: the switch itself is posted after 1000 ms, so the dialog covers
        // the reload and hides on its own at 1500 ms.
        progressCancelHandler.postDelayed(progressCancelRunnable, 1500);
    }

    private void stopProgressAppmodeSwitch() {
        hideProgress();
        if (progressCancelHandler != null) {
            progressCancelHandler.removeCallbacks(progressCancelRunnable);
            progressCancelHandler = null;
        }
    }

    // Progress edit sensors
    private void startProgressSensorEdit() {
        // Used for the tracker name and marker edits. Their write tasks do not call the stop
        // method, so the dialog closes through this 6 s fallback.
        showProgress(getString(R.string.device_editing), false);
        progressCancelHandler = new Handler();
        progressCancelRunnable = new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        };
        progressCancelHandler.postDelayed(progressCancelRunnable, 6000);
    }

    private void stopProgressSensorEdit() {
        hideProgress();
        if (progressCancelHandler != null) {
            progressCancelHandler.removeCallbacks(progressCancelRunnable);
            progressCancelHandler = null;
        }
    }

    // Progress delete devices
    private void startProgressDeleteDevices() {
        showProgress(getString(R.string.deleting_devices), false);
        progressCancelHandler = new Handler();
        progressCancelRunnable = new Runnable() {
            @Override
            public void run() {
                hideProgress();
                // When the 12 s fallback fires, the page is also refreshed, so it shows the device
                // list as the server has it even if no read-back confirmed the deletion.
                makeRefresh();
                setLoadRefresh();
            }
        };
        progressCancelHandler.postDelayed(progressCancelRunnable, 12000);
    }

    private void stopProgressDeleteDevices() {
        hideProgress();
        if (progressCancelHandler != null) {
            progressCancelHandler.removeCallbacks(progressCancelRunnable);
            progressCancelHandler = null;
        }
    }

    private void startProgressOTASearch() {
        showProgress(getString(R.string.searching_ota_update), false);
        progressCancelHandler = new Handler();
        progressCancelRunnable = new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        };
        progressCancelHandler.postDelayed(progressCancelRunnable, 10000);
    }

    private void stopProgressOTASearch() {
        hideProgress();
        if (progressCancelHandler != null) {
            progressCancelHandler.removeCallbacks(progressCancelRunnable);
            progressCancelHandler = null;
        }
    }

    private void startProgressOTAInstall() {
        showProgress(getString(R.string.installing_ota_update), false);
        progressCancelHandler = new Handler();
        progressCancelRunnable = new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        };
        // 70 s covers the install chain: 45 s before the message request, 10 s before the
        // read-back, and one more 10 s round on a retry, plus the request times.
        progressCancelHandler.postDelayed(progressCancelRunnable, 70000);
    }

    private void stopProgressOTAInstall() {
        hideProgress();
        if (progressCancelHandler != null) {
            progressCancelHandler.removeCallbacks(progressCancelRunnable);
            progressCancelHandler = null;
        }
    }

    /**
     * Login data is reset before updateTokenDB builds its request, so the token task sends the
     * stored values as they are after the reset. The activity then waits 2500 ms behind a progress
     * dialog, opens the login screen (or turns the app off when isturnoff is true) and finishes.
     */
    private void doLogout(boolean isturnoff){
        GeneralFunctions.resetLogin(getApplicationContext());
        updateTokenDB();

        showProgress(getString(R.string.logging_out),false);
        logoutHandler = new Handler();
        logoutRunnable = new Runnable() {
            @Override
            public void run() {
                hideProgress();
                if(!isturnoff)
                    openLogin(true);
                else{
                    turnOffApp();
                }
                finish();
            }
        };
        logoutHandler.postDelayed(logoutRunnable, 2500);


    }

    private void openLogin(boolean logout){
        Intent LoginIntent = new Intent(getApplicationContext(), LoginActivity.class);
        // CLEAR_TOP finishes the activities above an existing LoginActivity in the task; the
        // Logout extra marks this start as following a logout.
        LoginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(logout)
        {
            LoginIntent.putExtra("Logout", true);
        }
        startActivity(LoginIntent);
        overridePendingTransition(R.anim.push_left_in_fast, R.anim.push_right_out_fast);

    }


    // change APP MODE

    public void showAskAppMode(){
        // Asks before toggling the stored mode. Yes switches at once with delay 0 and without the
        // progress dialog that the menu and the AskAppMode flag show.
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(MainActivity.this);
        String currentMode = prefs.getString("AppMode", "easytracking");
        String newMode = "easytracking";
        String dialog_title = getString(R.string.appmode_title);
        String dialog_Message = "";

        if(currentMode.equals("freealarm")){
            newMode  = "easytracking";
            dialog_Message = "\n" + getString(R.string.appmode_ask_text_easytracking);
        }else{
            newMode  = "freealarm";
            dialog_Message = "\n" + getString(R.string.appmode_ask_text_freealarm);
        }

        builder.setTitle(dialog_title);
        builder.setMessage(dialog_Message);

        final String finalNewMode = newMode;
        builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                modeSwitchFunction(finalNewMode,0);

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.setCancelable(false);

        alert.show();
    }

    // Switches to the given mode; anything other than "easytracking" selects "freealarm".
    public void switchAppMode(int delay, String targetMode) {

        String newMode = "";
        prefs.getString("AppMode", "easytracking");


        if (!targetMode.equals("easytracking")) {
            newMode = "freealarm";
        } else {
            newMode = "easytracking";
        }

        modeSwitchFunction(newMode, delay);
    }

    /**
     * Runs after the delay on the main thread. The field and the stored AppMode change together,
     * the page loads without a tracker parameter, the refresh stamp, colour and menu follow, and a
     * snackbar names the new mode.
     */
    private void modeSwitchFunction(final String newMode, int delay){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppMode = newMode;
                prefs.edit().putString("AppMode",newMode).commit();
                String targetURL = GeneralFunctions.serverAddress + "/home_app.php?inapp=true&appmode=" + newMode + "&appos=android&appsdk=" + appSDK + "&lang=" + appLang;
                saveLastURL(targetURL);
                webView.loadUrl(targetURL);

                setLoadRefresh();
                setBarMode();
                setMenuItems();

                String target = getString(R.string.appmode_switched_easytracking);

                if(newMode.equals("freealarm")){
                    target = getString(R.string.appmode_switched_freealarm);
                }

                Snackbar.make(mainView, target, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        },delay);
    }

    /**
     * Yes posts the logout 50 ms later, so the dismiss() below completes before doLogout opens its
     * progress dialog.
     */
    public void showAskLogout(){
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(MainActivity.this);
        String dialog_title = getString(R.string.logout_text);
        String dialog_Message = "\n" + getString(R.string.logout_ask_text)+"\n";

        builder.setTitle(dialog_title);
        builder.setMessage(dialog_Message);


        builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vibrate();
                        doLogout(false);
                    }
                },50);


                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.setCancelable(false);

        alert.show();
    }

    /**
     * Same 50 ms ordering as the logout question; turnOffApp then sets the kill flags and finishes
     * the activity.
     */
    public void showAskTurnOff(){
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(MainActivity.this);
        String dialog_title = getString(R.string.turn_off);
        String dialog_Message = "\n" + getString(R.string.turn_off_ask_text);

        builder.setTitle(dialog_title);
        builder.setMessage(dialog_Message);


        builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vibrate();
                        turnOffApp();
                    }
                },50);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }


        });

        AlertDialog alert = builder.create();
        alert.setCancelable(false);

        alert.show();
    }


    /**
     * The checkbox is read only when a button is pressed; if it is checked, HideUserEmailInfo is
     * set and onStart stops offering the reminder. Opening stores LastOpenUserEmailDialog, which
     * onStart uses for its 5 s gap.
     */
    public void showAskUserEmail(){
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(MainActivity.this);
        View DialogCheckviewlayout = View.inflate(MainActivity.this, R.layout.dialog_checkbox, null);
        final CheckBox DialogCheckBox = (CheckBox) DialogCheckviewlayout.findViewById( R.id.checkbox );
        DialogCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


            }
        });

        DialogCheckBox.setText(getString(R.string.dont_show_again_text));
        String dialog_title = getString(R.string.user_email_dialog_title);
        String dialog_Message =  "\n" + getString(R.string.user_email_dialog_message);

        builder.setTitle(dialog_title);
        builder.setMessage(dialog_Message);

        builder.setView( DialogCheckviewlayout );


        builder.setPositiveButton(R.string.goto_user_input, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vibrate();
                        if (DialogCheckBox.isChecked()) {
                            prefs.edit().putBoolean("HideUserEmailInfo", true).commit();
                        }
                        changeUserdataDialog();
                    }
                },50);

                // Dismissed through the field. The runnable reads the checkbox 50 ms later, after
                // the dialog is gone, which still works because the checkbox object stays
                // reachable through the closure.
                UserEmailAlert.dismiss();

            }
        });
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vibrate();
                        if (DialogCheckBox.isChecked()) {
                            prefs.edit().putBoolean("HideUserEmailInfo", true).commit();
                        }
                    }
                },50);

                UserEmailAlert.dismiss();

            }
        });
        UserEmailAlert = builder.create();

        UserEmailAlert.setCancelable(false);

        long currentUserEmailOpenTime = System.currentTimeMillis();
        prefs.edit().putLong("LastOpenUserEmailDialog", currentUserEmailOpenTime).commit();

        UserEmailAlert.show();
    }


    /**
     * First of two confirmations: yes opens the install warning, and only the warning's confirm
     * button starts the install.
     */
    public void showAskOTAUpdate() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(MainActivity.this);
        String dialog_title = getString(R.string.ota_update_title);
        String dialog_Message = "\n" + getString(R.string.new_update_text)+"\n";

        builder.setTitle(dialog_title);
        builder.setMessage(dialog_Message);


        builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vibrate();
                        showAskOTAUpdateWarning();
                    }
                },50);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });


        AlertDialog alert = builder.create();
        alert.setCancelable(false);

        alert.show();


    }



    /**
     * Confirm posts startOTAUpdate 50 ms later, which shows the 70 s install progress and starts
     * the install chain.
     */
    public void showAskOTAUpdateWarning() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(MainActivity.this);
        String dialog_title = getString(R.string.ota_update_title);
        String dialog_Message = "\n" + getString(R.string.update_install_warn_text)+"\n";

        builder.setTitle(dialog_title);
        builder.setMessage(dialog_Message);


        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vibrate();
                        startOTAUpdate();
                    }
                },50);

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                vibrate();

                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.setCancelable(false);

        alert.show();
    }


    /**
     * manualOffTime records when the user turned the app off. killApp and killService are each
     * written false and then true, so their listeners get a change notice even when a flag was
     * already true. The activity finishes 100 ms later.
     */
    private void turnOffApp(){
        long currentManualOffTime = System.currentTimeMillis();
        prefs.edit().putLong("manualOffTime", currentManualOffTime).commit();

        prefs.edit().putBoolean("killApp", false).commit();
        prefs.edit().putBoolean("killApp", true).commit();
        prefs.edit().putBoolean("killService", false).commit();
        prefs.edit().putBoolean("killService", true).commit();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 100);
    }

    /**
     * Dismisses a dialog that is still showing before creating the new one, so only the newest
     * message is visible. The dialog is not cancelable, so it ends through hideProgress or a
     * fallback timer.
     */
    public void showProgress(String desc, boolean fullscreen){
        if(progressDialog != null){
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
        progressShown = true;

        progressDialog = new ProgressDialog(this, R.style.MyDialogStyle);
        progressDialog.setMessage(desc);
        progressDialog.setCancelable(false);
        progressDialog.show();

    }


    public void hideProgress(){

        // dismiss() is wrapped because it can throw when the window the dialog was attached to is
        // already gone.
        if(progressDialog != null){
            if(progressDialog.isShowing()){
                try{
                    progressDialog.dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        progressShown = false;

        if(progressHandler != null){
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler = null;
        }
    }



    /**
     * Sets the container colour for the AppMode field; callers change the field first and call
     * this afterwards.
     */
    private void setBarMode(){
        String modeTitle = "";
        if(AppMode.equals("freealarm")){
            modeTitle = getString(R.string.mode_freealarm_title);

            mainContainer.setBackgroundResource(R.color.color_freealarm);


        }else{
            modeTitle = getString(R.string.mode_easytracking_title);
            mainContainer.setBackgroundResource(R.color.color_easytracking);

        }
        modeTitle = modeTitle.toUpperCase();
    }

    private void openSMSCommand(){
        Snackbar.make(mainView, getString(R.string.function_avalable_soon), Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }

    /**
     * Builds an application/x-www-form-urlencoded body: key=value pairs joined with &, both sides
     * URL-encoded in UTF-8. Example: imei "123" and tname "My car" give imei=123&tname=My+car,
     * with the pair order following HashMap iteration, not insertion. A null value makes
     * URLEncoder.encode throw.
     */
    private String postDataStr(HashMap<String, String> postDataParams) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        Boolean first = true;
        for (Map.Entry<String, String> entry : postDataParams.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));

        }
        return result.toString();
    }




    /**
     * prefs is taken again from the same file before use. Nothing is sent offline or without a
     * stored fbToken; a running token task is cancelled, so only the newest settings report back.
     */
    private void updateTokenDB(){
        prefs = getSharedPreferences("Carprotec4G_Prefs", MODE_PRIVATE);
        boolean isOnline = checkOnline();
        if(isOnline){
            // online
            String currFBToken = prefs.getString("fbToken", "");
            Log.e("CheckToken", "_" + (currFBToken.equals("") ? "" : "<set>"));
            if(!currFBToken.equals("")){
                Log.e("UpdateToken", "true");
                if(writeTokenTask != null){
                    writeTokenTask.cancel(true);
                    writeTokenTask = null;
                }
                writeTokenTask = new writeTaskToken();
                Utils.executeAsyncTask(writeTokenTask);

            }
        }
    }



    /**
     * Same pattern as updateTokenDB for the notification data, without the token condition.
     */
    private void updateDataDB(){
        prefs = getSharedPreferences("Carprotec4G_Prefs", MODE_PRIVATE);
        boolean isOnline = checkOnline();
        if(isOnline){
            // online
            Log.e("UpdateData", "true");
            if(writeUpdateTask != null){
                writeUpdateTask.cancel(true);
                writeUpdateTask = null;
            }
            writeUpdateTask = new writeTaskUpdate();
            Utils.executeAsyncTask(writeUpdateTask);
        }

    }



    /**
     * Both version branches call startService. An exception, such as a refused start while in the
     * background, is caught and only printed.
     */
    private void startScanService() {
        mServiceIntent = new Intent(getApplicationContext(), ScanService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startService(mServiceIntent);

            } else {
                startService(mServiceIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When ScanService is not running, the check is repeated 2000 ms later and the service starts
     * only if it is still not running. If NewOnCreate is true, it is cleared and a stop is posted
     * for 5000 ms later, which takes effect only if mServiceIntent is set by then.
     */
    public void startServiceIfOff(){
        if (!isRunning("com.obrirex.carprotec4g.ScanService")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isRunning("com.obrirex.carprotec4g.ScanService")) {
                        startScanService();
                    }
                }
            }, 2000);
        }else{
            mServiceIntent = new Intent(getApplicationContext(), ScanService.class);
        }

        if(prefs.getBoolean("NewOnCreate", false)){
            prefs.edit().putBoolean("NewOnCreate", false).commit();
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mServiceIntent != null) {
                            stopScanService();
                        }
                    }
                }, 5000);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the service only when this activity holds its intent, then drops the reference, so a
     * second call does nothing.
     */
    private void stopScanService() {
        if (mServiceIntent != null) {
            try {
                stopService(mServiceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mServiceIntent = null;
        }
    }

    /**
     * Matches by class name. On Android 8.0 and later getRunningServices returns only the caller's
     * own services, which still covers ScanService.
     */
    private boolean isRunning(String serviceName) {
        ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists trackerArray with labels from trackerLabelArray at the same index, so both lists must
     * be the same length. Example: id "865000001234567" with label "Van" shows "01234567 | Van";
     * the current tracker's row gets the highlighted background.
     */
    private void showTrackerSelectDialog(){
        LayoutInflater inflater = this.getLayoutInflater();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.tracker_selection_title));


        View dialogView = inflater.inflate(R.layout.tracker_layout, null);
        LinearLayout trackerContainer = (LinearLayout) dialogView.findViewById(R.id.trackerContainer);

        String thisTrackerDesc = "";
        String thisTracker = "";
        String currTrackerID = prefs.getString("CurrTracker","");



        for(int i=0; i < GeneralFunctions.trackerArray.size(); i++){

            View view = inflater.inflate(R.layout.tracker_item, null);
            LinearLayout buttonLayout = (LinearLayout) view.findViewById(R.id.line);
            ImageView imageView = (ImageView) view.findViewById(R.id.icon);
            TextView tracker = (TextView) view.findViewById(R.id.tracker);
            View vertLine = view.findViewById(R.id.vertLine);

            if(i < 0){
                vertLine.setVisibility(View.GONE);
            }else{
                vertLine.setVisibility(View.VISIBLE);
            }

            thisTracker = GeneralFunctions.trackerArray.get(i);
            thisTrackerDesc = thisTracker;

            // show only the last 8 characters of the tracker id
            if(thisTrackerDesc.length() > 8){
                thisTrackerDesc = thisTrackerDesc.substring(thisTrackerDesc.length()-8,thisTrackerDesc.length());
            }

            String thisTrackerLabel = GeneralFunctions.trackerLabelArray.get(i);
            if(!thisTrackerLabel.equals("")){
                thisTrackerDesc += " | " + thisTrackerLabel;
            }

            tracker.setText(thisTrackerDesc);

            if(thisTracker.equals(currTrackerID)){
                buttonLayout.setBackgroundResource(R.drawable.entry_background);
            }else{
                buttonLayout.setBackgroundResource(R.drawable.entry_bg);
            }


            final String choosenTracker = thisTracker;

            buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrate();
                    // The row dismisses the dialog through the trackerDialog field, then 50 ms
                    // later loads the page with trackerchange=true for the chosen tracker;
                    // CurrTracker itself is not written here.
                    trackerDialog.dismiss();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String targetURL = GeneralFunctions.serverAddress + "/home_app.php?inapp=true&appmode="+AppMode+"&appos=android"+"&appsdk="+appSDK+"&lang="+appLang + "&trackerchange=true&newtracker="+choosenTracker;
                            saveLastURL(targetURL);
                            webView.loadUrl(targetURL);

                            setLoadRefresh();
                            setBarMode();
                            setMenuItems();
                        }
                    },50);
                }
            });
            trackerContainer.addView(view);
        }



        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });

        trackerDialog = dialogBuilder.create();
        trackerDialog.setCancelable(true);
        trackerDialog.show();

    }

    /**
     * Same layout and label rule as the tracker list, over cameraArray and cameraLabelArray, which
     * must also be the same length.
     */
    private void showCameraSelectDialog(){
        LayoutInflater inflater = this.getLayoutInflater();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.camera_selection_title));


        View dialogView = inflater.inflate(R.layout.camera_layout, null);
        LinearLayout cameraContainer = (LinearLayout) dialogView.findViewById(R.id.cameraContainer);

        String thisCameraDesc = "";
        String thisCamera = "";
        String currCameraID = prefs.getString("CurrCamera","");



        for(int i=0; i < GeneralFunctions.cameraArray.size(); i++){

            View view = inflater.inflate(R.layout.camera_item, null);
            LinearLayout buttonLayout = (LinearLayout) view.findViewById(R.id.line);
            ImageView imageView = (ImageView) view.findViewById(R.id.icon);
            TextView camera = (TextView) view.findViewById(R.id.camera);
            View vertLine = view.findViewById(R.id.vertLine);

            if(i < 0){
                vertLine.setVisibility(View.GONE);
            }else{
                vertLine.setVisibility(View.VISIBLE);
            }

            thisCamera = GeneralFunctions.cameraArray.get(i);
            thisCameraDesc = thisCamera;

            // show only the last 8 characters of the camera id
            if(thisCameraDesc.length() > 8){
                thisCameraDesc = thisCameraDesc.substring(thisCameraDesc.length()-8,thisCameraDesc.length());
            }

            String thisCameraLabel = GeneralFunctions.cameraLabelArray.get(i);
            if(!thisCameraLabel.equals("")){
                thisCameraDesc += " | " + thisCameraLabel;
            }

            camera.setText(thisCameraDesc);

            if(thisCamera.equals(currCameraID)){
                buttonLayout.setBackgroundResource(R.drawable.entry_background);
            }else{
                buttonLayout.setBackgroundResource(R.drawable.entry_bg);
            }


            final String choosenCamera = thisCamera;

            buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrate();
                    cameraDialog.dismiss();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike tracker selection, the chosen camera is stored as CurrCamera
                            // before the page loads with camerachange=true.
                            prefs.edit().putString("CurrCamera", choosenCamera).commit();

                            String targetURL = GeneralFunctions.serverAddress + "/home_app.php?inapp=true&appmode="+AppMode+"&appos=android"+"&appsdk="+appSDK+"&lang="+appLang+ "&camerachange=true&newcamera="+choosenCamera;

                            saveLastURL(targetURL);
                            webView.loadUrl(targetURL);

                            setLoadRefresh();
                            setBarMode();
                            setMenuItems();
                        }
                    },50);
                }
            });
            cameraContainer.addView(view);
        }



        dialogBuilder.setView(dialogView);

        dialogBuilder.setPositiveButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });

        cameraDialog = dialogBuilder.create();
        cameraDialog.setCancelable(true);
        cameraDialog.show();

    }

    /**
     * On Android 9 and later, a background-restricted app is sent to the battery settings,
     * otherwise the optimization exemption is requested, and the result is true in both cases.
     * Earlier versions return whether the app is already exempt.
     */
    private boolean checkBatteryOptimized(){
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if(!checkBackgroundRestricted()) {
                checkBatteryOptimization();
            }

            result = true;

        } else {
            result = checkBatteryOptimization();
        }

        Log.e("isBattOptimized", "_" + result);

        return result;
    }

    /**
     * Opens the system prompt for this package; the package: URI names the app to exempt.
     */
    private void askIgnoreOptimization () {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + this.getPackageName()));
        startActivityForResult(intent, IGNORE_BATTERY_OPTIMIZATION_REQUEST);
    }

    /**
     * isIgnoringBatteryOptimizations needs API 23. An exception from the check leaves the result
     * true; an exception from opening the prompt is printed and the result stays false.
     */
    private boolean checkBatteryOptimization () {
        PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
        boolean result = true;

        if (pm != null) {
            try {
                if (!pm.isIgnoringBatteryOptimizations(this.getPackageName())) {
                    result = false;
                    try {
                        askIgnoreOptimization();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * isBackgroundRestricted exists from Android 9. A restricted app opens the battery
     * optimization settings list and returns true, so checkBatteryOptimized skips the exemption
     * prompt.
     */
    private boolean checkBackgroundRestricted() {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            boolean isBackgroundRestricted = activityManager.isBackgroundRestricted();

            if (isBackgroundRestricted) {
                // App is background restricted, let the user change the battery settings.
                openBatterySettings();
                result = true;
            }
        }

        Log.e("isBGRestricted", "" + result);

        return result;
    }

    /**
     * Opens the general optimization settings list rather than a prompt for this package.
     */
    private void openBatterySettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        startActivity(intent);
    }

    /**
     * Stamps the current time as LastLoadRefresh; called after page loads and silent refreshes
     * started here.
     */
    private void setLoadRefresh() {
        long timeNow = System.currentTimeMillis();
        prefs.edit().putLong("LastLoadRefresh", timeNow).commit();
    }

    /**
     * Example: with a 180000 ms gap, a stamp 179999 ms old gives false and a stamp 180001 ms old
     * gives true. With no stamp stored, the default 0 makes the result true.
     */
    private boolean checkLastLoadRefresh(long deltaTime) {
        boolean result = false;
        long timeNow = System.currentTimeMillis();
        long lastTime = prefs.getLong("LastLoadRefresh", 0);
        if(timeNow - lastTime > deltaTime) {
            result = true;
        }

        return result;
    }

    /**
     * Loads the saved last URL; if none is stored, it does nothing.
     */
    private void reloadLastURL() {
        String lastURL = prefs.getString("LastLoadURL", "");
        if(!lastURL.equals("")) {
            webView.loadUrl(lastURL);
        }
    }

    private void saveLastURL(String URL) {
        prefs.edit().putString("LastLoadURL", URL).commit();
    }

    /**
     * The delete entry is hidden when one tracker or fewer is known. Each entry dismisses this
     * dialog and opens its follow-up 50 ms later, so the two dialogs do not overlap.
     */
    public void showEditTrackerDialog(String IMEI, String Name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.edit_tracker_title));
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.tracker_edit_dialog, null);
        TextView changeNameButton = (TextView) dialogView.findViewById(R.id.changeNameButton);
        TextView changeMarkerButton = (TextView) dialogView.findViewById(R.id.changeMarkerButton);
        TextView deleteTrackerButton = (TextView) dialogView.findViewById(R.id.deleteTrackerButton);
        TextView deleteTrackerHistoryButton = (TextView) dialogView.findViewById(R.id.deleteTrackerHistoryButton);

        if(GeneralFunctions.trackerArray.size() <= 1) {
            deleteTrackerButton.setVisibility(View.GONE);
        }

        builder.setView(dialogView);
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();

        changeNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showEditTrackerNameDialog(IMEI, Name);
                    }
                }, 50);
                dialog.dismiss();
            }
        });
        changeMarkerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showMarkerSelectDialog(IMEI);
                    }
                }, 50);
                dialog.dismiss();
            }
        });
        deleteTrackerHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showAskTrackerHistoryDelete(IMEI);
                    }
                }, 50);
                dialog.dismiss();
            }
        });
        deleteTrackerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showAskTrackerDelete(IMEI);
                    }
                }, 50);
                dialog.dismiss();
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Same shape as the tracker editor; the delete entry is hidden when one camera or fewer is
     * known.
     */
    public void showEditCameraDialog(String IMEI, String Name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.edit_camera_title));
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.camera_edit_dialog, null);
        TextView changeNameButton = (TextView) dialogView.findViewById(R.id.changeNameButton);
        TextView deleteCameraButton = (TextView) dialogView.findViewById(R.id.deleteCameraButton);

        if(GeneralFunctions.cameraArray.size() <= 1) {
            deleteCameraButton.setVisibility(View.GONE);
        }

        builder.setView(dialogView);
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();

        changeNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showEditCameraNameDialog(IMEI, Name);
                    }
                }, 50);
                dialog.dismiss();
            }
        });
        deleteCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 50);
                dialog.dismiss();
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Six rows in a fixed order: row 0 falls to the default case and becomes camper, and rows 1 to
     * 5 become car, van, caravan, bus and truck. vertLine2 shows only below the last row. Choosing
     * a row stores the IMEI and marker key, starts writeTaskTrackerMarker and shows the 6 s edit
     * progress.
     */
    private void showMarkerSelectDialog(String IMEI) {
        LayoutInflater inflater = getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.marker_select_title));
        View dialogView = inflater.inflate(R.layout.marker_layout, null);
        LinearLayout markerContainer = (LinearLayout) dialogView.findViewById(R.id.markerContainer);
        String markerName = "";
        int count = 6;

        for(int i = 0; i < count; i++) {
            View item = inflater.inflate(R.layout.marker_item, null);
            LinearLayout line = (LinearLayout) item.findViewById(R.id.line);
            ImageView icon = (ImageView) item.findViewById(R.id.icon);
            TextView markerTV = (TextView) item.findViewById(R.id.marker);
            View vertLine = item.findViewById(R.id.vertLine);
            View vertLine2 = item.findViewById(R.id.vertLine2);

            if(i < count - 1) {
                vertLine2.setVisibility(View.GONE);
            } else {
                vertLine2.setVisibility(View.VISIBLE);
            }

            switch(i) {
                case 1:
                    markerTV.setText(R.string.marker_auto_title);
                    icon.setImageResource(R.drawable.marker_auto_large);
                    markerName = "car";
                break;
                case 2:
                    markerTV.setText(R.string.marker_van_title);
                    icon.setImageResource(R.drawable.marker_van_large);
                    markerName = "van";
                break;
                case 3:
                    markerTV.setText(R.string.marker_caravan_title);
                    icon.setImageResource(R.drawable.marker_caravan_large);
                    markerName = "caravan";
                break;
                case 4:
                    markerTV.setText(R.string.marker_bus_title);
                    icon.setImageResource(R.drawable.marker_bus_large);
                    markerName = "bus";
                break;
                case 5:
                    markerTV.setText(R.string.marker_truck_title);
                    icon.setImageResource(R.drawable.marker_truck_large);
                    markerName = "truck";
                break;
                default:
                    markerTV.setText(R.string.marker_camper_title);
                    icon.setImageResource(R.drawable.marker_camper_large);
                    markerName = "camper";
            }

            // Copied into a per-row variable because markerName changes on the next pass of the
            // loop.
            String chosenMarker = markerName;
            line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrate();
                    markerDialog.dismiss();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateIMEI = IMEI;
                            updateMarker = chosenMarker;
                            updateTrackerMarker();
                            startProgressSensorEdit();
                        }
                    }, 50);
                }
            });

            markerContainer.addView(item);
        }


        builder.setView(dialogView);
        builder.setPositiveButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });

        markerDialog = builder.create();
        markerDialog.setCancelable(true);
        markerDialog.show();
    }

    /**
     * Shows the stored user name, full name and e-mail. Each button opens its next dialog 50 ms
     * after this one is dismissed.
     */
    public void showUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.user_profile));
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.user_dialog, null);
        TextView usernameTitle = (TextView) dialogView.findViewById(R.id.username_title);
        TextView usernameText = (TextView) dialogView.findViewById(R.id.username_text);
        TextView nameTitle = (TextView) dialogView.findViewById(R.id.name_title);
        TextView nameText = (TextView) dialogView.findViewById(R.id.name_text);
        TextView emailTitle = (TextView) dialogView.findViewById(R.id.email_title);
        TextView emailText = (TextView) dialogView.findViewById(R.id.email_text);
        TextView changeUserdataButton = (TextView) dialogView.findViewById(R.id.changeUserdataButton);
        TextView changePasswordButton = (TextView) dialogView.findViewById(R.id.changePasswordButton);
        TextView logoutButton = (TextView) dialogView.findViewById(R.id.logoutButton);
        String username = prefs.getString("Username", "");
        String UserID = prefs.getString("UserID", "");
        String email = prefs.getString("Email", "");
        String name = prefs.getString("Name", "");
        String prename = prefs.getString("Prename", "");

        usernameTitle.setText(getString(R.string.user_username) + ":");
        usernameText.setText(username);
        nameTitle.setText(getString(R.string.user_name) + ":");
        nameText.setText(prename + " " + name);
        emailTitle.setText(getString(R.string.user_email) + ":");
        emailText.setText(email);

        builder.setView(dialogView);
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();

        changeUserdataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeUserdataDialog();
                    }
                }, 50);
                dialog.dismiss();
            }
        });
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changePasswordDialog();
                    }
                }, 50);
                dialog.dismiss();
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showAskLogout();
                    }
                }, 50);
                dialog.dismiss();
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The title is compared with sms_second_info_headline: for that dialog, OK records
     * SMS2InfoConfirmed and opens the editor for the second SMS number with the stored input
     * value. Other titles only close.
     */
    public void showInfo(final String title, String text) {
        final String message = text + "\n";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                if (title.equals(getString(R.string.sms_second_info_headline))) {
                    prefs.edit().putBoolean("SMS2InfoConfirmed", true).commit();
                    String value = prefs.getString("notificationValueInputValue", "");
                    showEditDataValue("sms", 2, value);
                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * The fields start with the stored values and the cursor at the end of each. Typing in the
     * e-mail field restarts a 1000 ms timer, so the existence check runs when typing pauses. The
     * save button is replaced in onShow, so a failed check keeps the dialog open.
     */
    public void changeUserdataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.change_userdata_title));
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.change_userdata, null);
        TextView prenameTitle = (TextView) dialogView.findViewById(R.id.prenameTitle);
        TextView surnameTitle = (TextView) dialogView.findViewById(R.id.surnameTitle);
        TextView emailTitle = (TextView) dialogView.findViewById(R.id.emailTitle);
        final EditText prenameInput = (EditText) dialogView.findViewById(R.id.prenameInput);
        final EditText surnameInput = (EditText) dialogView.findViewById(R.id.surnameInput);
        final EditText emailInput = (EditText) dialogView.findViewById(R.id.emailInput);

        String email = prefs.getString("Email", "");
        String name = prefs.getString("Name", "");
        String prename = prefs.getString("Prename", "");

        prenameInput.setText(prename);
        surnameInput.setText(name);
        emailInput.setText(email);
        prenameInput.setSelection(prename.length());
        surnameInput.setSelection(name.length());
        emailInput.setSelection(email.length());

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();

                if(typingHandler != null) {
                    typingHandler.removeCallbacks(typingRunnable);
                    typingHandler = null;
                }
                typingHandler = new Handler();
                typingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        checkEmailExist(value);
                    }
                };
                typingHandler.postDelayed(typingRunnable, 1000);
            }
        });

        builder.setView(dialogView);
        builder.setPositiveButton(R.string.save, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();

        alert.setCancelable(false);
        alert.setOnShowListener(new DialogInterface.OnShowListener() { //Overwrite Listener for Dialog, prevents the dialog from closing when button is clicked
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vibrate();
                        String prename = prenameInput.getText().toString();
                        String surname = surnameInput.getText().toString();
                        String email = emailInput.getText().toString();

                        if(email.equals("")) {
                            Snackbar.make(view, getString(R.string.input_error2), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        } else {
                            if(email.contains("@") && email.contains(".") && email.length() >= 6) {
                                if(emailExist) {
                                    Snackbar.make(view, getString(R.string.input_error3), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                } else {
                                    sendPrenameInput = prename;
                                    sendSurnameInput = surname;
                                    sendEmailInput = email;
                                    updateUserdata();
                                    alert.dismiss();
                                }
                            } else {
                                Snackbar.make(view, getString(R.string.input_error2), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                            }
                        }
                    }
                });
            }
        });
        alert.show();
    }

    /**
     * Save is replaced in onShow, so an error keeps the dialog open. The checks run in order: a
     * field is empty, the old password differs from the stored one, the retype differs, the new
     * one is shorter than 8 characters.
     */
    public void changePasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.change_password_title));
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.change_password, null);
        TextView oldPasswordTitle = (TextView) dialogView.findViewById(R.id.oldPasswordTitle);
        TextView newPasswordTitle = (TextView) dialogView.findViewById(R.id.newPasswordTitle);
        TextView retypePasswordTitle = (TextView) dialogView.findViewById(R.id.retypePasswordTitle);
        final EditText oldPasswordEdit = (EditText) dialogView.findViewById(R.id.oldPasswordInput);
        final EditText newPasswordEdit = (EditText) dialogView.findViewById(R.id.newPasswordInput);
        final EditText retypePasswordEdit = (EditText) dialogView.findViewById(R.id.retypePasswordInput);

        builder.setView(dialogView);
        builder.setPositiveButton(R.string.save, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();

        alert.setCancelable(false);
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vibrate();
                        String oldPassword = oldPasswordEdit.getText().toString();
                        String newPassword = newPasswordEdit.getText().toString();
                        String retypePassword = retypePasswordEdit.getText().toString();
                        String password = prefs.getString("Password", "");

                        // '#' becomes '?' in both the old and the new value, matching the stored
                        // password, which was saved with the same replacement. Example: typing
                        // "ab#cdefg" compares and sends "ab?cdefg".
                        oldPassword = oldPassword.replaceAll("#", "?");

                        if(oldPassword.equals("") || newPassword.equals("") || retypePassword.equals("")) {
                            Snackbar.make(view, getString(R.string.password_error1), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        } else {
                            if(!oldPassword.equals(password)) {
                                Snackbar.make(view, getString(R.string.password_error2), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                            } else {
                                // At this point password equals the non-empty old input, so the
                                // retype comparison alone decides this branch.
                                if(!password.equals("") && !newPassword.equals(retypePassword)) {
                                    Snackbar.make(view, getString(R.string.password_error2), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                } else {
                                    // Example: "abcdefg" with 7 characters is refused, "abcdefgh"
                                    // with 8 is accepted.
                                    if(newPassword.length() < 8) {
                                        Snackbar.make(view, getString(R.string.password_error3), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                    } else {
                                        newPassword = newPassword.replaceAll("#", "?");
                                        oldPasswordInput = oldPassword;
                                        newPasswordInput = newPassword;
                                        updatePassword();
                                        alert.dismiss();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
        alert.show();
    }

    /**
     * The server starters below share one shape. Offline, they show an "Offline" snackbar and send
     * nothing; online, they cancel the previous task of the same kind and start a new one, which
     * reads its inputs from the fields set by the dialog.
     */
    private void updateUserdata() {
        if(checkOnline()) {
            Log.e("UpdateUserdata", "true");
            if (writeUserdataTask != null) {
                writeUserdataTask.cancel(true);
                writeUserdataTask = null;
            }
            writeUserdataTask = new writeTaskChangeUserdata();
            Utils.executeAsyncTask(writeUserdataTask);
        } else {
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    private void updatePassword() {
        if(checkOnline()) {
            Log.e("UpdatePassword", "true");
            if (writePasswordTask != null) {
                writePasswordTask.cancel(true);
                writePasswordTask = null;
            }
            writePasswordTask = new writeTaskChangePassword();
            Utils.executeAsyncTask(writePasswordTask);
        } else {
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    /**
     * The positive and neutral buttons are replaced in onShow so they act before the dialog
     * closes. A type other than "email" or "sms" gets an empty title and text, and saving it
     * stores no value. The delete button is hidden when the current value is empty.
     */
    public void showEditDataValue(final String type, final int typePos, final String currValue){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.edit_value, null);
        TextView info = (TextView) dialogView.findViewById(R.id.editInfo);
        final EditText valueInput = (EditText) dialogView.findViewById(R.id.valueInput);
        String DialogTitle = "";
        String DialogInfoText = "";
        if(type.equals("email")){
            DialogTitle = getString(R.string.enter_email_value_title)+" "+typePos;
            DialogInfoText = getString(R.string.enter_email_value_text);
        }else if(type.equals("sms")){
            DialogTitle = getString(R.string.enter_sms_value_title)+" "+typePos;
            DialogInfoText = getString(R.string.enter_sms_value_text);
        }
        alertDialogBuilder.setTitle(DialogTitle);
        info.setText(DialogInfoText);
        valueInput.setText(currValue);
        valueInput.setSelection(currValue.length());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setPositiveButton(R.string.save, null);
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setCancelable(false);
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button deleteButton = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
                deleteButton.setTextColor(Color.parseColor("#DC3030"));
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vibrate();
                        alert.dismiss();
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showAskDeleteInput(type,typePos);
                            }
                        }, 100);
                    }
                });

                if(currValue.equals("")){
                    deleteButton.setVisibility(View.GONE);
                }

                Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vibrate();
                        String newValue = valueInput.getText().toString();
                        String updateInfoText = "";
                        // Saving also switches the channel on. Example: type "sms" with position 2
                        // stores NotificationSMS2Value and sets NotificationSMSEnabled to true;
                        // positions other than 1 and 2 store no value.
                        if(type.equals("email")){
                            prefs.edit().putBoolean("NotificationMailEnabled",true).commit();
                            if(typePos == 1){
                                prefs.edit().putString("NotificationMailValue",newValue).commit();
                            }else if(typePos == 2){
                                prefs.edit().putString("NotificationMail2Value",newValue).commit();
                            }
                            updateInfoText = getString(R.string.entry_mail_stored);
                        }else if(type.equals("sms")){
                            prefs.edit().putBoolean("NotificationSMSEnabled",true).commit();
                            if(typePos == 1){
                                prefs.edit().putString("NotificationSMSValue",newValue).commit();
                            }else if(typePos == 2){
                                prefs.edit().putString("NotificationSMS2Value",newValue).commit();
                            }
                            updateInfoText = getString(R.string.entry_sms_stored);
                        }
                        updateDataDB();
                        // Sends the settings, then hands the new value to the page through
                        // insertNewDataValueInput. jsString turns the type and the value into
                        // quoted JavaScript literals, so the text cannot end the call early.
                        webView.loadUrl("javascript:insertNewDataValueInput("+jsString(type)+", "+typePos+", "+jsString(newValue)+")");
                        Snackbar.make(mainView, updateInfoText, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        alert.dismiss();
                    }
                });
            }
        });
        alert.show();
    }

    private static String jsString(String value){
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('"');
        for(int i = 0; i < value.length(); i++){
            char c = value.charAt(i);
            if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')){
                sb.append(c);
            }else{
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for(int p = hex.length(); p < 4; p++){
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * Any type other than "sms" gets the e-mail wording, but only "email" and "sms" clear a value.
     * Deleting clears the chosen position and keeps the enabled flag, and the page gets an empty
     * string for that position.
     */
    public void showAskDeleteInput(final String type, final int typePos){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        String DialogTitle = "";
        String DialogInfoText = "";
        if(type.equals("sms")){
            DialogTitle = getString(R.string.enter_sms_value_title)+" "+typePos+" "+getString(R.string.delete).toLowerCase();
            DialogInfoText = "\n"+getString(R.string.ask_delete_sms_text);
        }else{
            DialogTitle = getString(R.string.enter_email_value_title)+" "+typePos+" "+getString(R.string.delete).toLowerCase();
            DialogInfoText = "\n"+getString(R.string.ask_delete_email_text);
        }
        alertDialogBuilder.setTitle(DialogTitle);
        alertDialogBuilder.setMessage(DialogInfoText);
        alertDialogBuilder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                String updateInfoText = "";
                if(type.equals("email")){
                    if(typePos == 1){
                        prefs.edit().putString("NotificationMailValue","").commit();
                    }else if(typePos == 2){
                        prefs.edit().putString("NotificationMail2Value","").commit();
                    }
                    updateInfoText = getString(R.string.email_deleted_text);
                }else if(type.equals("sms")){
                    if(typePos == 1){
                        prefs.edit().putString("NotificationSMSValue","").commit();
                    }else if(typePos == 2){
                        prefs.edit().putString("NotificationSMS2Value","").commit();
                    }
                    updateInfoText = getString(R.string.sms_deleted_text);
                }
                updateDataDB();
                webView.loadUrl("javascript:insertNewDataValueInput("+jsString(type)+", "+typePos+", \"\")");
                Snackbar.make(mainView, updateInfoText, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Delete appears only when the existing note is not empty. Save and delete copy the note
     * fields into the update fields and call updateNote; delete sends empty text and sets the
     * delete flag for the snackbar.
     */
    public void showEditNoteDialog(final String imei, final String noteID, final String inputNote, final boolean noteHistory, final int posMarker){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.enter_note));
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.edit_note, null);
        final EditText noteInput = (EditText) dialogView.findViewById(R.id.noteInput);
        noteInput.setText(inputNote);
        noteInput.setSelection(inputNote.length());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setPositiveButton(R.string.save, null);
        if(!inputNote.equals("")){
            alertDialogBuilder.setNeutralButton(R.string.delete, null);
        }
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setCancelable(false);
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vibrate();
                        String newNote = noteInput.getText().toString();
                        updateIMEI = imei;
                        updateNoteID = noteID;
                        updateNoteHistory = noteHistory;
                        updateNote = newNote;
                        updateNoteMarkerPos = posMarker;
                        updateNote(false);
                        alert.dismiss();
                    }
                });
                if(!inputNote.equals("")){
                    Button neutral = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
                    neutral.setTextColor(Color.RED);
                    neutral.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            vibrate();
                            updateIMEI = imei;
                            updateNoteID = noteID;
                            updateNoteHistory = noteHistory;
                            updateNote = "";
                            updateNoteMarkerPos = posMarker;
                            updateNote(true);
                            alert.dismiss();
                        }
                    });
                }
            }
        });
        alert.show();
    }

    /**
     * Known ids are cut to their last eight characters; for example, "865000001234567" becomes
     * "01234567". An input must have 6 or 8 characters. An 8-character input equal to a known
     * suffix shows the duplicate toast; any other valid input starts the lookup 1000 ms later
     * behind a progress dialog.
     */
    public void showAddTrackerDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.add_tracker_title));
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.add_tracker_dialog, null);
        final EditText trackerInput = (EditText) dialogView.findViewById(R.id.trackerInput);
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setPositiveButton(R.string.save, null);
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setCancelable(false);
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String loop_tracker = "";
                        ArrayList<String> knownTrackerIds = new ArrayList<>();
                        // known trackers are compared by the last 8 characters of their id
                        for(int z = 0; z < GeneralFunctions.trackerArray.size(); z++){
                            loop_tracker = GeneralFunctions.trackerArray.get(z);
                            if(loop_tracker.length() > 8){
                                loop_tracker = loop_tracker.substring(loop_tracker.length() - 8, loop_tracker.length());
                            }
                            knownTrackerIds.add(loop_tracker);
                            Log.e("ThisID: ",loop_tracker);
                        }
                        vibrate();
                        final String newTrackerid = trackerInput.getText().toString();
                        if(!newTrackerid.equals("")){
                            if(newTrackerid.length() == 6
                                    || newTrackerid.length() == 8){
                                if(knownTrackerIds.contains(newTrackerid)){
                                    showToast(getString(R.string.add_tracker_error4),"info");
                                }else{
                                    showProgress(getString(R.string.adding_tracker), false);
                                    final Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Lookup chain: JsonReadTrackerTask resolves the short
                                            // id to an IMEI, doAddTracker sends it 1000 ms later,
                                            // and writeTaskAddTracker hides the progress and loads
                                            // the new tracker's page.
                                            readTrackerdata(newTrackerid);
                                        }
                                    }, 1000);
                                    alert.dismiss();
                                }
                            }else{
                                showToast(getString(R.string.add_tracker_error2),"info");
                            }
                        }else{
                            showToast(getString(R.string.add_tracker_error3),"info");
                        }
                    }
                });
            }
        });
        alert.show();
    }

    /**
     * Save reads only the label field; the IMEI comes from the argument. The progress dialog opens
     * before the task and closes through its 6 s fallback.
     */
    public void showEditTrackerNameDialog(final String imei, final String label){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.edit_tracker_name));
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.edit_tracker, null);
        final TextView imeiTitle = (TextView) dialogView.findViewById(R.id.imeiTitle);
        final TextView labelTitle = (TextView) dialogView.findViewById(R.id.labelTitle);
        final EditText imeiInput = (EditText) dialogView.findViewById(R.id.imeiInput);
        final EditText labelInput = (EditText) dialogView.findViewById(R.id.labelInput);
        imeiInput.setText(imei);
        labelInput.setText(label);
        labelInput.setSelection(label.length());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setPositiveButton(R.string.save, null);
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setCancelable(false);
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vibrate();
                        String newLabel = labelInput.getText().toString();
                        updateIMEI = imei;
                        updateTrackerLabel = newLabel;
                        startProgressSensorEdit();
                        updateTrackerName();
                        alert.dismiss();
                    }
                });
            }
        });
        alert.show();
    }

    /**
     * Same shape as the tracker name dialog, without a progress dialog; the camera id and label go
     * to writeTaskCameraName.
     */
    public void showEditCameraNameDialog(final String imei, final String label){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.edit_camera_name));
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.edit_camera, null);
        final TextView imeiTitle = (TextView) dialogView.findViewById(R.id.imeiTitle);
        final TextView labelTitle = (TextView) dialogView.findViewById(R.id.labelTitle);
        final EditText imeiInput = (EditText) dialogView.findViewById(R.id.imeiInput);
        final EditText labelInput = (EditText) dialogView.findViewById(R.id.labelInput);
        imeiInput.setText(imei);
        labelInput.setText(label);
        labelInput.setSelection(label.length());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setPositiveButton(R.string.save, null);
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setCancelable(false);
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vibrate();
                        String newLabel = labelInput.getText().toString();
                        updateCameraIMEI = imei;
                        updateCameraLabel = newLabel;
                        updateCameraName();
                        alert.dismiss();
                    }
                });
            }
        });
        alert.show();
    }

    private void updateCameraName(){
        if(checkOnline()){
            Log.e("UpdateCameraName", "true");
            if (writeCameraNameTask != null) {
                writeCameraNameTask.cancel(true);
                writeCameraNameTask = null;
            }
            writeCameraNameTask = new writeTaskCameraName();
            Utils.executeAsyncTask(writeCameraNameTask);
        }else{
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    private void doRemoveTrackerHistory(){
        if(checkOnline()){
            Log.e("removeTrackerHistory", "true");
            if (removeTrackerHistoryTask != null) {
                removeTrackerHistoryTask.cancel(true);
                removeTrackerHistoryTask = null;
            }
            removeTrackerHistoryTask = new writeTaskRemoveTrackerHistory();
            Utils.executeAsyncTask(removeTrackerHistoryTask);
        }else{
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    private void doRemoveTracker(){
        if(checkOnline()){
            Log.e("removeTracker", "true");
            if (removeTrackerTask != null) {
                removeTrackerTask.cancel(true);
                removeTrackerTask = null;
            }
            removeTrackerTask = new writeTaskRemoveTracker();
            Utils.executeAsyncTask(removeTrackerTask);
        }else{
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    private void doAddTracker(){
        if(checkOnline()){
            Log.e("AddTracker", "true");
            if (addTrackerTask != null) {
                addTrackerTask.cancel(true);
                addTrackerTask = null;
            }
            addTrackerTask = new writeTaskAddTracker();
            Utils.executeAsyncTask(addTrackerTask);
        }else{
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    /**
     * updateNoteDelete is set only on the online path, so the offline snackbar leaves the previous
     * value in place.
     */
    private void updateNote(boolean delete){
        if(checkOnline()){
            updateNoteDelete = delete;
            Log.e("UpdateNote", "true");
            if (writeNoteTask != null) {
                writeNoteTask.cancel(true);
                writeNoteTask = null;
            }
            writeNoteTask = new writeTaskNote();
            Utils.executeAsyncTask(writeNoteTask);
        }else{
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    private void updateTrackerMarker(){
        if(checkOnline()){
            Log.e("UpdateTrackerMarker", "true");
            if (writeTrackerMarkerTask != null) {
                writeTrackerMarkerTask.cancel(true);
                writeTrackerMarkerTask = null;
            }
            writeTrackerMarkerTask = new writeTaskTrackerMarker();
            Utils.executeAsyncTask(writeTrackerMarkerTask);
        }else{
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    private void updateTrackerName(){
        if(checkOnline()){
            Log.e("UpdateTrackerName", "true");
            if (writeTrackerNameTask != null) {
                writeTrackerNameTask.cancel(true);
                writeTrackerNameTask = null;
            }
            writeTrackerNameTask = new writeTaskTrackerName();
            Utils.executeAsyncTask(writeTrackerNameTask);
        }else{
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    /**
     * Applies mode and tracker changes carried by an intent. ChangeAppMode compares the extra's
     * mode with the AppMode field, and the tracker with CurrTracker, taking ChangeAppModeTracker
     * when the extra is empty; only a difference loads a page. ChangeAppModeAlarm loads in any
     * case. The return value tells onStart that a page was just loaded.
     */
    private boolean checkNewIntent(Bundle extras){
        boolean updateMode = false;
        if (extras != null) {
            Log.e("NewIntent", "true");
            if (extras.containsKey("ChangeAppMode")) {
                Log.e("NewIntentCAM", "true");
                String nwAppMode = extras.getString("AppMode", "easytracking");
                String nwAppModeTracker = extras.getString("ChangeAppModeTracker", "");
                if(nwAppModeTracker.equals("")){
                    nwAppModeTracker = prefs.getString("ChangeAppModeTracker", "");
                }
                Log.e("NewIntentAM", nwAppMode);
                Log.e("NewIntentTracker", nwAppModeTracker);
                String oldAppMode = AppMode;
                AppMode = nwAppMode;
                String oldAppModeTracker = prefs.getString("CurrTracker","");
                String newTrackerClause = "";
                if(!oldAppMode.equals(AppMode)
                        || !nwAppModeTracker.equals(oldAppModeTracker)){
                    if(!AppMode.equals(oldAppMode)){
                        prefs.edit().putString("AppMode",AppMode).commit();
                    }
                    if(!nwAppModeTracker.equals(oldAppModeTracker)){
                        prefs.edit().putString("CurrTracker",nwAppModeTracker).commit();
                    }
                    // Example: extras freealarm and tracker B while the app is in easytracking
                    // with tracker A. Both values are stored, the URL adds
                    // trackerchange=true&newtracker=B, and the fallback key is cleared.
                    if (!nwAppModeTracker.equals("")) {
                        newTrackerClause = "&trackerchange=true&newtracker="+nwAppModeTracker;
                        prefs.edit().putString("ChangeAppModeTracker", "").commit();
                    }
                    updateMode = true;
                }
                if(updateMode){
                    String targetURL = GeneralFunctions.serverAddress + "/home_app.php?inapp=true&appmode="+AppMode+"&appos=android&appsdk="+appSDK+"&lang="+appLang+newTrackerClause;
                    saveLastURL(targetURL);
                    webView.loadUrl(targetURL);
                    setLoadRefresh();
                    setBarMode();
                    setMenuItems();
                }
            } else if (extras.containsKey("ChangeAppModeAlarm")) {
                Log.e("NewIntentCAMA", "true");
                String nwAppMode = extras.getString("AppModeAlarm", "freealarm");
                String nwAppModeTracker = extras.getString("ChangeAppModeAlarmTracker", "");
                Log.e("NewIntentAMA", nwAppMode);
                Log.e("NewIntentATracker", nwAppModeTracker);
                AppMode = nwAppMode;
                prefs.edit().putString("AppMode",AppMode).commit();
                updateMode = true;
                if(updateMode){
                    String targetURL = GeneralFunctions.serverAddress + "/home_app.php?inapp=true&appmode="+AppMode+"&appos=android&appsdk="+appSDK+"&lang="+appLang;
                    saveLastURL(targetURL);
                    webView.loadUrl(targetURL);
                    setLoadRefresh();
                    setBarMode();
                    setMenuItems();
                }
            }
        }
        return updateMode;
    }

    //cache

    // Layout

    //native Android WebView



    //web interface functions


    public void getBase64FromBlobData(String base64Data) throws IOException {
        // Receives the data URL produced by the blob-reading script and stores it as a file.
        convertBase64StringToExcelAndStoreIt(base64Data);
    }

    /**
     * Returns a javascript: URL that fetches a blob: URL as a Blob, reads it as a data URL and
     * passes it to Android.getBase64FromBlobData. Any other URL yields a script that only logs to
     * the console.
     */
    public static String getBase64StringFromBlobUrl(String blobUrl) {
        if(blobUrl.startsWith("blob")){
            return "javascript: var xhr=new XMLHttpRequest();" +
                    "xhr.open('GET', '"+ blobUrl +"', true);" +
                    "xhr.setRequestHeader('Content-type','application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;charset=UTF-8');" +
                    "xhr.responseType = 'blob';" +
                    "xhr.onload = function(e) {" +
                    "    if (this.status == 200) {" +
                    "        var blobPdf = this.response;" +
                    "        var reader = new FileReader();" +
                    "        reader.readAsDataURL(blobPdf);" +
                    "        reader.onloadend = function() {" +
                    "            base64data = reader.result;" +
                    "            Android.getBase64FromBlobData(base64data);" +
                    "        }" +
                    "    }" +
                    "};" +
                    "xhr.send();";
        }
        return "javascript: console.log('It is not a Blob URL');";
    }

    /**
     * Strips the spreadsheet data-URL prefix, decodes the Base64 rest and writes DataExport.xlsx
     * in the public Downloads folder. From Android 7.0 the file is shared through FileProvider,
     * with the package name plus ".provider" as authority, since file: URIs cannot be passed to
     * other apps there; the viewer gets read permission on the URI.
     */
    private void convertBase64StringToExcelAndStoreIt(String base64Data) throws IOException {
        Log.e("base64Data", base64Data);
        DateFormat.getDateTimeInstance().format(new Date());
        File dwldsPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/DataExport.xlsx");
        byte[] excelAsBytes = Base64.decode(base64Data.replaceFirst("data:application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;base64,", ""), Base64.DEFAULT);

        Log.e("bytearray", "" + excelAsBytes);
        FileOutputStream os;
        // false opens the stream in overwrite mode, so each export replaces the previous file.
        os = new FileOutputStream(dwldsPath, false);
        try {
            os.write(excelAsBytes);
            os.flush();
        } finally {
            os.close();
        }
        if(dwldsPath.exists()){
            File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/DataExport.xlsx");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String path = f.getAbsolutePath();
            Uri uri;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(f);

            } else {
                File file = new File(path);
                uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);

            }
            String mime = "application/vnd.ms-excel";
            intent.setDataAndType(uri, mime);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                getApplicationContext().startActivity(intent);
            }catch(Exception e) {
                showToast("Np app found to view file", "info");
            }
        }

    }

    //web interface functions end
    // Tracker data sync - json parser

    private void checkEmailExist(String email) {
        // emailExist is reset before the new check, so until the check finishes the address counts
        // as not taken.
        emailExist = false;
        if (checkEmailExistTask != null) {
            checkEmailExistTask.cancel(true);
            checkEmailExistTask = null;
        }
        String strUserID = prefs.getString("UserID", "");
        checkEmailExistTask = new JsonCheckEmailExistTask();
        // Both values are percent-encoded with Uri.encode before they go into the query.
        checkEmailExistTask.execute(GeneralFunctions.serverAddress + "/scripts/emailexist.php?userid=" + Uri.encode(strUserID) + "&email=" + Uri.encode(email));
    }


    /**
     * Clears the previous lookup result, so a failed lookup cannot reuse an old IMEI.
     */
    private void readTrackerdata(String trackerID) {
        trackerDataFound = false;
        addTrackerIMEI = "";
        if (readTrackerTask != null) {
            readTrackerTask.cancel(true);
            readTrackerTask = null;
        }
        readTrackerTask = new JsonReadTrackerTask();
        readTrackerTask.execute(GeneralFunctions.serverAddress + "/scripts/getimeibyid.php?trackerid=" + Uri.encode(trackerID));
    }

    /**
     * Runs on the worker thread inside doInBackground. The last tracker entry with a non-empty
     * imei wins; a missing tracker array or malformed JSON leaves trackerDataFound false.
     */
    private void ListTracker() {
        if (jsonResult != null) {
            Log.e("JSON", jsonResult);

            try {
                JSONObject reader = new JSONObject(jsonResult);
                JSONArray tracker = reader.optJSONArray("tracker");
                if (tracker != null) {
                    for (int i = 0; i < tracker.length(); i++) {

                        JSONObject trackerData = tracker.getJSONObject(i);

                        trackerData.optInt("row");
                        String imei = trackerData.optString("imei");


                        if (!imei.equals("")) {
                            addTrackerIMEI = imei;
                            trackerDataFound = true;
                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * userDataChanged starts false; ListUser sets it when the server's values differ from the
     * stored ones.
     */
    private void readUserdata() {
        userDataChanged = false;
        if (readUserTask != null) {
            readUserTask.cancel(true);
            readUserTask = null;
        }
        String strUsername = prefs.getString("Username", "");
        String strUserID = prefs.getString("UserID", "");
        readUserTask = new JsonReadUserTask();
        readUserTask.execute(GeneralFunctions.serverAddress + "/scripts/getuserdata.php?user=" + Uri.encode(strUsername) + "&userid=" + Uri.encode(strUserID));
    }

    /**
     * Runs on the worker thread. The stored values are read first, then each row overwrites the
     * stored user and notification fields, so the last row wins. send_email, send_sms and
     * send_gps_info count as on only for "1". A difference from the first snapshot sets
     * userDataChanged.
     */
    private void ListUser() {
        if (jsonResult != null) {
            try {
                JSONObject reader = new JSONObject(jsonResult);
                JSONArray user = reader.optJSONArray("trackeruser");
                if (user != null) {

                    String strSentPrename = prefs.getString("Prename", "");
                    String strSentName = prefs.getString("Name", "");
                    String strSentEmail = prefs.getString("Email", "");

                    boolean sentNotificationMailEnabled = prefs.getBoolean("NotificationMailEnabled", false);
                    boolean sentNotificationSMSEnabled = prefs.getBoolean("NotificationSMSEnabled", false);
                    boolean sentGPSNotificationEnabled = prefs.getBoolean("GPSNotificationEnabled", false);
                    String strSentNotificationMailValue = prefs.getString("NotificationMailValue", "");
                    String strSentNotificationMail2Value = prefs.getString("NotificationMail2Value", "");
                    String strSentNotificationSMSValue = prefs.getString("NotificationSMSValue", "");
                    String strSentNotificationSMS2Value = prefs.getString("NotificationSMS2Value", "");


                    for (int i = 0; i < user.length(); i++) {

                        JSONObject userData = user.getJSONObject(i);

                        userData.optInt("row");

                        String username = userData.optString("username");
                        String userid = userData.optString("userid");
                        String prename = userData.optString("prename");
                        String name = userData.optString("name");
                        String email = userData.optString("email");

                        prefs.edit().putString("Prename", prename).commit();
                        prefs.edit().putString("Name", name).commit();
                        prefs.edit().putString("Email", email).commit();

                        String send_email = userData.optString("send_email");
                        String send_sms = userData.optString("send_sms");
                        String send_gps_info = userData.optString("send_gps_info");
                        String email1 = userData.optString("email1");
                        String email2 = userData.optString("email2");
                        String sms1 = userData.optString("sms1");
                        String sms2 = userData.optString("sms2");

                        prefs.edit().putString("Username", username).commit();
                        prefs.edit().putString("UserID", userid).commit();

                        boolean notifyMailEnabled = false;
                        if (send_email.equals("1")) {
                            notifyMailEnabled = true;
                        }
                        boolean notifySMSEnabled = false;
                        if (send_sms.equals("1")) {
                            notifySMSEnabled = true;
                        }
                        boolean gpsInfoEnabled = false;
                        if (send_gps_info.equals("1")) {
                            gpsInfoEnabled = true;
                        }
                        prefs.edit().putBoolean("NotificationMailEnabled", notifyMailEnabled).commit();
                        prefs.edit().putBoolean("NotificationSMSEnabled", notifySMSEnabled).commit();
                        prefs.edit().putBoolean("GPSNotificationEnabled", gpsInfoEnabled).commit();

                        prefs.edit().putString("NotificationMailValue", email1).commit();
                        prefs.edit().putString("NotificationMail2Value", email2).commit();

                        prefs.edit().putString("NotificationSMSValue", sms1).commit();
                        prefs.edit().putString("NotificationSMS2Value", sms2).commit();


                        if (!strSentPrename.equals(prename) || !strSentName.equals(name)
                                || !strSentEmail.equals(email) || sentNotificationMailEnabled != notifyMailEnabled
                                || sentNotificationSMSEnabled != notifySMSEnabled
                                || sentGPSNotificationEnabled != gpsInfoEnabled
                                || !strSentNotificationMailValue.equals(email1)
                                || !strSentNotificationMail2Value.equals(email2)
                                || !strSentNotificationSMSValue.equals(sms1)
                                || !strSentNotificationSMS2Value.equals(sms2)) {
                            userDataChanged = true;
                        }


                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    // sensor functions - methodes


    public void vibrate() {
        // Gives the feedback on the root view of mainView, through vibrate2 and its throttle.
        vibrate2(mainView.getRootView());
    }

    /**
     * Example: calls at 0, 300 and 600 ms give feedback at 0 and 600 only, since 300 is within 500
     * ms of the last one. FLAG_IGNORE_GLOBAL_SETTING asks for feedback even when the system touch
     * feedback setting is off.
     */
    public void vibrate2(View v) {
        long now = System.currentTimeMillis();
        if(now - lastVibTime > 500) {
            lastVibTime = now;
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }


    /**
     * Yes sets the IMEI 50 ms later, shows the progress dialog and starts the removal after
     * another 1500 ms; writeTaskRemoveTrackerHistory hides the progress and reports the result.
     */
    public void showAskTrackerHistoryDelete(final String tracker) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        String strtitle = getString(R.string.delete_tracker_history_title);
        String strmessage = "\n" + getString(R.string.delete_tracker_history_text) + "\n";
        String stryes = getString(R.string.yes_text);
        String strno = getString(R.string.no_text);

        builder1.setTitle(strtitle);
        builder1.setMessage(strmessage);

        builder1.setPositiveButton(
                stryes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    vibrate();
                                    removeTrackerHistoryIMEI = tracker;
                                    showProgress(getString(R.string.removing_tracker_history), false);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            doRemoveTrackerHistory();
                                        }
                                    }, 1500);
                                }
                            }, 50);
                        dialog.dismiss();
                        }
            });

        builder1.setNegativeButton(
                strno,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        vibrate();
                        dialog.dismiss();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.setCancelable(false);
        alert11.show();

    }



    /**
     * Same timing as the history removal; on success, writeTaskRemoveTracker switches the page to
     * another tracker.
     */
    public void showAskTrackerDelete(final String tracker) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        String strtitle = getString(R.string.delete_tracker_title);
        String strmessage = "\n" + getString(R.string.delete_tracker_text) + "\n";
        String stryes = getString(R.string.yes_text);
        String strno = getString(R.string.no_text);



        builder1.setTitle(strtitle);
        builder1.setMessage(strmessage);

        builder1.setPositiveButton(
                stryes,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            vibrate();
                            removeTrackerIMEI = tracker;
                            showProgress(getString(R.string.removing_tracker), false);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    doRemoveTracker();
                                }
                            }, 1500);
                        }
                    }, 50);
                    dialog.dismiss();
                }
            });

        builder1.setNegativeButton(
                strno,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        vibrate();
                        dialog.dismiss();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.setCancelable(false);
        alert11.show();

    }




    /**
     * Example: with when = 1234567000000, the sum with 201101 is 1234567201101, and its last six
     * digits give the request code 201101. The notification itself is posted with id 0, so it
     * replaces any earlier notification posted with that id.
     */
    private void showWelcomeNotification() {

        Log.e("NewWelcomeNotification", "true");

        long when = System.currentTimeMillis();
        String str_id = "" + (notificationID + when);
        String sub_id = str_id.substring(str_id.length() - 6, str_id.length());
        int notify_id = Integer.parseInt(sub_id);

        Bitmap bm = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.carpro_4g_logo_trans);
        Intent notifyIntent = new Intent(getApplicationContext(), MainActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent;
        //unique requestCode per notification
        pendingIntent = PendingIntent.getActivity(getApplicationContext(), notify_id, notifyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131820547");

            new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

            NotificationChannel mChannel1 = new NotificationChannel("210100", "4GC Notify Service 1", NotificationManager.IMPORTANCE_HIGH);
            NotificationChannel mChannel2 = new NotificationChannel("210200", "4GC Notify Service 2", NotificationManager.IMPORTANCE_HIGH);
            mChannel1.setDescription("4GC Notify 1");
            mChannel1.setSound(null, null);
            mChannel1.enableLights(true);
            mChannel1.setLightColor(Color.RED);
            mChannel2.setDescription("4GC Notify 2");
            mChannel2.setSound(null, null);
            mChannel2.enableLights(true);
            mChannel2.setLightColor(Color.BLUE);

            Notification notify = new NotificationCompat.Builder(getApplicationContext(), "210100")
                    .setContentTitle(getString(R.string.welcome_notify_title))
                    .setContentText(getString(R.string.welcome_notify_text))
                    .setWhen(when)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(R.drawable.notify_icon_carprotec_fusion)
                    .setLargeIcon(bm)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();

            // Notifications on Android 8.0 and later need a registered channel, so the channel
            // named in the builder is created before notify.
            manager.createNotificationChannel(mChannel1);
            manager.notify(0, notify);

        }else {

            // Before Android 8.0 there are no channels; PRIORITY_MAX and a null sound set the
            // behaviour on the notification itself.
            Notification notify = new Notification.Builder(MainActivity.this)
                    .setContentTitle(getString(R.string.welcome_notify_title))
                    .setContentText(getString(R.string.welcome_notify_text))
                    .setWhen(when)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setSmallIcon(R.drawable.notify_icon_easytracking)
                    .setLargeIcon(bm)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setSound(null)
                    .build();

            manager.notify(0, notify);
        }


    }



    /**
     * A transparent WebView lets the container colour behind it show; otherwise the background is
     * white.
     */
    private void setWebviewTransparency(boolean transparent, WebView target){
        target.setBackgroundColor(transparent ? Color.TRANSPARENT : Color.WHITE);
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length() * 2);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '_' || c == '-' || c == '.') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }




    /**
     * An "unknown" type adds a placeholder as item 0, which shifts the real types by one and is
     * selected at the start. A known type selects its position; a type not in the list selects the
     * first real type.
     */
    public void showEditSensorDialog(final String imei, final String sensorid, final String sensorname, final String sensortype) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        String strtitle = getString(R.string.edit_sensor_title);

        builder1.setTitle(strtitle);

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.edit_sensor, null);

        TextView txt_title = (TextView) dialogLayout.findViewById(R.id.nameTitle);
        TextView type_title = (TextView) dialogLayout.findViewById(R.id.typeTitle);
        final EditText inputName = (EditText) dialogLayout.findViewById(R.id.nameInput);
        final Spinner spinnerType = (Spinner) dialogLayout.findViewById(R.id.typeSpinner);
        inputName.setText(sensorname);
        inputName.setSelection(sensorname.length());

        List<String> spinnerArray = new ArrayList<String>();
        if (sensortype.equals("unknown")) {
            spinnerArray.add(getResources().getString(R.string.sensor_unknown));
        }
        spinnerArray.add(getResources().getString(R.string.sensor_magnet).toUpperCase());
        spinnerArray.add(getResources().getString(R.string.sensor_theft).toUpperCase());
        spinnerArray.add(getResources().getString(R.string.sensor_trigas).toUpperCase());
        spinnerArray.add(getResources().getString(R.string.sensor_smoke).toUpperCase());
        spinnerArray.add(getResources().getString(R.string.sensor_co).toUpperCase());
        spinnerArray.add(getResources().getString(R.string.sensor_motion).toUpperCase());
        spinnerArray.add(getResources().getString(R.string.sensor_water).toUpperCase());
        spinnerArray.add(getResources().getString(R.string.sensor_remote).toUpperCase());

        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_small_item, spinnerArray);
        typeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerType.setAdapter(typeAdapter);
        int selectedItem = 0;
        if(sensortype.equals("sensor_magnet")) {
            selectedItem = 0;
        } else if(sensortype.equals("sensor_theft")) {
            selectedItem = 1;
        } else if(sensortype.equals("sensor_trigas")) {
            selectedItem = 2;
        } else if(sensortype.equals("sensor_smoke")) {
            selectedItem = 3;
        } else if(sensortype.equals("sensor_co")) {
            selectedItem = 4;
        } else if(sensortype.equals("sensor_motion")) {
            selectedItem = 5;
        } else if(sensortype.equals("sensor_water")) {
            selectedItem = 6;
        } else if(sensortype.equals("sensor_remote")) {
            selectedItem = 7;
        }
        spinnerType.setSelection(selectedItem);



        builder1.setView(dialogLayout);

        builder1.setPositiveButton(
                R.string.save, null);

        builder1.setNegativeButton(
                R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        vibrate();
                        dialog.dismiss();
                    }
                });

        final AlertDialog alert11 = builder1.create();
        alert11.setCancelable(false);
        alert11.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button button = alert11.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        vibrate();
                        String str_name = inputName.getText().toString();
                        // Example: for an unknown sensor, picking position 3 subtracts one to give
                        // 2, which is sensor_trigas. Position 0 keeps the dialog open and shows
                        // the error toast.
                        int sel_item = spinnerType.getSelectedItemPosition();
                        boolean doUpdate = true;
                        if (sensortype.equals("unknown")) {
                            if (sel_item == 0) {
                                showToast(getResources().getString(R.string.error_no_sensor_type), "info");
                                doUpdate = false;
                            } else {
                                sel_item = sel_item - 1;
                            }
                        }
                        if (doUpdate) {

                            String str_type = "";
                            switch (sel_item) {
                                case 0:
                                    str_type = "sensor_magnet";
                                    break;
                                case 1:
                                    str_type = "sensor_theft";
                                    break;
                                case 2:
                                    str_type = "sensor_trigas";
                                    break;
                                case 3:
                                    str_type = "sensor_smoke";
                                    break;
                                case 4:
                                    str_type = "sensor_co";
                                    break;
                                case 5:
                                    str_type = "sensor_motion";
                                    break;
                                case 6:
                                    str_type = "sensor_water";
                                    break;
                                case 7:
                                    str_type = "sensor_remote";
                                    break;
                                default:
                                    break;
                            }

                            updateIMEI = imei;
                            updateSensorID = sensorid;
                            updateSensorName = str_name;
                            updateSensorType = str_type;
                            // The page gets the new name and type and the success snackbar right
                            // away, without waiting for writeTaskSensor, which only logs its
                            // result.
                            updateSensor();

                            //show name and status; the values are escaped for the JavaScript string literals
                            String str_nameJs = escapeJsString(str_name);
                            String str_toWeb = "javascript:insertNewSensorValues(\"" + escapeJsString(sensorid) + "\", \"" + str_nameJs + "\", \"" + escapeJsString(str_type) + "\")";
                            webView.loadUrl(str_toWeb);

                            Snackbar.make(mainView, getString(R.string.sensor_success), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();

                            alert11.dismiss();
                            return;
                        }
                    }
                });
            }
        });

        alert11.show();

    }

    /**
     * Same starter shape as the others; it runs writeTaskSensor with the sensor fields set by the
     * dialog.
     */
    private void updateSensor() {
        boolean isOnline = checkOnline();
        if (isOnline) {
            Log.e("UpdateTrackerName", "true");
            if (writeSensorTask != null) {
                writeSensorTask.cancel(true);
                writeSensorTask = null;
            }
            writeSensorTask = new writeTaskSensor();
            Utils.executeAsyncTask(writeSensorTask);
        } else {
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }


	/**
	 * Yes sets updateIMEI 50 ms later, starts the siren task and shows the 19 s saving progress;
	 * no triggers a silent page refresh.
	 */
	public void showAskEnableSiren(final String tracker, final Boolean enable) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		String strtitle = getString(R.string.enable_siren_title);
		String strmessage = "\n" + getString(R.string.enable_siren_text) + "\n";
		String stryes = getString(R.string.yes_text);
		String strno = getString(R.string.no_text);

		builder1.setTitle(strtitle);
		builder1.setMessage(strmessage);

		builder1.setPositiveButton(
				stryes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int id) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								updateIMEI = tracker;
								vibrate();
								setEnableSiren(enable);
								startProgressSaveSetting();
							}
						}, 50);
						dialog.dismiss();
					}
				});

		builder1.setNegativeButton(
				strno,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						vibrate();
						makeRefresh();
						setLoadRefresh();
						dialog.dismiss();
					}
				});

		AlertDialog alert11 = builder1.create();
		alert11.setCancelable(false);
		alert11.show();

	}

    /**
     * Yes stores the tracker as updateIMEI and opens the code confirmation 50 ms later.
     */
    public void showAskDeleteDevices(final String tracker) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        String delete_devices_message = getString(R.string.delete_devices_title);
        String delete_devices_text = getString(R.string.delete_devices_text);
        String space = "\n";
        delete_devices_text = space + delete_devices_text + space;

        builder.setTitle(delete_devices_message);
        builder.setMessage(delete_devices_text);
        builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateIMEI = tracker;
                        vibrate();
                        showDeleteConfirmDialog();
                    }
                }, 50);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int arg1) {
                vibrate();
                dialog.dismiss();
            }
        });

        AlertDialog alert1 = builder.create();
        alert1.setCancelable(false);
        alert1.show();
    }

    /**
     * The positive button is replaced in onShow, so a wrong code shows a toast and keeps the
     * dialog open; a matching code starts the deletion and its 12 s progress.
     */
    public void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        String title = getString(R.string.delete_devices_title);
        builder.setTitle(title);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.confirm_delete_devices, null);

        final EditText pinInput = (EditText) dialogLayout.findViewById(R.id.pinInput);

        builder.setView(dialogLayout);

        // Add action buttons; the positive one is wired in onShow so a wrong code keeps the dialog open
        builder.setPositiveButton(R.string.confirm, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                vibrate();
                dialog.dismiss();
            }
        });


        final AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        vibrate();
                        String text = pinInput.getText().toString();
                        if (text.equals("1234")) {
                            setDeleteDevices();
                            startProgressDeleteDevices();
                            alert.dismiss();

                        } else {
                            showToast(getString(R.string.delete_devices_confirm_error), "info");

                        }

                    }
                });
            }
        });
        alert.show();
    }

    /**
     * Chain: deleteTaskDevices2 posts set_default with value 2, getPairedDevices follows 2000 ms
     * after success, readDeleteDevicesSuccess 3000 ms after that, and the read-back decides the
     * toast. The progress fallback fires at 12 s and refreshes the page.
     */
    private void setDeleteDevices() {
        if (checkOnline()) {
            Log.e("Delete Devices", "true");
            if (deleteDevicesTask != null) {
                deleteDevicesTask.cancel(true);
                deleteDevicesTask = null;
            }
            deleteDevicesTask = new deleteTaskDevices2();
            Utils.executeAsyncTask(deleteDevicesTask);
        } else {
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    /**
     * updateIMEI is written here too, before the task reads it.
     */
    private void getPairedDevices(final String imei) {
        if (checkOnline()) {
            Log.e("Get paired Devices", "true");
            updateIMEI = imei;
            if (getPairedDevicesTask != null) {
                getPairedDevicesTask.cancel(true);
                getPairedDevicesTask = null;
            }
            getPairedDevicesTask = new getPairedTaskDevices();
            Utils.executeAsyncTask(getPairedDevicesTask);
        } else {
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }


    /**
     * Reads the tracker data for the IMEI; DeleteDevicesSuccess starts false, so only this
     * read-back can set it.
     */
    private void readDeleteDevicesSuccess(final String imei) {
        final String DEVURL;
        DeleteDevicesSuccess = false;
        if (readDeleteDevicesSuccessTask != null) {
            readDeleteDevicesSuccessTask.cancel(true);
            readDeleteDevicesSuccessTask = null;
        }
        readDeleteDevicesSuccessTask = new readDeleteDevicesTaskSuccess();
        DEVURL = GeneralFunctions.serverAddress + "/scripts/gettrackerdata.php?imei=" + imei;
        readDeleteDevicesSuccessTask.execute(new String[]{DEVURL});
    }

    /**
     * Runs on the worker thread. optString returns "" for a missing pair_list, so an entry without
     * the field also counts as emptied.
     */
    private void ListTrackerPairedDevices() {
        int row;
        String pair_list = "";
        String imei = "";

        if (jsonResult == null) {
            return;
        }
        String TAG_TRACKER = "tracker", TAG_ROW = "row", TAG_IMEI = "imei", TAG_PAIR_LIST = "pair_list";
        JSONArray trackers = null;
        Log.e("JSON", jsonResult);
        JSONObject c;
        try {
            JSONObject jsonObj;
            jsonObj = new JSONObject(jsonResult);
            trackers = jsonObj.optJSONArray(TAG_TRACKER);
            // an empty pair list means the devices were removed
            if (trackers != null) {
                for (int i = 0; i < trackers.length(); i++) {
                    c = trackers.getJSONObject(i);
                    row = c.optInt(TAG_ROW);
                    imei = c.optString(TAG_IMEI);
                    pair_list = c.optString(TAG_PAIR_LIST);
                    if (pair_list.equals("")) {
                        DeleteDevicesSuccess = true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Stores the IMEI and version for the check, shows the 10 s search progress and reads the
     * server version 1000 ms later.
     */
    void searchOTAUpdate(String imei, String version) {
        startProgressOTASearch();
        isNewVersion = false;
        updateIMEI = imei;
        updateVersion = version;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                readOTAVersion();
            }
        }, 1000);
    }

    private void readOTAVersion() {
        isNewVersion = false;
        if (readOTAVersionTask != null) {
            readOTAVersionTask.cancel(true);
            readOTAVersionTask = null;
        }
        readOTAVersionTask = new readTaskOTAVersion();
        readOTAVersionTask.execute(new String[]{GeneralFunctions.serverBaseAddress + "/ota/firmware/carprotec/getotaversion.php"});
    }

    /**
     * Any difference counts as new, not only a higher version: "1.3" and "1.1" against "1.2" both
     * offer the update. The body arrives with its lines joined, so line breaks do not affect the
     * comparison.
     */
    private void ListOTAVersion() {
        if (jsonResult == null) {
            return;
        }
        OTAVersion = jsonResult;
        if (!OTAVersion.equals(updateVersion)) {
            isNewVersion = true;
        } else {
            isNewVersion = false;
        }
    }


    /**
     * Shows the 70 s install progress and sends the install request 1000 ms later.
     */
    void startOTAUpdate() {
        startProgressOTAInstall();
        new Handler().postDelayed(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     doOTAInstall();
                                                 }
                                             }, 1000
        );
    }

    private void doOTAInstall() {
        if (checkOnline()) {
            Log.e("UpdateNote", "true");
            if (installOTATask != null) {
                installOTATask.cancel(true);
                installOTATask = null;
            }
            installOTATask = new installTaskOTA();
            Utils.executeAsyncTask(installOTATask);
        } else {
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    private void sendGetMessageCarprotec() {
        if (checkOnline()) {
            Log.e("Get Message", "true");
            if (sendGetMessageTask != null) {
                sendGetMessageTask.cancel(true);
                sendGetMessageTask = null;
            }
            sendGetMessageTask = new sendTaskGetMessageCarprotec();
            Utils.executeAsyncTask(sendGetMessageTask);
        } else {
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    /**
     * OTAUpdateSuccess starts false; ListTrackerVersion sets it when the tracker reports
     * OTAVersion.
     */
    private void readCarproDataVersion() {
        final String DEVURL;
        OTAUpdateSuccess = false;
        if (readDataCarprotecTask != null) {
            readDataCarprotecTask.cancel(true);
            readDataCarprotecTask = null;
        }
        readDataCarprotecTask = new readDataTaskCarprotec();
        DEVURL = GeneralFunctions.serverAddress + "/scripts/gettrackerdata.php?imei=" + updateIMEI;
        readDataCarprotecTask.execute(new String[]{DEVURL});
    }

    /**
     * Runs on the worker thread; a single tracker entry whose carpro_version equals OTAVersion is
     * enough for success.
     */
    private void ListTrackerVersion() {
        int row;
        String carpro_version = "";
        if (jsonResult == null) {
            return;
        }
        String TAG_TRACKER = "tracker", TAG_ROW = "row", TAG_CARPRO_VERSION = "carpro_version";
        JSONArray trackers = null;
        Log.e("JSON", jsonResult);
        JSONObject c;
        try {
            JSONObject jsonObj;
            jsonObj = new JSONObject(jsonResult);
            trackers = jsonObj.optJSONArray(TAG_TRACKER);
            // the update succeeded once the tracker reports the OTA version
            if (trackers != null) {
                for (int i = 0; i < trackers.length(); i++) {
                    c = trackers.getJSONObject(i);
                    row = c.optInt(TAG_ROW);
                    carpro_version = c.optString(TAG_CARPRO_VERSION);
                    if (OTAVersion.equals(carpro_version)) {
                        OTAUpdateSuccess = true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Delays the toast by 500 ms. A second call within that time replaces the first, so only the
     * latest text appears.
     */
    private void showToast(String text, final String type) {
        if (MyToastDelayHandler != null) {
            MyToastDelayHandler.removeCallbacks(MyToastDelayRunnable);
            MyToastDelayHandler = null;
        }

        MyToastDelayHandler = new Handler();
        MyToastDelayRunnable = new Runnable() {
            @Override
            public void run() {
                showMyToast(text, type);
            }
        };
        MyToastDelayHandler.postDelayed(MyToastDelayRunnable, 500);

    }

    /**
     * "armed" and "disarmed" pick their own backgrounds and any other type the default one. A new
     * toast removes the earlier hide and starts a fresh 4000 ms timer.
     */
    private void showMyToast(String text, final String type) {
        MyToastText.setText(text);
        MyToastView.setVisibility(View.VISIBLE);

        if (MyToastHandler != null) {
            MyToastHandler.removeCallbacks(MyToastRunnable);
            MyToastHandler = null;
        }
        if (type.equals("armed")) {
            MyToastView.setBackgroundResource(R.drawable.mytoast_bg_armed);
        } else if (type.equals("disarmed")) {
            MyToastView.setBackgroundResource(R.drawable.mytoast_bg_disarmed);
        } else {
            int res_id = R.drawable.mytoast_bg_default;//info
            MyToastView.setBackgroundResource(res_id);
            if (type.equals("info_long")) {

            }
        }
        MyToastHandler = new Handler();
        MyToastRunnable = new Runnable() {
            @Override
            public void run() {
                MyToastView.setVisibility(View.GONE);
            }
        };
        MyToastHandler.postDelayed(MyToastRunnable, 4000);
    }


    /**
     * The siren task reads updateIMEI, so the caller sets it first.
     */
    private void setEnableSiren(boolean enable) {
        if (checkOnline()) {
            Log.e("Enable siren", "true");
            if (enableSirenTask != null) {
                enableSirenTask.cancel(true);
                enableSirenTask = null;
            }
            enableSirenTask = new enableTaskSiren();
            Utils.executeAsyncTask(enableSirenTask);
        } else {
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    /**
     * Reads the tracker data for the IMEI; EnableSirenSuccess starts false.
     */
    private void readEnableSirenSuccess(final String imei) {
        final String DEVURL;
        EnableSirenSuccess = false;
        if (readEnableSirenSuccessTask != null) {
            readEnableSirenSuccessTask.cancel(true);
            readEnableSirenSuccessTask = null;
        }
        readEnableSirenSuccessTask = new readEnableSirenTaskSuccess();
        DEVURL = GeneralFunctions.serverAddress + "/scripts/gettrackerdata.php?imei=" + imei;
        readEnableSirenSuccessTask.execute(new String[]{DEVURL});
    }

    /**
     * One tracker entry with siren_enable "1" is enough; other values or a missing field leave it
     * false.
     */
    private void ListSirenEnabled() {
        int row;
        String imei = "", siren_enable = "";
        if (jsonResult == null) {
            return;
        }
        String TAG_TRACKER = "tracker", TAG_IMEI = "imei", TAG_SIREN_ENABLE = "siren_enable", TAG_ROW = "row";
        JSONArray trackers = null;
        Log.e("JSON", jsonResult);
        JSONObject c;
        try {
            JSONObject jsonObj;
            jsonObj = new JSONObject(jsonResult);
            trackers = jsonObj.optJSONArray(TAG_TRACKER);
            // the siren counts as enabled once any tracker reports siren_enable = 1
            if (trackers != null) {
                for (int i = 0; i < trackers.length(); i++) {
                    c = trackers.getJSONObject(i);
                    row = c.optInt(TAG_ROW);

                    imei = c.optString(TAG_IMEI);
                    siren_enable = c.optString(TAG_SIREN_ENABLE);
                    if (siren_enable.equals("1")) {
                        EnableSirenSuccess = true;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the page's makeRefreshSilent(); offline nothing is loaded.
     */
    private void makeRefresh() {
        if (checkOnline())
            webView.loadUrl("javascript:makeRefreshSilent()");

    }

    /**
     * Same as makeRefresh for the page's makeRefreshLight().
     */
    private void makeRefreshLight() {
        if (checkOnline())
            webView.loadUrl("javascript:makeRefreshLight()");
    }

    /**
     * Stops navigation to some document links and maps load errors to the offline view.
     */
    public class MyWebViewClient extends WebViewClient {

        /**
         * Returning true for .pdf, .xls and .ppt links keeps the WebView from navigating to them;
         * they are only logged. Other URLs get the default handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.endsWith(".pdf") || url.endsWith(".xls") || url.endsWith(".ppt")) {
                Log.i("ContentValues", "download: " + url);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }

        // Show the offline view when the error matches a known network error
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This overload exists from Android 6.0. The error description is compared, ignoring
            // case, with each entry of GeneralFunctions.webErrorArray after setWebErrorArray fills
            // it, and the first match shows the offline view.
            Log.e("WEBVIEW ERR", "" + error.getDescription());
            String error_msg = error.getDescription().toString();
            GeneralFunctions.setWebErrorArray();

            for (int i = 0; i < GeneralFunctions.webErrorArray.size(); i++) {
                String webError = GeneralFunctions.webErrorArray.get(i).toUpperCase();
                if (error_msg.toUpperCase().contains(webError)) {
                    offlineView.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

            int statusCode = errorResponse.getStatusCode();
            Log.e("WEBVIEW ERR2", "" + errorResponse.getReasonPhrase());
            Log.e("WEBVIEW ERR CODE", "" + errorResponse.getStatusCode());
            // Only HTTP 500 shows the offline view; other status codes are logged.
            if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
                offlineView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sends the push token with language, sound, push, mail and SMS settings to updateToken.php.
     * It returns 0 on HTTP 200 and 1 on another status code or an I/O failure; onPostExecute
     * records the success time.
     */
    private class writeTaskToken extends AsyncTask<Void, Void, Integer> {

        boolean error = false;

        /**
         * Runs on the main thread before doInBackground, so prefs is set before the worker reads
         * it.
         */
        @Override
        protected void onPreExecute() {

            error = false;
            Log.e("Write Token Task", "Started");
            prefs = getSharedPreferences("Carprotec4G_Prefs", MODE_PRIVATE);
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            HashMap<String, String> postDataParams = new HashMap<>();
            String appid = "";
            String user = "";
            String token = "";
            String updatetime = "";
            String os = "android";
            String language;
            String sound;
            String sendinternpush, sendmail, sendsms, mail1, mail2, sms1, sms2;

            appid = prefs.getString("appID", "");
            // UserID defaults to "00000001" when none is stored.
            user = prefs.getString("UserID", "00000001");
            token = prefs.getString("fbToken", "");
            updatetime = "" + System.currentTimeMillis();

            Configuration config = getResources().getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                language = config.getLocales().get(0).getLanguage();
            } else {
                language = config.locale.getLanguage();
            }

            if (prefs.getBoolean("PlaySound", true)) {
                sound = "1";
            } else {
                sound = "0";
            }

            if (prefs.getBoolean("PushNotificationEnabled", true)) {
                sendinternpush = "1";
            } else {
                sendinternpush = "0";
            }

            if (prefs.getBoolean("NotificationMailEnabled", false)) {
                sendmail = "1";
            } else {
                sendmail = "0";
            }

            if (prefs.getBoolean("NotificationSMSEnabled", false)) {
                sendsms = "1";
            } else {
                sendsms = "0";
            }

            mail1 = prefs.getString("NotificationMailValue", "");

            mail2 = prefs.getString("NotificationMail2Value", "");
            sms1 = prefs.getString("NotificationSMSValue", "");
            sms2 = prefs.getString("NotificationSMS2Value", "");


            postDataParams.put("lang", language);
            postDataParams.put("sound", sound);
            postDataParams.put("sendpush", sendinternpush);
            postDataParams.put("sendmail", sendmail);
            postDataParams.put("sendsms", sendsms);
            postDataParams.put("mail1", mail1);
            postDataParams.put("mail2", mail2);
            postDataParams.put("sms1", sms1);
            postDataParams.put("sms2", sms2);
            postDataParams.put("token", token);
            postDataParams.put("appid", appid);
            postDataParams.put("user", user);
            postDataParams.put("updatetime", updatetime);
            postDataParams.put("os", os);


            String urlString = GeneralFunctions.serverAddress + "/API/updateToken.php";

            // Call a URL
            HttpURLConnection urlConnection;
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                // 8000 ms limits only connecting; no read timeout is set for the response.
                urlConnection.setConnectTimeout(8000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                OutputStream os2 = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os2, "UTF-8"));
                writer.write(postDataStr(postDataParams));
                writer.flush();
                writer.close();
                os2.close();

                int responseCode = urlConnection.getResponseCode();
                urlConnection.disconnect();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return 1;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                return 1;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer errorResponse) {
            // On success InitialTokenUpdate is set once and LastTokenUpdateTime records the time.
            if (errorResponse == 0) {
                if (!prefs.getBoolean("InitialTokenUpdate", false)) {
                    prefs.edit().putBoolean("InitialTokenUpdate", true).commit();
                }
                prefs.edit().putLong("LastTokenUpdateTime", System.currentTimeMillis()).commit();

                Log.e("Write Token", "Success");
            }
        }
    }

    /**
     * Sends the GPS, mail and SMS flags as "1" or "0" and the four contact values to
     * updatedata.php, together with the token and user id; success records LastDataUpdateTime.
     */
    private class writeTaskUpdate extends AsyncTask<Void, Void, Integer>
    {
        boolean error = false;

        @Override
        protected void onPreExecute()
        {
            error = false;
            Log.e("Write Update Task", "Started");
            prefs = getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        }

        protected Integer doInBackground(Void... arg0)
        {
            int code = 0;
            URL url;
            String url_string = GeneralFunctions.serverAddress + "/scripts/updatedata.php";

            HashMap<String, String> param = new HashMap<String, String>();
            String userid           = prefs.getString("UserID", "");
            String token            = prefs.getString("fbToken", "");
            String updatetime       = String.valueOf(System.currentTimeMillis());

            String systemlanguage;
            String notificationGPS;
            String notificationMail;
            String notificationSMS;
            String notificationMail1;
            String notificationMail2;
            String notificationSMS1;
            String notificationSMS2;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                systemlanguage = getResources().getConfiguration().getLocales().get(0).getLanguage();
            }
            else
            {
                systemlanguage = getResources().getConfiguration().locale.getLanguage();
            }

            if (prefs.getBoolean("GPSNotificationEnabled", false) == true)
            {
                notificationGPS = "1";
            }
            else
            {
                notificationGPS = "0";
            }

            if (prefs.getBoolean("NotificationMailEnabled", false) == true)
            {
                notificationMail = "1";
            }
            else
            {
                notificationMail = "0";
            }

            if (prefs.getBoolean("NotificationSMSEnabled", false) == true)
            {
                notificationSMS = "1";
            }
            else
            {
                notificationSMS = "0";
            }

            notificationMail1 = prefs.getString("NotificationMailValue", "");
            notificationMail2 = prefs.getString("NotificationMail2Value", "");
            notificationSMS1  = prefs.getString("NotificationSMSValue", "");
            notificationSMS2  = prefs.getString("NotificationSMS2Value", "");

            param.put("lang",              systemlanguage);
            param.put("sendmail",          notificationMail);
            param.put("sendsms",           notificationSMS);
            param.put("sendgps",           notificationGPS);
            param.put("mail1",             notificationMail1);
            param.put("mail2",             notificationMail2);
            param.put("sms1",              notificationSMS1);
            param.put("sms2",              notificationSMS2);
            param.put("token",             token);
            param.put("user",              userid);
            param.put("updatetime",        updatetime);

            try
            {
                url = new URL(url_string);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(param));

                writer.flush();
                writer.close();
                os.close();

                code = conn.getResponseCode();

                conn.disconnect();

                if (code != HttpURLConnection.HTTP_OK)
                {
                    return 1;
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            catch (ProtocolException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return 1;
            }

            return 0;
        }

        protected void onPostExecute(Integer result)
        {
            if (result == 0)
            {
                prefs.edit().putLong("LastDataUpdateTime", System.currentTimeMillis()).commit();

                Log.e("Write Data", "Success");
            }
        }
    }

    /**
     * Sends the names and e-mail from the send fields. The stored values change only after HTTP
     * 200, so a failed write leaves the old ones in place.
     */
    private class writeTaskChangeUserdata extends AsyncTask<Void, Void, Integer>
    {
        boolean error = false;

        @Override
        protected void onPreExecute()
        {
            error = false;
            Log.e("Write Userdata Task", "Started");
        }

        protected Integer doInBackground(Void... arg0)
        {
            int code = 0;
            URL url;
            String url_string = GeneralFunctions.serverAddress + "/scripts/updateuserdata.php";

            HashMap<String, String> param = new HashMap<String, String>();
            String userid = prefs.getString("UserID", "");

            param.put("userid",   userid);
            param.put("prename",  sendPrenameInput);
            param.put("surname",  sendSurnameInput);
            param.put("email",    sendEmailInput);

            try
            {
                url = new URL(url_string);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(param));

                writer.flush();
                writer.close();
                os.close();

                code = conn.getResponseCode();

                conn.disconnect();

                if (code != HttpURLConnection.HTTP_OK)
                {
                    error = true;
                    return 1;
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }
            catch (ProtocolException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }

            return 0;
        }

        protected void onPostExecute(Integer result)
        {
            if (result == 0)
            {
                Log.e("Write Userdata", "Success");

                prefs.edit().putString("Prename", sendPrenameInput).commit();
                prefs.edit().putString("Name", sendSurnameInput).commit();
                prefs.edit().putString("Email", sendEmailInput).commit();

                Snackbar.make(mainView, getString(R.string.change_userdata_success), Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
            else
            {
                Log.e("Write Userdata", "Error");
            }
        }
    }

    /**
     * After HTTP 200 the new password, with '#' already replaced, is stored, so the next change
     * compares against it.
     */
    private class writeTaskChangePassword extends AsyncTask<Void, Void, Integer>
    {
        boolean error = false;

        @Override
        protected void onPreExecute()
        {
            error = false;
            Log.e("Write Password Task", "Started");
        }

        protected Integer doInBackground(Void... arg0)
        {
            int code = 0;
            URL url;
            String url_string = GeneralFunctions.serverAddress + "/scripts/updatepassword.php";

            HashMap<String, String> param = new HashMap<String, String>();
            String userid = prefs.getString("UserID", "");

            param.put("userid",   userid);
            param.put("oldpwd",   oldPasswordInput);
            param.put("pwd",      newPasswordInput);

            try
            {
                url = new URL(url_string);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(param));

                writer.flush();
                writer.close();
                os.close();

                code = conn.getResponseCode();

                conn.disconnect();

                if (code != HttpURLConnection.HTTP_OK)
                {
                    error = true;
                    return 1;
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }
            catch (ProtocolException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }

            return 0;
        }

        protected void onPostExecute(Integer result)
        {
            if (result == 0)
            {
                Log.e("Write Password", "Success");

                prefs.edit().putString("Password", newPasswordInput).commit();

                Snackbar.make(mainView, getString(R.string.change_password_success), Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
            else
            {
                Log.e("Write Password", "Error");
            }
        }
    }

    /**
     * Sends the camera IMEI and label as imei and cname; success refreshes the page silently.
     */
    private class writeTaskCameraName extends AsyncTask<Void, Void, Integer>
    {
        boolean error = false;

        @Override
        protected void onPreExecute()
        {
            error = false;
            Log.e("Write Camera Name Task", "Started");
        }

        protected Integer doInBackground(Void... arg0)
        {
            int code = 0;
            URL url;
            String url_string = GeneralFunctions.serverAddress + "/scripts/updatecameraname.php";

            HashMap<String, String> param = new HashMap<String, String>();
            String userid = prefs.getString("UserID", "");
            String token  = prefs.getString("fbToken", "");

            param.put("userid", userid);
            param.put("token",  token);
            param.put("imei",   updateCameraIMEI);
            param.put("cname",    updateCameraLabel);

            Log.e("Values", userid + "|" + updateIMEI + "|" + updateTrackerLabel);

            try
            {
                url = new URL(url_string);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(param));

                writer.flush();
                writer.close();
                os.close();

                code = conn.getResponseCode();

                conn.disconnect();

                if (code != HttpURLConnection.HTTP_OK)
                {
                    error = true;
                    return 1;
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }
            catch (ProtocolException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }

            return 0;
        }

        protected void onPostExecute(Integer result)
        {
            if (result == 0)
            {
                Log.e("Write Camera Name", "Success");

                makeRefresh();

                setLoadRefresh();

                Snackbar.make(mainView, getString(R.string.camera_name_success), Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
            else
            {
                Log.e("Write Tracker Name", "Error");
            }
        }
    }

    /**
     * Hides the progress opened by the confirmation, refreshes on success and reports the result
     * in a dialog; the IMEI field is cleared in both cases.
     */
    private class writeTaskRemoveTrackerHistory extends AsyncTask<Void, Void, Integer>
    {
        boolean error = false;

        @Override
        protected void onPreExecute()
        {
            error = false;
            Log.e("Remove T History Task", "Started");
        }

        protected Integer doInBackground(Void... arg0)
        {
            int code = 0;
            URL url;
            String url_string = GeneralFunctions.serverAddress + "/scripts/deletetrackerhistory.php";

            HashMap<String, String> param = new HashMap<String, String>();

            param.put("imei",   removeTrackerHistoryIMEI);

            Log.e("Values", removeTrackerHistoryIMEI);

            try
            {
                url = new URL(url_string);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(param));

                writer.flush();
                writer.close();
                os.close();

                code = conn.getResponseCode();

                conn.disconnect();

                if (code != HttpURLConnection.HTTP_OK)
                {
                    error = true;
                    return 1;
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }
            catch (ProtocolException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }

            return 0;
        }

        protected void onPostExecute(Integer result)
        {
            hideProgress();

            if (result == 0)
            {
                Log.e("Remove Tracker History", "Success");

                makeRefresh();

                setLoadRefresh();

                showInfo(getString(R.string.delete_tracker_history_title), getString(R.string.delete_tracker_history_success));
            }
            else
            {
                Log.e("Remove Tracker History", "Error");

                showInfo(getString(R.string.delete_tracker_history_title), getString(R.string.delete_tracker_history_error));
            }

            removeTrackerHistoryIMEI = "";
        }
    }

    /**
     * On success the page loads the tracker id that GeneralFunctions.getNextTracker returns for
     * the removed IMEI, with trackerchange=true.
     */
    private class writeTaskRemoveTracker extends AsyncTask<Void, Void, Integer>
    {
        boolean error = false;

        @Override
        protected void onPreExecute()
        {
            error = false;
            Log.e("Remove Tracker Task", "Started");
        }

        protected Integer doInBackground(Void... arg0)
        {
            int code = 0;
            URL url;
            String url_string = GeneralFunctions.serverAddress + "/scripts/removetracker.php";

            HashMap<String, String> param = new HashMap<String, String>();
            String userid           = prefs.getString("UserID", "");
            String token            = prefs.getString("fbToken", "");
            String updatetime       = String.valueOf(System.currentTimeMillis());

            param.put("userid",            userid);
            param.put("tracker",           removeTrackerIMEI);
            param.put("updatetime",        updatetime);
            param.put("token",             token);

            Log.e("Values", userid + "|" + removeTrackerIMEI);

            try
            {
                url = new URL(url_string);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(param));

                writer.flush();
                writer.close();
                os.close();

                code = conn.getResponseCode();

                conn.disconnect();

                if (code != HttpURLConnection.HTTP_OK)
                {
                    error = true;
                    return 1;
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }
            catch (ProtocolException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }

            return 0;
        }

        protected void onPostExecute(Integer result)
        {
            hideProgress();

            if (result == 0)
            {
                Log.e("Remove Tracker", "Success");

                String deviceid = GeneralFunctions.getNextTracker(removeTrackerIMEI);

                String webviewUrl = GeneralFunctions.serverAddress + "/home_app.php?inapp=true&appmode=" + AppMode + "&appos=android&appsdk=" + appSDK + "&lang=" + appLang + "&trackerchange=true&newtracker=" + deviceid;
                saveLastURL(webviewUrl);
                webView.loadUrl(webviewUrl);

                setLoadRefresh();

                setBarMode();

                setMenuItems();

                showInfo(getString(R.string.delete_tracker_title), getString(R.string.delete_tracker_success));
            }
            else
            {
                Log.e("Remove Tracker", "Error");

                showInfo(getString(R.string.delete_tracker_title), getString(R.string.delete_tracker_error));
            }

            removeTrackerIMEI = "";
        }
    }

    /**
     * Sends the IMEI from the lookup; success loads that tracker's page. Both outcomes hide the
     * progress from the add dialog and clear the IMEI.
     */
    private class writeTaskAddTracker extends AsyncTask<Void, Void, Integer>
    {
        boolean error = false;

        @Override
        protected void onPreExecute()
        {
            error = false;
            Log.e("Add Tracker Task", "Started");
        }

        protected Integer doInBackground(Void... arg0)
        {
            int code = 0;
            URL url;
            String url_string = GeneralFunctions.serverAddress + "/scripts/addnewtracker.php";

            HashMap<String, String> param = new HashMap<String, String>();
            String userid           = prefs.getString("UserID", "");
            String token            = prefs.getString("fbToken", "");
            String updatetime       = String.valueOf(System.currentTimeMillis());

            param.put("userid",            userid);
            param.put("imei",              addTrackerIMEI);
            param.put("updatetime",        updatetime);
            param.put("token",             token);

            Log.e("Values", userid + "|" + addTrackerIMEI);

            try
            {
                url = new URL(url_string);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(param));

                writer.flush();
                writer.close();
                os.close();

                code = conn.getResponseCode();

                conn.disconnect();

                if (code != HttpURLConnection.HTTP_OK)
                {
                    error = true;
                    return 1;
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }
            catch (ProtocolException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                error = true;
                return 1;
            }

            return 0;
        }

        protected void onPostExecute(Integer result)
        {
            hideProgress();

            if (result == 0)
            {
                Log.e("Add Tracker", "Success");

                String webviewUrl = GeneralFunctions.serverAddress + "/home_app.php?inapp=true&appmode=" + AppMode + "&appos=android&appsdk=" + appSDK + "&lang=" + appLang + "&trackerchange=true&newtracker=" + addTrackerIMEI;
                saveLastURL(webviewUrl);
                webView.loadUrl(webviewUrl);

                setLoadRefresh();

                setBarMode();

                setMenuItems();

                showInfo(getString(R.string.add_tracker_title), getString(R.string.add_tracker_success));
            }
            else
            {
                Log.e("Add Tracker", "Error");

                showInfo(getString(R.string.add_tracker_title), getString(R.string.add_tracker_error));
            }

            addTrackerIMEI = "";
        }
    }

    /**
     * Sends the note id, text and IMEI; the page is updated only after HTTP 200.
     */
    private class writeTaskNote extends AsyncTask<Void, Void, Integer> {

        boolean error = false;

        @Override
        protected void onPreExecute() {
            error = false;

            Log.e("Write Note Task", "Started");
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            HashMap<String, String> postDataParams = new HashMap<>();
            String userID = prefs.getString("UserID", "");
            postDataParams.put("userid", userID);
            postDataParams.put("imei", updateIMEI);
            postDataParams.put("noteid", updateNoteID);
            postDataParams.put("note", updateNote);

            Log.e("Values", userID + "|" + updateIMEI + "|" + updateNoteID + "|" + updateNote);

            try {
                URL url = new URL(GeneralFunctions.serverAddress + "/scripts/updatenote.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000);

                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(postDataParams));
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                conn.disconnect();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    error = true;
                    return 1;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (ProtocolException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
                return 1;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer status) {

            if (status == 0) {
                Log.e("Write Note", "Success");

                // the note text is passed as a quoted, escaped JavaScript string literal
                webView.loadUrl("javascript:insertNewNoteInput(" + updateNoteID + ", " + JSONObject.quote(updateNote) + ", " + updateNoteHistory + ", " + updateNoteMarkerPos + ")");

                String txt = getString(R.string.note_edit_success);
                // updateNoteDelete picks between the delete and edit success texts.
                if (updateNoteDelete)
                    txt = getString(R.string.note_delete_success);

                Snackbar.make(mainView, txt, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            } else {
                Log.e("Write Tracker Name", "Error");
            }
        }
    }

    /**
     * Sends the marker key; success refreshes the page silently and shows a snackbar, while the 6
     * s edit progress closes on its own.
     */
    private class writeTaskTrackerMarker extends AsyncTask<Void, Void, Integer> {

        boolean error = false;

        @Override
        protected void onPreExecute() {
            error = false;

            Log.e("Write tracker mark Task", "Started");
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            HashMap<String, String> postDataParams = new HashMap<>();
            String userID = prefs.getString("UserID", "");
            String fbToken = prefs.getString("fbToken", "");
            postDataParams.put("userid", userID);
            postDataParams.put("token", fbToken);
            postDataParams.put("imei", updateIMEI);
            postDataParams.put("marker", updateMarker);

            try {
                URL url = new URL(GeneralFunctions.serverAddress + "/scripts/updatetrackermarker.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000);

                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(postDataParams));
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                conn.disconnect();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    error = true;
                    return 1;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (ProtocolException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
                return 1;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer status) {

            if (status == 0) {
                Log.e("Write Tracker Name", "Success");
                makeRefresh();
                setLoadRefresh();
                Snackbar.make(mainView, R.string.edit_tracker_marker_success, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            } else {
                Log.e("Write Tracker Mark", "Error");
            }
        }
    }

    /**
     * Same as the marker task, for the tracker label sent as tname.
     */
    private class writeTaskTrackerName extends AsyncTask<Void, Void, Integer> {

        boolean error = false;

        @Override
        protected void onPreExecute() {
            error = false;

            Log.e("Write tracker Name Task", "Started");
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            HashMap<String, String> postDataParams = new HashMap<>();
            String userID = prefs.getString("UserID", "");
            String fbToken = prefs.getString("fbToken", "");
            postDataParams.put("userid", userID);
            postDataParams.put("token", fbToken);
            postDataParams.put("imei", updateIMEI);
            postDataParams.put("tname", updateTrackerLabel);

            Log.e("Values", userID + "|" + updateIMEI + "|" + updateTrackerLabel);

            try {
                URL url = new URL(GeneralFunctions.serverAddress + "/scripts/updatetrackername.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000);

                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(postDataParams));
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                conn.disconnect();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    error = true;
                    return 1;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (ProtocolException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
                return 1;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer status) {

            if (status == 0) {
                Log.e("Write Tracker Name", "Success");
                makeRefresh();
                setLoadRefresh();
                Snackbar.make(mainView, getString(R.string.tracker_name_success), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            } else {
                Log.e("Write Tracker Name", "Error");
            }
        }
    }

    /**
     * Asks emailexist.php whether the address is taken; a body of exactly "1" sets emailExist. The
     * result lives in that field, and onPostExecute only logs.
     */
    private class JsonCheckEmailExistTask extends AsyncTask<String, Void, String> {

        boolean error = false;

        @Override
        protected void onPreExecute() {
            Log.e("check email exist", "started");

            emailExist = false;
            error = false;
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                String url_string = params[0];
                URL url = new URL(url_string);
                // The cast to HttpsURLConnection requires an https address; another scheme throws
                // ClassCastException, which the last catch handles by setting error.
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.setSSLSocketFactory(SSLCertificateSocketFactory.getDefault(0, null));
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();

                StringBuilder jsonSB;

                if (inputStream != null) {
                    jsonSB = inputStreamToString(inputStream);
                    String numStr = jsonSB.toString();

                    if (numStr.equals("1")) {
                        emailExist = true;
                    }
                } else {
                    error = true;
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = true;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
            }

            return null;
        }

        /**
         * Joins lines without separators, so "{\n\"a\":1\n}" becomes {"a":1}. An I/O error keeps
         * the text read so far and sets error.
         */
        private StringBuilder inputStreamToString(InputStream is) {
            String rLine = "";
            StringBuilder answer = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            try {
                while ((rLine = rd.readLine()) != null) {
                    answer.append(rLine);
                }
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }

            return answer;
        }

        @Override
        protected void onPostExecute(String result) {

            Log.e("check email exist", "finished");
        }
    }

    private class JsonReadTrackerTask extends AsyncTask<String, Void, String> {

        boolean error = false;

        @Override
        protected void onPreExecute() {
            Log.e("read tracker data", "started");

            trackerDataFound = false;
            error = false;
        }

        /**
         * The response is parsed by ListTracker on this worker thread, through jsonResult.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                String url_string = params[0];
                URL url = new URL(url_string);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.setSSLSocketFactory(SSLCertificateSocketFactory.getDefault(0, null));
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();

                if (inputStream != null) {
                    StringBuilder jsonSB;
                    jsonSB = inputStreamToString(inputStream);
                    jsonResult = jsonSB.toString();

                    ListTracker();

                } else {
                    error = true;
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = true;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
            }

            return null;
        }

        private StringBuilder inputStreamToString(InputStream is) {
            String rLine = "";
            StringBuilder answer = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            try {
                while ((rLine = rd.readLine()) != null) {
                    answer.append(rLine);
                }
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }

            return answer;
        }

        /**
         * Success with a found IMEI posts doAddTracker 1000 ms later and leaves the progress
         * dialog for the add task to hide. The other outcomes hide it and show the add error.
         */
        @Override
        protected void onPostExecute(String result) {

            Log.e("read tracker data", "finished");

            if (!error) {
                if (trackerDataFound) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            doAddTracker();
                        }
                    }, 1000);
                    trackerDataFound = false;
                } else {
                    hideProgress();
                    showInfo(getString(R.string.add_tracker_title), getString(R.string.add_tracker_error));
                }
            } else {
                hideProgress();
                showInfo(getString(R.string.add_tracker_title), getString(R.string.add_tracker_error));
            }
        }
    }

    /**
     * Reads the user record; ListUser stores it on the worker thread and marks a change.
     */
    private class JsonReadUserTask extends AsyncTask<String, Void, String> {

        boolean error = false;

        @Override
        protected void onPreExecute() {
            Log.e("read user data", "started");

            userDataChanged = false;
            error = false;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String url_string = params[0];
                URL url = new URL(url_string);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.setSSLSocketFactory(SSLCertificateSocketFactory.getDefault(0, null));
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();

                if (inputStream != null) {
                    StringBuilder jsonSB;
                    jsonSB = inputStreamToString(inputStream);
                    jsonResult = jsonSB.toString();

                    ListUser();

                } else {
                    error = true;
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = true;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
            }

            return null;
        }

        private StringBuilder inputStreamToString(InputStream is) {
            String rLine = "";
            StringBuilder answer = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            try {
                while ((rLine = rd.readLine()) != null) {
                    answer.append(rLine);
                }
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }

            return answer;
        }

        /**
         * A change in the user data refreshes the page silently; an error leaves the page as it
         * is.
         */
        @Override
        protected void onPostExecute(String result) {

            Log.e("read user data", "finished");

            if (!error) {
                if (userDataChanged) {
                    makeRefresh();
                    setLoadRefresh();
                    userDataChanged = false;
                }
            }
        }
    }

    /**
     * Sends the IMEI, sensor id, name and type to updatesensor.php. The page was already updated
     * by the dialog, so the result is only logged.
     */
    private class writeTaskSensor extends AsyncTask<Void, Void, Integer> {

        boolean error = false;

        @Override
        protected void onPreExecute() {
            error = false;

            Log.e("Write Sensor Task", "Started");
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            HashMap<String, String> postDataParams = new HashMap<>();
            String userID = prefs.getString("UserID", "");
            String fbToken = prefs.getString("fbToken", "");
            postDataParams.put("userid", userID);
            postDataParams.put("token", fbToken);
            postDataParams.put("imei", updateIMEI);
            postDataParams.put("sid", updateSensorID);
            postDataParams.put("sname", updateSensorName);
            postDataParams.put("stype", updateSensorType);

            try {
                URL url = new URL(GeneralFunctions.serverAddress + "/scripts/updatesensor.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000);

                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(postDataParams));
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                conn.disconnect();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    error = true;
                    return 1;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (ProtocolException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
                return 1;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer status) {

            if (status == 0) {
                Log.e("Write Sensor", "Success");
            } else {
                Log.e("Write Sensor", "Error");
            }
        }
    }

    /**
     * Posts param set_default with value 2 for updateIMEI to sendsetcarprotec2.php; success starts
     * the paired-device request 2000 ms later.
     */
    private class deleteTaskDevices2 extends AsyncTask<Void, Void, Integer> {

        boolean error = false;

        @Override
        protected void onPreExecute() {
            error = false;

            Log.e("Delete Devices Task", "Started");
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            HashMap<String, String> postDataParams = new HashMap<>();
            postDataParams.put("imei", updateIMEI);
            postDataParams.put("param", "set_default");
            postDataParams.put("value", "2");

            Log.e("Values", updateIMEI);
            Log.e("WriteURL", GeneralFunctions.serverAddress + "/scripts/sendsetcarprotec2.php");

            try {
                URL url = new URL(GeneralFunctions.serverAddress + "/scripts/sendsetcarprotec2.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000);

                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(postDataParams));
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                conn.disconnect();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    error = true;
                    return 1;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (ProtocolException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
                return 1;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer status) {

            if (status == 0) {
                Log.e("Delete Devices", "Success");

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        getPairedDevices(updateIMEI);
                    }
                }, 2000);
            } else {
                Log.e("Delete Devices", "Error");
            }
        }
    }

    /**
     * Posts only the IMEI to sendgetallpaircarprotec2.php. Only the status code is checked, and
     * success reads the tracker data back 3000 ms later.
     */
    private class getPairedTaskDevices extends AsyncTask<Void, Void, Integer> {

        boolean error = false;

        @Override
        protected void onPreExecute() {
            error = false;

            Log.e("Get paired Devices Task", "Started");
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            HashMap<String, String> postDataParams = new HashMap<>();
            postDataParams.put("imei", updateIMEI);

            Log.e("Values", updateIMEI);
            Log.e("WriteURL", GeneralFunctions.serverAddress + "/scripts/sendgetallpaircarprotec2.php");

            try {
                URL url = new URL(GeneralFunctions.serverAddress + "/scripts/sendgetallpaircarprotec2.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000);

                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(postDataParams));
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                conn.disconnect();

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    error = true;
                    return 1;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (ProtocolException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
                return 1;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer status) {

            if (status == 0) {
                Log.e("Get paired Devices", "Success");

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        readDeleteDevicesSuccess(updateIMEI);
                    }
                }, 3000);
            } else {
                Log.e("Get paired Devices", "Error");
            }
        }
    }

    /**
     * Reads the tracker data for updateIMEI and lets ListTrackerPairedDevices set
     * DeleteDevicesSuccess.
     */
    private class readDeleteDevicesTaskSuccess extends AsyncTask<String, Void, String> {

        boolean error;

        @Override
        protected void onPreExecute() {
            Log.e("Read del dev success", "started");
            DeleteDevicesSuccess = false;
            error = false;
        }


        @Override
        protected String doInBackground(String... strings) {

            String urlRead = strings[0];
            try {
                URL url = new URL(urlRead);
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                con.setConnectTimeout(5000);
                con.setRequestMethod("GET");
                con.setDoInput(true);
                con.connect();
                InputStream inputStream = con.getInputStream();
                if (inputStream != null) {
                    StringBuilder result = inputStreamToString(inputStream);
                    jsonResult = result.toString();
                    ListTrackerPairedDevices();
                }
                else
                {
                    error = true;
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = true;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
            }
            return null;
        }

        private StringBuilder inputStreamToString(InputStream is) {

            String rLine;
            StringBuilder answer = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            try {
                while ((rLine = rd.readLine()) != null) {
                    answer.append(rLine);
                }
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
            return answer;
        }

        /**
         * Success hides the progress, refreshes and shows the toast 1000 ms later. Without
         * success, the page is refreshed at once and the 12 s fallback closes the progress. An
         * error does neither, leaving the fallback to refresh.
         */
        @Override
        protected void onPostExecute(String result) {
            Log.e("Read del devs success", "finished");
            if(!error) {
                if(DeleteDevicesSuccess) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopProgressDeleteDevices();
                            makeRefresh();
                            setLoadRefresh();
                            String text = getString(R.string.delete_devices_success);
                            showToast(text, "info");
                        }
                    }, 1000);
                    DeleteDevicesSuccess = false;
                }
                else {
                    makeRefresh();
                    setLoadRefresh();
                }
            }
        }
    }

    private class readTaskOTAVersion extends AsyncTask<String, Void, String> {

        boolean error;

        @Override
        protected void onPreExecute() {
            Log.e("Read ota version", "started");
            isNewVersion = false;
            error = false;
        }


        @Override
        protected String doInBackground(String... strings) {

            String urlRead = strings[0];
            try {
                URL url = new URL(urlRead);
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                con.setConnectTimeout(5000);
                con.setRequestMethod("GET");
                con.setDoInput(true);
                con.connect();
                InputStream inputStream = con.getInputStream();
                if (inputStream != null) {
                    StringBuilder result = inputStreamToString(inputStream);
                    jsonResult = result.toString();
                    ListOTAVersion();
                }
                else
                {
                    error = true;
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = true;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
            }
            return null;
        }

        private StringBuilder inputStreamToString(InputStream is) {

            String rLine;
            StringBuilder answer = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            try {
                while ((rLine = rd.readLine()) != null) {
                    answer.append(rLine);
                }
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
            return answer;
        }

        /**
         * The search progress hides 1000 ms after the answer and the result dialog opens at 1500
         * ms, so the dialog follows the progress by 500 ms.
         */
        @Override
        protected void onPostExecute(String result) {
            Log.e("Read ota version", "finished");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopProgressOTASearch();
                }
            }, 1000);
            if(!error) {
                if(isNewVersion) {
                    isNewVersion = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showAskOTAUpdate();
                        }
                    }, 1500);
                }
                else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showInfo(getString(R.string.ota_update_title), getString(R.string.no_update_text));
                        }
                    }, 1500);
                }
            }
            else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showInfo(getString(R.string.ota_update_title), getString(R.string.ota_version_error));
                    }
                }, 1500);
            }
        }
    }

    /**
     * Posts the IMEI to startotacarprotec.php on the base server address. Success resets
     * OTAUpdateTries and schedules the message request 45000 ms later.
     */
    private class installTaskOTA extends AsyncTask<Void, Void, Integer> {

        boolean error;

        @Override
        protected void onPreExecute() {
            error = false;
            Log.e("Install OTA Task", "Started");
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            String apiURL = GeneralFunctions.serverBaseAddress + "/ota/firmware/carprotec/startotacarprotec.php";

            HashMap<String, String> values = new HashMap<>();
            values.put("imei", updateIMEI);

            Log.e("Values", updateIMEI);
            URL url = null;
            try {
                url = new URL(apiURL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setConnectTimeout(8000);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(values));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = httpURLConnection.getResponseCode();

                httpURLConnection.disconnect();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return 0;
                } else {
                    error = true;
                    return 1;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (ProtocolException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
                return 1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 0) {
                Log.e("Install OTA", "Success");
                OTAUpdateTries = 0;
                if(sendGetDelayHandler != null) {
                    sendGetDelayHandler.removeCallbacks(sendGetDelayRunnable);
                    sendGetDelayHandler = null;
                }
                sendGetDelayHandler = new Handler();
                sendGetDelayRunnable = new Runnable() {
                    @Override
                    public void run() {
                        sendGetMessageCarprotec();
                    }
                };
                sendGetDelayHandler.postDelayed(sendGetDelayRunnable, 45000);
            } else {
                Log.e("Install OTA", "Error");
            }
        }
    }

    /**
     * Posts the IMEI to sendgetcarprotec2.php; success schedules the version read-back 10000 ms
     * later.
     */
    private class sendTaskGetMessageCarprotec extends AsyncTask<Void, Void, Integer> {

        boolean error;

        @Override
        protected void onPreExecute() {
            error = false;
            Log.e("Get Message Task", "Started");
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            String apiURL = GeneralFunctions.serverAddress + "/scripts/sendgetcarprotec2.php";

            HashMap<String, String> values = new HashMap<>();
            values.put("imei", updateIMEI);

            Log.e("Values", updateIMEI);
            Log.e("WriteURL", apiURL);
            URL url = null;
            try {
                url = new URL(apiURL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setConnectTimeout(8000);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(values));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = httpURLConnection.getResponseCode();

                httpURLConnection.disconnect();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return 0;
                } else {
                    error = true;
                    return 1;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (ProtocolException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
                return 1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 0) {
                Log.e("Get Message", "Success");
                readCarproDelayHandler = new Handler();
                readCarproDelayRunnable = new Runnable() {
                    @Override
                    public void run() {
                        readCarproDataVersion();
                    }
                };
                readCarproDelayHandler.postDelayed(readCarproDelayRunnable, 10000);
            } else {
                Log.e("Get Message", "Error");
            }
        }
    }

    private class readDataTaskCarprotec extends AsyncTask<String, Void, String> {

        boolean error;

        @Override
        protected void onPreExecute() {
            Log.e("Read Carprot Data", "started");
            error = false;
        }


        @Override
        protected String doInBackground(String... strings) {

            String urlRead = strings[0];
            try {
                URL url = new URL(urlRead);
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                con.setConnectTimeout(5000);
                con.setRequestMethod("GET");
                con.setDoInput(true);
                con.connect();
                InputStream inputStream = con.getInputStream();
                if (inputStream != null) {
                    StringBuilder result = inputStreamToString(inputStream);
                    jsonResult = result.toString();
                    ListTrackerVersion();
                }
                else
                {
                    error = true;
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = true;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
            }
            return null;
        }

        private StringBuilder inputStreamToString(InputStream is) {

            String rLine;
            StringBuilder answer = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            try {
                while ((rLine = rd.readLine()) != null) {
                    answer.append(rLine);
                }
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
            return answer;
        }

        /**
         * Example: the first read-back without the new version finds OTAUpdateTries at 0, so it
         * becomes 1 and a new message request follows at once; a second miss reports failure. A
         * success waits 1000 ms before closing the progress and showing the success dialog.
         */
        @Override
        protected void onPostExecute(String result) {
            Log.e("Read del devs success", "finished");
            if(!error) {
                if(OTAUpdateSuccess) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopProgressOTAInstall();
                            makeRefresh();
                            setLoadRefresh();
                            showInfo(getString(R.string.ota_update_title), getString(R.string.ota_update_success));
                        }
                    }, 1000);
                    OTAUpdateSuccess = false;
                }
                else {
                    if (OTAUpdateTries < 1) {
                        OTAUpdateTries = OTAUpdateTries + 1;
                        sendGetMessageCarprotec();
                    }
                    else {
                        stopProgressOTAInstall();
                        showInfo(getString(R.string.ota_update_title), getString(R.string.ota_update_failed));
                    }
                }
            }
            else {
                stopProgressOTAInstall();
                showInfo(getString(R.string.ota_update_title), getString(R.string.ota_update_failed));
            }
        }
    }

    /**
     * Posts param siren_enable with value "1" for updateIMEI; success reads the tracker data back
     * 6000 ms later.
     */
    private class enableTaskSiren extends AsyncTask<Void, Void, Integer> {

        boolean error;

        @Override
        protected void onPreExecute() {
            error = false;
            Log.e("Enable Siren Task", "Started");
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            String apiURL = GeneralFunctions.serverAddress + "/scripts/sendsetcarprotec2.php";

            HashMap<String, String> values = new HashMap<>();
            values.put("imei", updateIMEI);
            values.put("param", "siren_enable");
            values.put("value", "1");

            Log.e("Values", updateIMEI);
            Log.e("WriteURL", apiURL);
            URL url = null;
            try {
                url = new URL(apiURL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setConnectTimeout(8000);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(values));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = httpURLConnection.getResponseCode();

                httpURLConnection.disconnect();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return 0;
                } else {
                    error = true;
                    return 1;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (ProtocolException e) {
                e.printStackTrace();
                error = true;
                return 1;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
                return 1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 0) {
                Log.e("Enable Siren", "Success");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        readEnableSirenSuccess(updateIMEI);
                    }
                }, 6000);
            } else {
                Log.e("Enable Siren", "Error");
            }
        }
    }

    private class readEnableSirenTaskSuccess extends AsyncTask<String, Void, String> {

        boolean error;

        @Override
        protected void onPreExecute() {
            Log.e("Read en siren success", "started");
            EnableSirenSuccess = false;
            error = false;
        }


        @Override
        protected String doInBackground(String... strings) {

            String urlRead = strings[0];
            try {
                URL url = new URL(urlRead);
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                con.setConnectTimeout(5000);
                con.setRequestMethod("GET");
                con.setDoInput(true);
                con.connect();
                InputStream inputStream = con.getInputStream();
                if (inputStream != null) {
                    StringBuilder result = inputStreamToString(inputStream);
                    jsonResult = result.toString();
                    ListSirenEnabled();
                }
                else
                {
                    error = true;
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = true;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
            }
            return null;
        }

        private StringBuilder inputStreamToString(InputStream is) {

            String rLine;
            StringBuilder answer = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            try {
                while ((rLine = rd.readLine()) != null) {
                    answer.append(rLine);
                }
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
            return answer;
        }

        /**
         * Closes the saving progress as soon as the read-back ends. A confirmed siren shows its
         * toast 1000 ms later; otherwise the page is refreshed and the failure toast appears.
         */
        @Override
        protected void onPostExecute(String result) {
            Log.e("Read en siren success", "finished");
            stopProgressSaveSetting();
            if(!error) {
                if(EnableSirenSuccess) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String text = getString(R.string.enable_siren_success);
                            showToast(text, "info");
                        }
                    }, 1000);
                    EnableSirenSuccess = false;
                }
                else {
                    makeRefresh();
                    setLoadRefresh();
                    String text = getString(R.string.enable_siren_failure);
                    showToast(text, "info");
                }
            }
            else
            {
                makeRefresh();
                setLoadRefresh();
                String text = getString(R.string.enable_siren_failure);
                showToast(text, "info");
            }
        }
    }
}
