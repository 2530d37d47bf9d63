package com.obrirex.carprotec4g;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Hosts the WebView home page and the dialogs for mode, logout, shutdown, update, tracker and
 * camera choice. Each mode or selection change loads a home_app.php URL, then refreshes the bar
 * colour and menu.
 */
public class MainActivity extends AppCompatActivity {

    public Handler progressHandler;
    public Runnable progressRunnable;
    private CoordinatorLayout mainContainer;
    private WebView webView;
    private LinearLayoutCompat mainView;
    private SharedPreferences prefs;

    /**
     * Holds the current mode. modeSwitchFunction keeps it equal to the stored "AppMode"
     * preference.
     */
    private String AppMode = "easytracking";
    private String appLang = "";

    private int appSDK;

    private Handler logoutHandler;
    private Runnable logoutRunnable;

    ProgressDialog progressDialog;

    private Intent mServiceIntent;

    private AlertDialog UserEmailAlert;


    /**
     * Kept as fields so the item click listeners can dismiss the dialog they belong to.
     */
    private AlertDialog trackerDialog = null;
    private AlertDialog cameraDialog = null;


    /**
     * Set by showProgress and cleared by hideProgress.
     */
    private boolean progressShown = false;

    private void doLogout(boolean isturnoff){
        // Login data is reset before updateTokenDB runs, so the token write starts after the local
        // login is cleared.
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
        // The 2500 ms delay keeps the logging-out progress on screen and gives the token task
        // started above time to run. finish() closes this activity after the login screen or the
        // shutdown has been started.
        logoutHandler.postDelayed(logoutRunnable, 2500);


    }
    private void openLogin(boolean logout){
        Intent LoginIntent = new Intent(getApplicationContext(), LoginActivity.class);
        // CLEAR_TOP closes activities above an existing LoginActivity instead of stacking a second
        // one.
        LoginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(logout)
        {
            // The Logout extra is present only for an explicit logout.
            LoginIntent.putExtra("Logout", true);
        }
        startActivity(LoginIntent);
        overridePendingTransition(R.anim.push_left_in_fast, R.anim.push_right_out_fast);

    }


    // change APP MODE

    public void showAskAppMode(){
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(MainActivity.this);
        // Any stored value other than "freealarm" counts as easytracking, so the dialog always
        // offers the opposite mode.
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
                // A delay of 0 still posts the switch, so it runs after this click callback has
                // returned.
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
        // Not cancelable: the dialog closes only through one of its buttons.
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
    private void modeSwitchFunction(final String newMode, int delay){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppMode = newMode;
                // commit() writes synchronously, so the stored mode is in place before its page
                // loads. AppMode and the stored "AppMode" stay equal.
                prefs.edit().putString("AppMode",newMode).commit();
                // Example: freealarm with appSDK 30 and appLang "de" ends in
                // "appmode=freealarm&appos=android&appsdk=30&lang=de".
                String targetURL = "https://4g.tracker-service.example/4gapp/v1609/home_app.php?inapp=true&appmode=" + newMode + "&appos=android&appsdk=" + appSDK + "&lang=" + appLang;
                saveLastURL(targetURL);
                webView.loadUrl(targetURL);

                // Once the load has started, refresh state, bar colour and menu are brought in
                // line with the new mode.
                setLoadRefresh();
                setBarMode();
                setMenuItems();

                // Defaults to the easytracking message. Only "freealarm" selects the other one.
                String target = getString(R.string.appmode_switched_easytracking);

                if(newMode.equals("freealarm")){
                    target = getString(R.string.appmode_switched_freealarm);
                }

                Snackbar.make(mainView, target, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        },delay);
    }

