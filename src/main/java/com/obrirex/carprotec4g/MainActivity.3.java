package com.obrirex.carprotec4g;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MainActivity extends AppCompatActivity {

    /**
     * Stays empty until onStart reads the device language.
     */
    private String appLang = ""; //aktuell verwendete Sprache
    /**
     * Compared with the stored AppMode in onStart to detect a mode change.
     */
    private String AppMode = "easytracking"; //Aktuell eingestellter Appmodus easytracking oder freealarm
    private AlertDialog UserEmailAlert;
    private int appSDK;
    private CoordinatorLayout mainContainer;
    private LinearLayoutCompat mainView;
    private RelativeLayout MyToastView;
    private RelativeLayout offlineView;
    private WebView webView;

    private Handler MyToastDelayHandler;
    private Runnable MyToastDelayRunnable;
    private Handler MyToastHandler;
    private Runnable MyToastRunnable;
    private Handler logoutHandler;
    private Runnable logoutRunnable;
    private Handler sendGetDelayHandler;
    private Runnable sendGetDelayRunnable;
    /**
     * All progress kinds share one handler and runnable field, so each start replaces the
     * reference held by the previous one.
     */
    public Handler progressCancelHandler;
    public Runnable progressCancelRunnable;

    public Handler alertHandler, snackHandler, snackHandler2, snackHandler3, snackHandler4;
    public Runnable alertRunnable;
    public Runnable snackRunnable, snackRunnable2, snackRunnable3, snackRunnable4;
    private Menu mainMenu;
    private SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
        }
        // When offline, the cache is preferred so the reload can still show earlier content.
        if (checkOnline()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // Any configuration change reloads the home page with the current mode, SDK and language,
        // and records it as the last URL.
        String url = "https://4g.vendor.example/4gapp/v1609/home_app.php?inapp=true&appmode="+AppMode+"&appos=android&appsdk="+appSDK+"&lang="+appLang;
        saveLastURL(url);
        webView.loadUrl(url);
        setLoadRefresh();
        setMenuItems();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkNewIntent(intent.getExtras());
        // setIntent makes later getIntent() calls, as in onStart, read this intent instead of the
        // original one.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        Log.e("OnPause", "true");
        // commit() writes synchronously, so AppPaused is stored before onPause returns.
        prefs.edit().putBoolean("AppPaused", true).commit();
        super.onPause();

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("OnStart", "true");
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        // AppPaused is cleared on every start as the counterpart to onPause.
        prefs.edit().putBoolean("AppPaused", false).commit();
        MyToastView.setVisibility(View.GONE);

        // From API 24 the first locale of the list is used, and older versions read the single
        // locale field. appLang holds only the language code, e.g. "de".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            appLang = getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else{
            appLang = getResources().getConfiguration().locale.getLanguage();
        }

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

        // The previous in-memory mode is captured before it is reloaded from prefs, so a mode
        // saved while the activity was stopped forces a full home-page load instead of a plain
        // refresh.
        String lastAppMode = AppMode;
        AppMode = prefs.getString("AppMode", "easytracking");

        Bundle extras = getIntent().getExtras();
        String pushAppMode = AppMode;
        long currentTime = System.currentTimeMillis();

        boolean loginFromLoginPage = false;
        if (extras != null) {
            Log.e("Extras", "NotNull");
            if (extras.containsKey("Login")) {
                loginFromLoginPage = extras.getBoolean("Login");
                // Extras are removed from the intent once read, so a later onStart on the same
                // intent does not show the login snackbar again.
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
        // The mode-change reload and the timed refresh only run when checkNewIntent returns false
        // for these extras.
        if (!checkNewIntent(extras)) {
            if (!lastAppMode.equals(AppMode)) {
                String url = "https://4g.vendor.example/4gapp/v1609/home_app.php?inapp=true&appmode="+AppMode+"&appos=android&appsdk="+appSDK+"&lang="+appLang;
                saveLastURL(url);
                webView.loadUrl(url);
                setLoadRefresh();
                setBarMode();
                setMenuItems();
            } else {
                // 180000 ms is three minutes. Without a mode change, the page is only refreshed
                // when checkLastLoadRefresh(180000) reports true, so quick returns from the
                // background keep the current page.
                if (checkLastLoadRefresh(180000)) {
                    makeRefresh();
                    setLoadRefresh();
                }
            }
        }

        if (loginFromLoginPage) {
            // A duration of 0 is Snackbar.LENGTH_LONG, not a short display.
            Snackbar.make(mainView, getString(R.string.login_success_text), 0).setAction("Action", null).show();
        }

        if (!checkOnline()) {
            Snackbar.make(mainView, getString(R.string.offline_info), 0).setAction("Action", null).show();
        }

        checkDefaultPermissions();
        checkBatteryOptimized();
        startServiceIfOff();
        readUserdata();
        updateTokenDB();

        boolean isWelcomeNotificationShown = prefs.getBoolean("WelcomeNotificationShown", false);
        if (!isWelcomeNotificationShown) {
            // The flag is committed before the notification is shown, so the welcome notification
            // appears at most once per stored prefs.
            prefs.edit().putBoolean("WelcomeNotificationShown", true).commit();
            showWelcomeNotification();
        }

        //Check auf Fehlen der angemeldeten User Emal
        String userEmail = prefs.getString("Email", "");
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
            // The dialog is offered only when it is not already showing and more than 5000 ms have
            // passed since the stored LastOpenUserEmailDialog time. With no stored time the
            // default 0 makes the gap large, so it is offered.
            if(showDialog&&timeMillisLongSince>5000) {
                // A new handler is created on each qualifying start. onStop removes its pending
                // runnable so the dialog is not opened after the activity stops.
                alertHandler = new Handler();
                alertRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // This is checked again after the 1000 ms delay because the dialog may
                        // have been opened in the meantime.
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
        // All pending delayed runnables are cancelled here. Each handler is null-checked because
        // it only exists once its feature has been started. The listener registered in onStart is
        // removed here to keep the pair balanced.
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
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
        // Only digits 1 to 9 are used, so the phrase never contains 0. nextInt(9) gives an index 0
        // to 8, e.g. 4 gives '5'. A length of 0 or less returns an empty string.
        char[] chars = "123456789".toCharArray();
        String phrase = "";
        for (int i = 0; i < length; i++) {
            phrase = phrase + chars[new Random().nextInt(9)];
        }
        return phrase;
    }

    // Fehlende Standardberechtigungen anfragen
    private boolean checkDefaultPermissions() {
        // Every missing permission goes into a single request. Returns false if anything had to be
        // requested and true only when all five are already granted.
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
            // Request code 1 separates this batch from the storage request, which uses code 11.
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 1);
            return false;
        }
        return true;
    }

    // Permission Handling Datenspeicher
    private boolean checkDataReadPermission() {
        // From Android 11, all-files access is required, and the explanation dialog is shown
        // whenever it is missing. On older versions both read and write must be granted, and
        // nothing is requested here.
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
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
        }
    }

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
        // The dialog cannot be cancelled, so the user has to choose one of the two buttons.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    // Menü
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The menu is kept so setMenuItems can update it later. Until then, setMenuItems does
        // nothing because mainMenu is null.
        mainMenu = menu;
        try {
            setMenuItems();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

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
            // Each external-app item is visible only while the matching package is installed.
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
            // Logout stays hidden, while both mode entries are always offered.
            mainMenu.findItem(R.id.action_logout).setVisible(false);
            mainMenu.findItem(R.id.action_easytracking).setVisible(true);
            mainMenu.findItem(R.id.action_freealarm).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sound_on) {
            vibrate();
            prefs.edit().putBoolean("PlaySound", false).commit();
            mainMenu.findItem(R.id.action_sound_off).setVisible(true);
            mainMenu.findItem(R.id.action_sound_on).setVisible(false);
            Snackbar.make(mainView, getString(R.string.sound_off_text), Snackbar.LENGTH_SHORT).setAction("Action", null).show();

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
            // Choosing the mode that is already active does nothing. The progress shown here times
            // out after 1500 ms.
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
        return AppStatus.getInstance(this).isOnline(this);
    }

    // Fortschrittsanzeige bei Scharf- und Entschärfbefehlen
    private void startProgressArming(String mode) {
        String message;
        if (mode.equals("arm")) {
            message = getString(R.string.start_arming);
        } else {
            message = getString(R.string.start_disarming);
        }
        showProgress(message, false);
        // If no stop call arrives within 19000 ms (19 s), the progress is hidden by this timeout.
        progressCancelHandler = new Handler();
        progressCancelRunnable = new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        };
        progressCancelHandler.postDelayed(progressCancelRunnable, 19000);
    }

    /**
     * The null check allows the stop to be called when no start is pending. This applies to every
     * stop method below.
     */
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
        String message = getString(R.string.searching_locations);
        showProgress(message, false);
        progressCancelHandler = new Handler();
        progressCancelRunnable = new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        };
        // A location search is allowed 40000 ms (40 s) before the progress is hidden.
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
        showProgress(getString(R.string.device_editing), false);
        progressCancelHandler = new Handler();
        progressCancelRunnable = new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        };
        // Sensor edits time out after 6000 ms (6 s).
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
                // Unlike the other timeouts, this one also refreshes the page and its refresh
                // time, so deleted devices drop out of the view even without a stop call.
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
        // An update search times out after 10000 ms (10 s).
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
        // An update install is allowed 70000 ms (70 s), the longest timeout here.
        progressCancelHandler.postDelayed(progressCancelRunnable, 70000);
    }

    private void stopProgressOTAInstall() {
        hideProgress();
        if (progressCancelHandler != null) {
            progressCancelHandler.removeCallbacks(progressCancelRunnable);
            progressCancelHandler = null;
        }
    }
}
