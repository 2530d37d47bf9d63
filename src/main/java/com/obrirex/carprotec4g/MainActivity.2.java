package com.obrirex.carprotec4g;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

/**
 * Hosts the web app in a WebView and drives native UI from flags written into "Carprotec4G_Prefs".
 * Each flag key triggers one action and is reset to false when it is handled.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly. A listener
     * that nothing else references can be collected and then stops receiving changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    private CoordinatorLayout mainContainer;
    private LinearLayoutCompat mainView;
    private WebView webView;
    private RelativeLayout MyToastView;
    private TextView MyToastText;
    private RelativeLayout offlineView;
    private ImageButton logoutButton;

    private SharedPreferences prefs;
    private Vibrator vib;
    private NotificationManager manager;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter mBtAdapter;

    /**
     * Each handler and runnable pair holds one delayed confirmation. They are fields so the next
     * change of the same kind can cancel the run that is still waiting.
     */
    public Handler snackHandler;
    public Handler snackHandler2;
    public Runnable snackRunnable;
    public Runnable snackRunnable2;

    private int appSDK;
    private String AppMode = "easytracking";
    private String appLang = "";
    private MyWebViewClient myWebClient;

    /**
     * The preferences are read before the start URL is built, because the URL uses AppMode and the
     * stored user fields. The web client and cache mode are set before the first loadUrl so they
     * apply to that load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        appSDK = Build.VERSION.SDK_INT;

        mainContainer = (CoordinatorLayout) findViewById(R.id.mainContainer);
        mainView = (LinearLayoutCompat) findViewById(R.id.mainView);
        logoutButton = (ImageButton) findViewById(R.id.logoutButton);
        webView = (WebView) findViewById(R.id.webview);
        MyToastView = (RelativeLayout) findViewById(R.id.MyToast);
        MyToastText = (TextView) findViewById(R.id.MyToastText);
        offlineView = (RelativeLayout) findViewById(R.id.offlineView);

        bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBtAdapter = bluetoothManager.getAdapter();

        manager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setAllowContentAccess(true);
        webViewSettings.setGeolocationEnabled(true);
        webViewSettings.setLoadWithOverviewMode(true);
        webViewSettings.setUseWideViewPort(true);
        webViewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // JavaScript is enabled above, so pages loaded here can call WebAppInterface as
        // window.Android.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        prefs = getSharedPreferences("Carprotec4G_Prefs", MODE_PRIVATE);
        // Replaces the field's default with the stored mode. URLs later in this class are built
        // from the field, which is kept in step with the preference whenever the mode changes.
        AppMode = prefs.getString("AppMode", "easytracking");

        setBarMode();
        setBarMode();
        String user = prefs.getString("Username", "");
        String currTracker = prefs.getString("CurrTracker", "");
        String appMode = prefs.getString("AppMode", "easytracking");

        Log.e("User", user);
        // Only "freealarm" gets the freealarm colour. Any other stored mode falls back to the
        // easytracking colour.
        if (appMode.equals("freealarm")) {
            mainContainer.setBackgroundResource(R.color.color_freealarm);
            String infoFreeAlarm = getString(R.string.mode_freealarm_title);
        } else {
            mainContainer.setBackgroundResource(R.color.color_easytracking);
            String infoEasyTracking = getString(R.string.mode_easytracking_title);
        }

        // On first start, build a one-time app ID from random characters and parts of the current time
        boolean firstDeviceCheck = prefs.getBoolean("FirstStartUpIDCreate", false);
        if (!firstDeviceCheck) {
            // Worked example: for a millis string "1234567890123", befor is characters 3 to 5,
            // "456", and after is the three characters before the last one, "012". appID is then
            // randomNoPhrase(1) + "012" + "456" + randomNoPhrase(1). The string needs at least six
            // characters for both substrings.
            String currTime = "" + System.currentTimeMillis();
            String befor = currTime.substring(3, 6);
            String after = currTime.substring(currTime.length() - 4, currTime.length() - 1);
            String appID = randomNoPhrase(1) + after + befor + randomNoPhrase(1);
            // The ID is committed before the flag. If the process stops between the two commits,
            // the next start makes a new ID rather than finding the flag set with no ID stored.
            // Once the flag is true this block never runs again, so the ID stays fixed.
            prefs.edit().putString("appID", appID).commit();
            prefs.edit().putBoolean("FirstStartUpIDCreate", true).commit();
        }

        String appID = prefs.getString("appID", "");
        Log.e("appID", "" + appID);

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();
                showAskLogout();
            }
        });
        // The click handler is attached even though the button starts hidden. It takes effect once
        // the button is made visible.
        logoutButton.setVisibility(View.GONE);

        myWebClient = new MyWebViewClient();
        webView.setWebViewClient(myWebClient);

        // Offline, the WebView uses cached resources even when they have expired, so a page loaded
        // earlier can still appear. Online, normal cache rules apply. The choice is made when the
        // activity is created.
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

        final String homeLink = "https://app.service.example/4gapp/v1609/home_app.php?inapp=true";

        String soundPlay = "true";
        boolean PlaySound = prefs.getBoolean("PlaySound", true);
        if (!PlaySound) {
            soundPlay = "false";
        }
        String username = prefs.getString("Username", "");
        String userid = prefs.getString("UserID", "");
        String email = prefs.getString("Email", "");
        String name = prefs.getString("Name", "");
        String prename = prefs.getString("Prename", "");


        // soundPlay is "true" unless PlaySound is stored as false, so a missing key counts as on.
        // Missing user fields are appended as empty values.
        String loadUrl = homeLink + "&appmode=" + AppMode + "&appos=android&appsdk="+appSDK+"&lang=" + appLang + "&username="+username+"&userid="+userid+"&email="+email
                +"&name="+name+"&prename="+prename+"&sound="+soundPlay;

        // Every load in this class calls saveLastURL right before loadUrl, so the stored URL
        // matches the page last requested.
        saveLastURL(loadUrl);
        webView.loadUrl(loadUrl);
        setLoadRefresh();

        // Flags set in the preferences (e.g. by the web interface) trigger UI actions and are reset afterwards
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            // Every branch below writes its flag back to false before it acts. The reset is needed
            // because a value written unchanged is not reported: a flag left at true would not
            // fire this listener again the next time it is set to true. The reset fires the
            // listener once more for the same key, but getBoolean then returns false and the
            // branch does nothing.
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("trackerChange")) {
                    boolean trackerChanged = sharedPreferences.getBoolean(key, false);
                    if (trackerChanged) {
                        prefs.edit().putBoolean(key, false).commit();
                        String currTrackerId = prefs.getString("CurrTracker", "");

                    }
                }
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
                if (key.equals("OpenCameraEdit")) {
                    boolean openCameraEdit = sharedPreferences.getBoolean(key, false);
                    if (openCameraEdit) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String CurrCameraId = prefs.getString("CurrCamera", "");
                        String CurrCameraName = prefs.getString("CurrCameraName", "");
                        // When no camera is stored, the first entry of
                        // GeneralFunctions.cameraArray and its label are taken. Both are saved so
                        // later reads see the same choice. Both lists must hold at least one entry
                        // when this branch runs.
                        if(CurrCameraId.equals("")) {
                            CurrCameraId = GeneralFunctions.cameraArray.get(0);
                            CurrCameraName = GeneralFunctions.cameraLabelArray.get(0);
                            prefs.edit().putString("CurrCamera", CurrCameraId).commit();
                            prefs.edit().putString("CurrCameraName", CurrCameraName).commit();
                        }
                        showEditCameraNameDialog(CurrCameraId, CurrCameraName);
                    }
                }

                if (key.equals("OpenProfileOptions")) {
                    boolean openProfileOptions = sharedPreferences.getBoolean(key, false);
                    if (openProfileOptions) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                    showUserDialog();
                    }
                }

                if (key.equals("AskLogout")) {
                    boolean askLogout = sharedPreferences.getBoolean(key, false);
                    if (askLogout) {
                        prefs.edit().putBoolean(key, false).commit();
                        showAskLogout();
                    }
                }
                if (key.equals("AskDeleteDevices")) {
                    boolean askDeleteDevices = sharedPreferences.getBoolean(key, false);
                    if (askDeleteDevices) {
                        prefs.edit().putBoolean(key, false).commit();

                        String DeleteDevicesTracker = prefs.getString("DeleteDevicesTracker", "");
                        showAskDeleteDevices(DeleteDevicesTracker);
                    }
                }
                if (key.equals("AskEnableSiren")) {
                    boolean askEnableSiren = sharedPreferences.getBoolean(key, false);
                    if (askEnableSiren) {
                        prefs.edit().putBoolean(key, false).commit();

                        String EnableSirenTracker = prefs.getString("EnableSirenTracker", "");
                        boolean EnableSirenValue = prefs.getBoolean("EnableSirenValue", true);

                        showAskEnableSiren(EnableSirenTracker, EnableSirenValue);
                    }
                }
                if (key.equals("DoLogout")) {
                    boolean doLogout = sharedPreferences.getBoolean(key, false);
                    if (doLogout) {
                        prefs.edit().putBoolean(key, false).commit();
                        doLogout(false);
                    }
                }
                if (key.equals("CheckRefresh")) {
                    boolean check = sharedPreferences.getBoolean(key, false);
                    if (check) {
                        prefs.edit().putBoolean(key, false).commit();
                        // Refreshes only when checkLastLoadRefresh returns true for this interval.
                        // ForceRefresh below skips this check.
                        boolean lastRefreshOk = checkLastLoadRefresh((long) 180000); // 3 Minuten Abstand Ladeversuch
                        if (lastRefreshOk) {
                            makeRefresh();
                            setLoadRefresh();
                        }
                    }
                }
                // Same steps as CheckRefresh but with no interval check. setLoadRefresh follows
                // makeRefresh here as it follows every load in this class.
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

                if (key.equals("DoRefresh")) {
                    boolean doRefresh = sharedPreferences.getBoolean(key, false);
                    if (doRefresh) {
                        prefs.edit().putBoolean(key, false).commit();
                        readUserdata();
                    }
                }

                if (key.equals("AskAppMode")) {
                    boolean switchMode = sharedPreferences.getBoolean(key, false);
                    if (switchMode) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String appMode = prefs.getString("AppMode", "easytracking");
                        String newMode = "freealarm";
                        // Toggles the mode. Any stored mode other than "freealarm", including a
                        // missing one, switches to freealarm.
                        if (appMode.equals("freealarm")) {
                            newMode = "easytracking";
                        }
                        startProgressAppmodeSwitch(newMode);
                        switchAppMode(1000, newMode);
                    }
                }

                if (key.equals("OpenSMSCommand")) {
                    boolean open = sharedPreferences.getBoolean(key, false);
                    if (open) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        openSMSCommand();
                    }
                }

                if (key.equals("ShowProgressArming")) {
                    boolean show = sharedPreferences.getBoolean(key, false);
                    if (show) {
                        prefs.edit().putBoolean(key, false).commit();
                        String ArmingState = prefs.getString("ArmingProgressNewState", "");
                        startProgressArming(ArmingState);
                    }
                }
                if (key.equals("HideProgressArming")) {
                    boolean hide = sharedPreferences.getBoolean(key, false);
                    if (hide) {
                        prefs.edit().putBoolean(key, false).commit();
                        stopProgressArming();
                    }
                }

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

                if (key.equals("SearchOTAUpdate")) {
                    boolean update = sharedPreferences.getBoolean(key, false);
                    if (update) {
                        prefs.edit().putBoolean(key, false).commit();
                        String trackerImei = prefs.getString("SearchOTATracker", "");
                        String version = prefs.getString("SearchOTAVersion", "");
                        searchOTAUpdate(trackerImei, version);
                    }
                }

                if (key.equals("ShowSnackbarInfo")) {
                    boolean messageSnackbar = sharedPreferences.getBoolean(key, false);
                    if (messageSnackbar) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String snacktext = prefs.getString("SnackbarInfoText", "");
                        Snackbar.make(mainView, snacktext, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    }
                }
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
                        // Only "satellite" selects the second text. Any other value, including a
                        // missing one, gives the roadmap text. The snackbar is posted 100 ms later
                        // instead of being shown at once.
                        String newType = prefs.getString("MapChangeNewType", "");
                        String snacktext = getString(R.string.maptype_roadmap_selected);
                        if (newType.equals("satellite")) {
                            snacktext = getString(R.string.maptype_terrain_selected);
                        }
                        final String snackText = snacktext;
                        // Same thread rule as the delayed confirmations: this Handler posts to the
                        // main looper.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(mainView, snackText, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                            }
                        }, 100);

                    }
                }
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
                if (key.equals("showAddTracker")) {
                    boolean showAddTracker = sharedPreferences.getBoolean(key, false);
                    if (showAddTracker) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        showAddTrackerDialog();
                    }
                }
                if (key.equals("NoLocationsFound")) {
                    boolean messageSnackbar = sharedPreferences.getBoolean(key, false);
                    if (messageSnackbar) {
                        prefs.edit().putBoolean(key, false).commit();
                        String text = getString(R.string.no_locations_found);
                        Snackbar.make(mainView, text, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                }
                if (key.equals("LocationsFoundInfo")) {
                    boolean messageSnackbar = sharedPreferences.getBoolean(key, false);
                    if (messageSnackbar) {
                        prefs.edit().putBoolean(key, false).commit();
                        // With LocationsCount 3 the text reads "3 " followed by
                        // locations_found_text. A missing count shows 0.
                        int count = prefs.getInt("LocationsCount", 0);
                        String texta = getString(R.string.locations_found_text);
                        String text = count + " " + texta;
                        Snackbar.make(mainView, text, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                }
                if (key.equals("ChangeAppMode")) {
                    boolean change = sharedPreferences.getBoolean(key, false);
                    if (change) {
                        prefs.edit().putBoolean(key, false).commit();
                        boolean paused = prefs.getBoolean("AppPaused", false);
                        // While AppPaused is true the request is dropped, not queued. Its flag has
                        // already been reset, so the request will not run later on resume.
                        if (!paused) {
                            String newAppMode = prefs.getString("ChangeAppModeMode", "easytracking");
                            String newTracker = prefs.getString("ChangeAppModeTracker", "");
                            String currentMode = prefs.getString("AppMode", "easytracking");
                            String currentTracker = prefs.getString("CurrTracker", "");
                            boolean doChange = true;
                            // Nothing reloads when both the requested mode and the requested
                            // tracker equal the current ones.
                            if (newAppMode.equals(currentMode) && newTracker.equals(currentTracker)) {
                                doChange = false;
                            }
                            if (doChange) {
                                // Only the value that changed is stored. The AppMode field and the
                                // "AppMode" preference are updated together because later URLs are
                                // built from the field.
                                if (!newAppMode.equals(currentMode)) {
                                    AppMode = newAppMode;
                                    prefs.edit().putString("AppMode", newAppMode).commit();
                                }
                                if (!newTracker.equals(currentTracker)) {
                                    prefs.edit().putString("CurrTracker", newTracker).commit();
                                }
                                // This URL carries only mode, OS, SDK level and language. The
                                // start URL also adds the user fields and the sound flag.
                                String loadUrl = homeLink + "&appmode=" + AppMode + "&appos=android&appsdk="+appSDK+"&lang=" + appLang;
                                // After use, ChangeAppModeTracker is cleared, so a later request
                                // that sets only the mode starts from an empty tracker and adds no
                                // trackerchange parameters.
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
                if (key.equals("ChangeAppModeAlarm")) {
                    boolean change = sharedPreferences.getBoolean(key, false);
                    if (change) {
                        prefs.edit().putBoolean(key, false).commit();
                        boolean paused = prefs.getBoolean("AppPaused", false);
                        if (!paused) {
                            // Unlike ChangeAppMode, this branch does not compare with the current
                            // mode, so the page reloads even when the mode stays the same. A
                            // missing ChangeAppModeAlarmMode counts as freealarm.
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
                        // For this one fixed tracker value no selection dialog opens, but the flag
                        // is still reset and the device still vibrates.
                        if(!currTracker.equals("999999999999999")) {
                            showTrackerSelectDialog();
                        }
                    }
                }
                if (key.equals("ShowCameraSelect")) {
                    boolean show = sharedPreferences.getBoolean(key, false);
                    if (show) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        showCameraSelectDialog();
                    }
                }
                if (key.equals("UpdateData")) {
                    boolean update = sharedPreferences.getBoolean(key, false);
                    if (update) {
                        prefs.edit().putBoolean(key, false).commit();
                        updateDataDB();
                    }
                }

                if (key.equals("showNotificationValueInput")) {
                    boolean input = sharedPreferences.getBoolean(key, false);
                    if (input) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String id = prefs.getString("notificationValueInputType", "");
                        // A missing number counts as 1, so only an explicitly stored 2 selects the
                        // second SMS entry.
                        int no = prefs.getInt("notificationValueInputTypeno", 1);
                        String value = prefs.getString("notificationValueInputValue", "");
                        // The second SMS number can be edited only once SMS2InfoConfirmed is true.
                        // Until then the info dialog is shown instead of the editor. Every other
                        // type and number goes straight to the editor.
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
                if (key.equals("NotificationSMSValueChanged")) {
                    boolean changeDone = sharedPreferences.getBoolean(key, false);
                    if (changeDone) {
                        prefs.edit().putBoolean(key, false).commit();
                        // Any snackbar and update still pending from an earlier change is
                        // cancelled first. A burst of changes less than 2000 ms apart therefore
                        // ends in one snackbar and one updateDataDB call, 2000 ms after the last
                        // change.
                        if(snackHandler != null) {
                            snackHandler.removeCallbacks(snackRunnable);
                            snackHandler = null;
                        }

                        final String info = getString(R.string.entry_sms_stored);
                        // Preference listeners are called on the main thread, so this Handler
                        // posts to the main looper and the snackbar is shown from the UI thread.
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

                if (key.equals("NotificationMailValueChanged")) {
                    boolean changeDone = sharedPreferences.getBoolean(key, false);
                    if (changeDone) {
                        prefs.edit().putBoolean(key, false).commit();
                        // Same debounce for mail, using its own handler and runnable, so SMS and
                        // mail changes never cancel each other.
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



                if (key.equals("ShowNotificationSMSChangeInfo")) {
                    boolean change = sharedPreferences.getBoolean(key, false);
                    if (change) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate2(webView.getRootView());
                        String text = "";
                        // Defaults for missing keys differ by channel. SMS and push read as
                        // enabled, mail and GPS as disabled, and the snackbar text follows those
                        // defaults when nothing is stored.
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
                        // Push, sound, changeMail and changeSMS changes call updateTokenDB. The
                        // SMS, mail and GPS notification changes call updateDataDB instead.
                        updateTokenDB();
                    }
                }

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
                if (key.equals("ShowNoteDialog")) {
                    boolean change = sharedPreferences.getBoolean(key, false);
                    if (change) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String iconIMEI = prefs.getString("ShowNoteIMEI", "");
                        String iconID = prefs.getString("ShowNoteID", "0");
                        String iconValue = prefs.getString("ShowNoteValue", "");
                        boolean history = prefs.getBoolean("ShowNoteHistory", false);
                        // A missing note ID reads as "0" and a missing marker position as 0.
                        // Missing IMEI and value read as empty.
                        int markerPosition = prefs.getInt("ShowNoteMarkerPos", 0);
                        showEditNoteDialog(iconIMEI, iconID, iconValue, history, markerPosition);
                    }
                }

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
                if (key.equals("ShowSMS2Info")) {
                    boolean info = sharedPreferences.getBoolean(key, false);
                    if (info) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        // Same rule as above: the info dialog appears only while SMS2InfoConfirmed
                        // is false. Otherwise the flag is reset and only the vibration happens.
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
                if (key.equals("ShowMyToast")) {
                    boolean show = sharedPreferences.getBoolean(key, false);
                    if (show) {
                        prefs.edit().putBoolean(key, false).commit();
                        String toastText = sharedPreferences.getString("MyToastText", "");
                        String toastType = sharedPreferences.getString("MyToastType", "");
                        showToast(toastText, toastType);
                    }
                }

                if (key.equals("makeVibe")) {
                    boolean info = sharedPreferences.getBoolean(key, false);
                    if (info) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                    }
                }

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
                            // StopSounds is written false and then true, so the change to true is
                            // reported even when the stored value was already true.
                            prefs.edit().putBoolean("StopSounds", false).commit();
                            prefs.edit().putBoolean("StopSounds", true).commit();
                        }
                        Snackbar.make(mainView, snackName, Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                        updateTokenDB();
                    }
                }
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
                if (key.equals("DoChangeTracker")) {
                    boolean info = sharedPreferences.getBoolean(key, false);
                    if (info) {
                        prefs.edit().putBoolean(key, false).commit();
                        vibrate();
                        String newTracker = prefs.getString("DoChangeTrackerTracker", "");
                        // An empty DoChangeTrackerTracker reloads nothing, though the flag is
                        // still reset and the device vibrates. This URL keeps the current mode and
                        // only adds the tracker switch.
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

        // Written on every create, not only the first one.
        prefs.edit().putBoolean("WelcomeNotificationShown", true).commit();
    }


}