    public void showAskLogout(){
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(MainActivity.this);
        String dialog_title = getString(R.string.logout_text);
        String dialog_Message = "\n" + getString(R.string.logout_ask_text)+"\n";

        builder.setTitle(dialog_title);
        builder.setMessage(dialog_Message);


        builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 50 ms post lets the dialog dismiss before the logout runs outside the click
                // callback. The other confirmation dialogs follow the same pattern.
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
                        // The checkbox is read when the delayed task runs, 50 ms after the tap.
                        if (DialogCheckBox.isChecked()) {
                            prefs.edit().putBoolean("HideUserEmailInfo", true).commit();
                        }
                        changeUserdataDialog();
                    }
                },50);

                // UserEmailAlert is assigned by create() below before show(), so it is set by the
                // time a button is tapped.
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

        // The open time is stored on every show, whichever button is chosen later.
        long currentUserEmailOpenTime = System.currentTimeMillis();
        prefs.edit().putLong("LastOpenUserEmailDialog", currentUserEmailOpenTime).commit();

        UserEmailAlert.show();
    }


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


    private void turnOffApp(){
        long currentManualOffTime = System.currentTimeMillis();
        prefs.edit().putLong("manualOffTime", currentManualOffTime).commit();

        // The false-then-true pair makes the final commit a change of value whatever the flag held
        // before. killService gets the same pair, and manualOffTime is stored first.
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

    public void showProgress(String desc, boolean amin){
        // Only one progress dialog is kept. A visible earlier one is dismissed before it is
        // replaced.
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

        if(progressDialog != null){
            if(progressDialog.isShowing()){
                // dismiss() can throw when the dialog's window is no longer attached. The error is
                // only logged, so hiding still finishes.
                try{
                    progressDialog.dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        progressShown = false;

        // Removes a pending progressRunnable so it cannot fire after hiding. The handler is
        // dropped, so this happens only once.
        if(progressHandler != null){
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler = null;
        }
    }



    private void setBarMode(){
        String modeTitle = "";
        // Any mode other than "freealarm" gets the easytracking colour.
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
     * Joins entries as key=value pairs separated by '&', with both sides URL-encoded as UTF-8.
     * Example: {"id":"a b","n":"1&2"} gives "id=a+b&n=1%262", possibly in the reverse order,
     * because HashMap order is not fixed. An empty map gives an empty string, and a null key or
     * value throws.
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




    private void updateTokenDB(){
        // Prefs are loaded again here, so the method does not depend on the field having been set
        // earlier.
        prefs = getSharedPreferences("Carprotec4G_Prefs", MODE_PRIVATE);
        boolean isOnline = checkOnline();
        if(isOnline){
            // online
            String currFBToken = prefs.getString("fbToken", "");
            // The log shows only whether a token is stored, not its value.
            Log.e("CheckToken", "_" + (currFBToken.equals("") ? "" : "<set>"));
            // With no stored token, nothing is sent.
            if(!currFBToken.equals("")){
                Log.e("UpdateToken", "" + "true");
                // Any earlier token task is cancelled and replaced, so only one task started here
                // is tracked at a time.
                if(writeTokenTask != null){
                    writeTokenTask.cancel(true);
                    writeTokenTask = null;
                }
                writeTokenTask = new writeTaskToken();
                Utils.executeAsyncTask(writeTokenTask);

            }
        }
    }

    writeTaskToken writeTokenTask;



    private void updateDataDB(){
        prefs = getSharedPreferences("Carprotec4G_Prefs", MODE_PRIVATE);
        boolean isOnline = checkOnline();
        if(isOnline){
            // online
            Log.e("UpdateData", "" + "true");
            // Same replacement rule as for the token task: an earlier update task is cancelled
            // first.
            if(writeUpdateTask != null){
                writeUpdateTask.cancel(true);
                writeUpdateTask = null;
            }
            writeUpdateTask = new writeTaskUpdate();
            Utils.executeAsyncTask(writeUpdateTask);
        }

    }

    writeTaskUpdate writeUpdateTask;



    private void startScanService() {
        mServiceIntent = new Intent(getApplicationContext(), ScanService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                startService(mServiceIntent);

            } else {
                startService(mServiceIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void startServiceIfOff(){
        // The check runs twice, now and again after 2000 ms. The service is started only if it is
        // still not running after that delay.
        if (!isRunning("com.obrirex.carprotec4gplus.ScanService")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isRunning("com.obrirex.carprotec4gplus.ScanService")) {
                        startScanService();
                    }
                }
            }, 2000);
        }else{
            // If the service already runs, the intent is rebuilt anyway so that stopScanService
            // has one to stop.
            mServiceIntent = new Intent(getApplicationContext(), ScanService.class);
        }

        if(prefs.getBoolean("NewOnCreate", false)){
            // The flag is cleared before the delayed stop is posted, so one NewOnCreate leads to
            // at most one stop, 5000 ms later.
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

    private void stopScanService() {
        if (mServiceIntent != null) {
            try {
                stopService(mServiceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clearing the intent makes further calls no-ops until a new intent is built.
            mServiceIntent = null;
        }
    }

    private boolean isRunning(String serviceName) {
        ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, and a match needs the exact fully
        // qualified class name. On Android 8.0 and later this call reports only the app's own
        // services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void showTrackerSelectDialog(){
        LayoutInflater inflater = this.getLayoutInflater();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.tracker_selection_title));


        View dialogView = inflater.inflate(R.layout.tracker_layout, null);
        LinearLayout trackerContainer = (LinearLayout) dialogView.findViewById(R.id.trackerContainer);

        String thisTrackerDesc = "";
        String thisTracker = "";
        // The entry matching this id gets the highlighted background below.
        String currTrackerID = prefs.getString("CurrTracker","");



        for(int i=0; i < GeneralFunctions.trackerArray.size(); i++){

            View view = inflater.inflate(R.layout.tracker_item, null);
            LinearLayout buttonLayout = (LinearLayout) view.findViewById(R.id.line);
            ImageView imageView = (ImageView) view.findViewById(R.id.icon);
            TextView tracker = (TextView) view.findViewById(R.id.tracker);
            View vertLine = (View) view.findViewById(R.id.vertLine);

            if(i < 0){
                vertLine.setVisibility(View.GONE);
            }else{
                vertLine.setVisibility(View.VISIBLE);
            }

            thisTracker = GeneralFunctions.trackerArray.get(i);
            thisTrackerDesc = thisTracker;

            // show only the last 8 characters of the tracker id
            if(thisTrackerDesc.length() > 8){
                // Example: "123456789012" is shown as "56789012". Ids of 8 characters or fewer are
                // shown whole.
                thisTrackerDesc = thisTrackerDesc.substring(thisTrackerDesc.length()-8,thisTrackerDesc.length());
            }

            // trackerLabelArray needs an entry for every index of trackerArray. An empty label
            // adds nothing; otherwise the text becomes e.g. "56789012 | Car".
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
                    // trackerDialog is assigned before show(), so it is set when an entry is
                    // clicked.
                    trackerDialog.dismiss();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The choice reaches the page only through trackerchange and
                            // newtracker in this URL. CurrTracker is read above but not written
                            // here.
                            String targetURL = "https://4g.tracker-service.example/4gapp/v1609/home_app.php?inapp=true&appmode="+AppMode+"&appos=android"+"&appsdk="+appSDK+"&lang="+appLang + "&trackerchange=true&newtracker="+choosenTracker;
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
            View vertLine = (View) view.findViewById(R.id.vertLine);

            if(i < 0){
                vertLine.setVisibility(View.GONE);
            }else{
                vertLine.setVisibility(View.VISIBLE);
            }

            thisCamera = GeneralFunctions.cameraArray.get(i);
            thisCameraDesc = thisCamera;

            // show only the last 8 characters of the camera id
            if(thisCameraDesc.length() > 8){
                // Same rule as for trackers: only the last 8 characters are shown, e.g.
                // "56789012".
                thisCameraDesc = thisCameraDesc.substring(thisCameraDesc.length()-8,thisCameraDesc.length());
            }

            // cameraLabelArray needs an entry for every index of cameraArray.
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
                    // cameraDialog is assigned before show(), so it is set when an entry is
                    // clicked.
                    cameraDialog.dismiss();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Stored before the page loads, so the next camera dialog highlights
                            // this choice.
                            prefs.edit().putString("CurrCamera", choosenCamera).commit();

                            String targetURL = "https://4g.tracker-service.example/4gapp/v1609/home_app.php?inapp=true&appmode="+AppMode+"&appos=android"+"&appsdk="+appSDK+"&lang="+appLang+ "&camerachange=true&newcamera="+choosenCamera;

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

}
