/*
 * Runs the sign-in screen. A button click cleans and checks the typed credentials, then after two
 * delays sends an HTTPS GET to the login endpoint through JsonReadUserTask. The task's background
 * thread reads the JSON reply, and ListUser looks for the entered user in the "trackeruser" array.
 * When it finds a match, it saves the profile and notification settings to shared preferences.
 * MainActivity opens only when the matched user has at least one tracker field set. The UI thread
 * and the task share the inputs, the raw reply and two result flags, and onStop cancels a request
 * that has not yet started.
 */
package com.obrirex.carprotec4g;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also handles the startup chores: a one-time login reset, skipping straight to MainActivity when
 * the LoggedIn preference is true, asking for missing permissions and posting a one-time welcome
 * notification.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Request code sent with the single batched permission request in checkDefaultPermissions.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 223;

    /**
     * Cleaned inputs captured on the login click. The delayed runnable in doLogin reads them to
     * build the URL, and ListUser reads them on the background thread, so they must be set before
     * doLogin is scheduled.
     */
    private String inpUser="";
    private String inpPassword="";

    /**
     * Raw response body, written by doInBackground and read by ListUser on the same worker thread
     * right after.
     */
    private String jsonResult;

    private NotificationManager manager; //getApplicationContext()

    private SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    private JsonReadUserTask readUserTask;

    private EditText UserInput;
    private EditText PasswordInput;
    private TextView LoginButton;
    private TextView forgotPasswordButton;

    private LinearLayoutCompat mainView;

    private Vibrator vib;

    private View placeholder;

    private int appSDK;

    private boolean progressShown=false;
    /**
     * Outcome flags: onPreExecute resets both, ListUser sets them on the worker thread and
     * onPostExecute reads them to pick the result.
     */
    private boolean userLoginFound=false;
    private boolean userLoginHasTracker=false;

    /**
     * Time of the last haptic pulse in milliseconds; it starts at 0, so the first vibrate always
     * fires.
     */
    long lastVibTime=0;

    ProgressDialog progressDialog;

    public Handler progressHandler;
    public Runnable progressRunnable;

    /**
     * Holds the pending runnable that starts the request, so onStop can remove it before it runs.
     */
    public Handler loginHandler;
    public Runnable loginRunnable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        appSDK = android.os.Build.VERSION.SDK_INT;

        prefs = getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        vib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        placeholder = findViewById(R.id.placeholder);
        // The placeholder view shows only on API level 35 (VANILLA_ICE_CREAM) and above; on lower
        // levels it is GONE and takes no space.
        if (appSDK>=Build.VERSION_CODES.VANILLA_ICE_CREAM) placeholder.setVisibility(View.VISIBLE);
        else placeholder.setVisibility(View.GONE);

        prefs.getString("Username","");
        prefs.getString("Password","");

        mainView = (LinearLayoutCompat) findViewById(R.id.mainView);

        UserInput = (EditText) findViewById(R.id.usernameInput);
        PasswordInput = (EditText) findViewById(R.id.passwordInput);
        LoginButton = (TextView) findViewById(R.id.loginButton);

        UserInput.setText(inpUser);

        forgotPasswordButton = findViewById(R.id.forgotPasswordButton);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate();

                // Opens the forgot-password page in an external viewer, built from the server base
                // address with an isapp=true query.
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GeneralFunctions.serverBaseAddress + "/web/forgotpassword.php?isapp=true"));
                startActivity(viewIntent);

            }
        });

        LoginButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vibrate();

                // Cleaning example: user " jo hn " becomes "john", and password "a#b c" becomes
                // "a?bc". All spaces are dropped and every '#' turns into '?' before the empty
                // check, so input made only of spaces counts as empty.
                inpUser = UserInput.getText().toString();
                inpPassword = PasswordInput.getText().toString();
                inpUser = inpUser.replaceAll(" ","");
                inpPassword = inpPassword.replaceAll(" ","");
                inpPassword = inpPassword.replaceAll("#", "?");

                // Each check runs only if the one before it passed, so at most one snackbar
                // appears per click.
                Boolean proceedLogin = true;

                if (inpUser.equals("") || inpPassword.equals("")) {
                    Snackbar.make(mainView, getString(R.string.login_empty_text), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    proceedLogin = false;
                }

                if (proceedLogin) {
                    // The online check is skipped when a field is empty, so the empty-field
                    // message takes priority over the offline one.
                    if (!checkOnline()) {
                        proceedLogin = false;
                        Snackbar.make(mainView, getString(R.string.login_offlne_text), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    }
                }

                if (proceedLogin) {

                    hideKeyboard();

                    // A Handler made with no arguments posts to the calling (main) thread's
                    // looper. doLogin runs 100 ms after the keyboard hide request, and the request
                    // itself starts about 1100 ms after the click.
                    Handler handler1 = new Handler();
                    handler1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doLogin();
                        }
                    }, 100);
                }


            }
        });

        boolean singleLoginResetDone = prefs.getBoolean("SingleLoginResetDone", false);

        // The flag is committed before resetLogin is called, so the reset runs at most once for
        // this preferences file, even if resetLogin fails.
        if (!singleLoginResetDone) {
            prefs.edit().putBoolean("SingleLoginResetDone",true).commit();
            GeneralFunctions.resetLogin(getApplicationContext());
        }

        boolean loggedIn = prefs.getBoolean("LoggedIn",false);

        // A stored LoggedIn=true skips the form: MainActivity opens without the Login extra, and
        // this activity finishes.
        if (loggedIn) {
            openMain(false);
            finish();
        }


    } //OnCreate End

    @Override
    public void onStart() {
        super.onStart();

        boolean extrasLogout = false;

        Bundle extras = getIntent().getExtras();
        // The Logout extra is removed after it is read, so when the same intent is seen again on a
        // later onStart the logout snackbar does not repeat.
        if(extras != null) {extrasLogout =  extras.getBoolean("Logout"); getIntent().removeExtra("Logout");}

        if (extrasLogout) {
            Snackbar.make(mainView, getString(R.string.logout_success_text), Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }

        boolean loggedIn = prefs.getBoolean("LoggedIn",false);

        // Permissions are requested only while logged out; the boolean result is not used here.
        if (!loggedIn) checkDefaultPermissions();

        boolean wsnshown = prefs.getBoolean("WelcomeNotificationShown", false);

        // The flag is committed before the notification is posted, so the welcome notification
        // appears once for this preferences file.
        if (!wsnshown) {
            prefs.edit().putBoolean("WelcomeNotificationShown", true).commit();
            showWelcomeNotification();
        }
    }

    @Override
    public void onStop() {
        // Dismisses the dialog and drops a login runnable that has not started yet. A task that is
        // already running still finishes, and its onPostExecute may still open MainActivity.
        hideProgress();

        if (loginHandler != null) {
            loginHandler.removeCallbacks(loginRunnable);
            loginHandler = null;
        }

        super.onStop();
        Log.e("OnStop","true");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("OnPause","true");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean checkOnline() {
        // Whether the device is online is decided entirely by the AppStatus singleton.
        return AppStatus.getInstance(this).isOnline(this);
    }

    private void openMain(boolean isLogin) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity in the task instead of
        // stacking a new copy on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The Login extra is set only after a fresh sign-in, not for the automatic skip in
        // onCreate.
        if (isLogin) intent.putExtra("Login",true);
        startActivity(intent);
        overridePendingTransition(R.anim.push_right_in_fast, R.anim.push_left_out_fast);
    }

    /**
     * Checks each listed permission and adds the ones not granted to a list. If the list is not
     * empty, it asks for all of them in one request and returns false. It returns true only when
     * every added permission is already granted. The grant result arrives later, not in this call.
     */
    private boolean checkDefaultPermissions() {

        int blu = checkSelfPermission(Manifest.permission.BLUETOOTH);
        int bluAdmin = checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
        int loc = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int coarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        int vib = checkSelfPermission(Manifest.permission.VIBRATE);
        int inet = checkSelfPermission(Manifest.permission.INTERNET);
        int accessBgLoc = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        int btScan = checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
        int btConnect = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
        int callPhone = checkSelfPermission(Manifest.permission.CALL_PHONE);
        int phoneState = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        int sendSms = checkSelfPermission(Manifest.permission.SEND_SMS);
        int ansCall = checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS);
        int readExtStorage = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeExtStorage = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (blu != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH);
        }

        if (bluAdmin != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_ADMIN);
        }

        if (loc != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (coarse != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (vib != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.VIBRATE);
        }

        if (inet != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }

        if (btScan != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        if (btConnect != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        if (callPhone != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
        }

        if (phoneState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (sendSms != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.SEND_SMS);
        }

        if (readExtStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (writeExtStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            Log.e("ListPERMISSIONS",listPermissionsNeeded.toString());

            String[] permissions;
            permissions = new String[listPermissionsNeeded.size()];
            for (int x=0;x<listPermissionsNeeded.size();x++) {
                permissions[x] = listPermissionsNeeded.get(x);
            }

            // A single batched request shows the system dialogs for all missing permissions in
            // turn.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);

            return false;
        }
        return true;
    }

    /**
     * Shows a blocking "please wait" dialog at once, then starts the request 1000 ms later on the
     * main thread. Each call replaces loginHandler and loginRunnable with new ones.
     */
    private void doLogin() {

        showProgress(getString(R.string.please_wait),false);

        loginHandler = new Handler();
            loginRunnable = new Runnable() {
            public void run() {

                // Cancels any earlier task before starting a new one. Because the cancel asks for
                // an interrupt, an unfinished read is stopped and its onPostExecute is skipped.
                if (readUserTask != null) {
                    readUserTask.cancel(true);
                    readUserTask = null;
                }

                readUserTask = new JsonReadUserTask();

                String wsUrlUser = "";

                // Both values are percent-encoded. For example, the cleaned password "a?bc" is
                // sent as "a%3Fbc", so '?' and '&' cannot break the query string.
                wsUrlUser = GeneralFunctions.serverAddress + "/API/checkuserlogin.php?user=" + Uri.encode(inpUser) + "&pwd=" + Uri.encode(inpPassword);

                readUserTask.execute(new String[]{wsUrlUser});
            }
        };

        loginHandler.postDelayed(loginRunnable, 1000);

    }

    /**
     * Runs the login request off the main thread. doInBackground always returns null; the outcome
     * travels through the error field and the activity's result flags.
     */
    private class JsonReadUserTask extends AsyncTask<String, Void, String> {
        /**
         * Set to true by any failure in the connection, the read or the parsing calls;
         * onPostExecute then shows the generic network error.
         */
        boolean error = false;
        // Resets the login state before the request starts.
        @Override
        protected void onPreExecute() {
            Log.e("read users","started");
            error = false;
            userLoginFound = false;
            userLoginHasTracker = false;

        }

        @Override
        protected String doInBackground(String... urls) {
            try {

                final String url = urls[0];

                HttpsURLConnection connection;
                connection = (HttpsURLConnection) new URL(url).openConnection();
                // Only a 5-second connect timeout is set; reading the body uses the connection's
                // default read timeout.
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();
                // For an HTTP error status (400 or higher), getInputStream throws an IOException,
                // which the catch below turns into error=true.
                InputStream is = connection.getInputStream();

                if (is != null) {
                    // ListUser runs here on the worker thread, so all its preference writes and
                    // flag changes are done before onPostExecute runs.
                    jsonResult = inputStreamToString(is).toString();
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

        // convertInputStreamToString method.
        private StringBuilder inputStreamToString(InputStream is) {

            // readLine drops line breaks, so the lines of the body are joined without them. The
            // JSON still parses, because newlines between tokens are only whitespace.
            StringBuilder result = new StringBuilder();

            String rLine = "";
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            try {
                while ((rLine = br.readLine()) != null) {
                    result.append(rLine);
                }
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }

            return result;
        }

        // onPostExecute displays the results of the doInBackgroud and also we
        // can hide progress dialog.
        @Override
        protected void onPostExecute(String result) {

            Log.e("read users","finished");

            hideProgress();

            // Outcome order: a network error shows login_error_text2; a user not found shows
            // login_error_text; a found user with no tracker shows the no-tracker toast and stays
            // on this screen; only a found user with a tracker opens MainActivity and finishes.
            if (!error) {
                if (userLoginFound) {
                    if (userLoginHasTracker) {
                        openMain(true);
                        finish();
                    }
                    else {
                        Toast.makeText(getApplicationContext(),getString(R.string.login_error_no_tracker_text),Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(),getString(R.string.login_error_text),Toast.LENGTH_LONG).show();
                }
            }
            else Toast.makeText(getApplicationContext(),getString(R.string.login_error_text2),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Goes through every entry of "trackeruser" and compares each one with the entered user. If
     * the array is missing, the body is null or it is not JSON, nothing matches and userLoginFound
     * stays false. Every matching entry overwrites the stored profile and flags, so the last match
     * in the array wins. The password itself is only saved here, never compared.
     */
    private void ListUser() {

        String usr_row = "", usr_curUserID = "", usr_userID = "", usr_email="", usr_name="", usr_prename = "";
        String usr_send_email = "", usr_send_sms = "";
        String usr_email1 = "", usr_email2 = "", usr_sms1 = "", usr_sms2 = "";
        String usr_tr01 = "", usr_tr02 = "", usr_tr03 = "";

        String jsonResultLocal = jsonResult;

        if (jsonResultLocal != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonResultLocal);
                JSONArray jsonArrUsers = jsonObject.optJSONArray("trackeruser");

                if (jsonArrUsers != null) {
                    for (int i = 0; i < jsonArrUsers.length(); i++) {

                        JSONObject joUsers = jsonArrUsers.getJSONObject(i);

                        usr_row = "" + joUsers.optInt("row");

                        // optString returns an empty string for a missing key, so absent fields
                        // are stored as "" and count as empty in the tracker check.
                        usr_userID = "" + joUsers.optString("username");
                        usr_curUserID = "" + joUsers.optString("userid");
                        usr_email = "" + joUsers.optString("email");
                        usr_name = "" + joUsers.optString("name");
                        usr_prename = "" + joUsers.optString("prename");

                        usr_send_email = "" + joUsers.optString("send_email");
                        usr_send_sms = "" + joUsers.optString("send_sms");
                        usr_email1 = "" + joUsers.optString("email1");
                        usr_email2 = "" + joUsers.optString("email2");
                        usr_sms1 = "" + joUsers.optString("sms1");
                        usr_sms2 = "" + joUsers.optString("sms2");

                        usr_tr01 = "" + joUsers.optString("tracker01");
                        usr_tr02 = "" + joUsers.optString("tracker02");
                        usr_tr03 = "" + joUsers.optString("tracker03");

                        String lowerUserID = usr_userID.toLowerCase();
                        String lowerEmail = usr_email.toLowerCase();

                        String inpUserLower = inpUser.toLowerCase();

                        String checkDBInput = lowerUserID;

                        if (inpUserLower.contains("@")) {
                            checkDBInput = lowerEmail;
                        }

                        if (checkDBInput.equals(inpUserLower)) {

                            userLoginFound = true;

                            prefs.edit().putString("Username", usr_userID).commit();
                            prefs.edit().putString("UserID", usr_curUserID).commit();
                            prefs.edit().putString("Email", usr_email).commit();
                            prefs.edit().putString("Name", usr_name).commit();
                            prefs.edit().putString("Prename", usr_prename).commit();
                            prefs.edit().putString("Password", inpPassword).commit();

                            boolean userNotMailEnabled = false;
                            boolean userNotSMSEnabled = false;

                            // Only the exact string "1" turns a notification channel on; any other
                            // value, including "true", stores false.
                            if (usr_send_email.equals("1")) userNotMailEnabled = true;
                            if (usr_send_sms.equals("1")) userNotSMSEnabled = true;

                            prefs.edit().putBoolean("NotificationMailEnabled",userNotMailEnabled).commit();
                            prefs.edit().putBoolean("NotificationSMSEnabled", userNotSMSEnabled).commit();

                            prefs.edit().putString("NotificationMailValue",usr_email1).commit();
                            prefs.edit().putString("NotificationMail2Value",usr_email2).commit();
                            prefs.edit().putString("NotificationSMSValue",usr_sms1).commit();
                            prefs.edit().putString("NotificationSMS2Value",usr_sms2).commit();

                            // With all three tracker fields empty, LoggedIn is stored as false, so
                            // the next launch shows this screen again even though the profile was
                            // saved.
                            if (usr_tr01.equals("") && usr_tr02.equals("") && usr_tr03.equals("")) {
                                userLoginHasTracker = false;
                                prefs.edit().putBoolean("LoggedIn",false).commit();
                            }
                            else {
                                userLoginHasTracker = true;
                                prefs.edit().putBoolean("LoggedIn",true).commit();
                            }
                        }
                        else if (usr_curUserID.equals(inpUser.toLowerCase())) {
                            userLoginFound = true;
                            prefs.edit().putString("Username", usr_userID).commit();
                            prefs.edit().putString("UserID", usr_curUserID).commit();
                            prefs.edit().putString("Email", usr_email).commit();
                            prefs.edit().putString("Name", usr_name).commit();
                            prefs.edit().putString("Prename", usr_prename).commit();

                            prefs.edit().putString("Password", inpPassword).commit();
                            boolean userNotMailEnabled = false;
                            boolean userNotSMSEnabled = false;

                            if (usr_send_email.equals("1")) userNotMailEnabled = true;
                            if (usr_send_sms.equals("1")) userNotSMSEnabled = true;

                            prefs.edit().putBoolean("NotificationMailEnabled",userNotMailEnabled).commit();
                            prefs.edit().putBoolean("NotificationSMSEnabled", userNotSMSEnabled).commit();

                            prefs.edit().putString("NotificationMailValue",usr_email1).commit();
                            prefs.edit().putString("NotificationMail2Value",usr_email2).commit();
                            prefs.edit().putString("NotificationSMSValue",usr_sms1).commit();
                            prefs.edit().putString("NotificationSMS2Value",usr_sms2).commit();

                            if (usr_tr01.equals("") && usr_tr02.equals("") && usr_tr03.equals("")) {
                                userLoginHasTracker = false;
                                prefs.edit().putBoolean("LoggedIn",false).commit();
                            }
                            else {
                                userLoginHasTracker = true;
                                prefs.edit().putBoolean("LoggedIn",true).commit();
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } //if jsonResult !=null

    }

    /**
     * Dismisses any dialog still showing before creating a new one, so at most one is visible. The
     * fullscreen argument has no effect here.
     */
    public void showProgress(String textMsg, boolean fullscreen) {

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        progressShown = true;

        progressDialog = new ProgressDialog(this, R.style.MyDialogStyle);

        progressDialog.setMessage(textMsg);
        // The dialog cannot be cancelled by the user; only hideProgress, called from onPostExecute
        // or onStop, removes it.
        progressDialog.setCancelable(false);

        progressDialog.show();

    }

    public void hideProgress() {

        if ((progressDialog != null) && progressDialog.isShowing()) {
            // A failing dismiss is logged and ignored, so the flag and handler below are still
            // cleared.
            try {progressDialog.dismiss();} catch (Exception e) {e.printStackTrace();}
        }

        progressShown = false;

        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler = null;
        }

    }

    private void hideKeyboard() {

        // Only hide if a view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void vibrate() {
        // The haptic pulse is sent through the window's root view, so it does not depend on which
        // child view is focused.
        View rootView = mainView.getRootView();
        vibrate2(rootView);
    }

    public void vibrate2(View vibView) {

        long tim = System.currentTimeMillis();

        // Pulses are throttled to one per 500 ms. Clicks at t=1000, 1300 and 1600 give pulses at
        // 1000 and 1600, because 1300−1000=300 is not above 500.
        if ((tim - lastVibTime) > 500) {
            lastVibTime = tim;
            vibView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }

    }

    /**
     * Base added to the current time to derive the PendingIntent request code.
     */
    int notificationID = 201101;

    private void showWelcomeNotification() {

        Log.e("NewWelcomeNotification","true");

        long notifyWhen = System.currentTimeMillis();
        String idPlusTime = "" + (notificationID + notifyWhen);

        // Takes the last six digits of the sum. For example, time 1700000123456 plus 201101 is
        // 1700000324557, so the code is 324557. Leading zeros are lost, so "004557" parses to
        // 4557, and the code always stays within 0 to 999999.
        int keepIDSmall = Integer.parseInt(idPlusTime.substring(idPlusTime.length() - 6, idPlusTime.length()));

        Bitmap largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.carpro_4g_logo_trans);

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Android 12 and later require every PendingIntent to state whether it is mutable;
        // UPDATE_CURRENT refreshes the extras of an existing match.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), keepIDSmall, notificationIntent, flag); //notifyId


        Notification mNotificationNew;

        // On Android 8 and later a notification needs a registered channel. The channel is created
        // before notify, silent, with high importance and a red light. Creating an ID that already
        // exists does not override settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = null;

            String channelID = "210100";
            CharSequence name = "4GC Notify Service 1";
            String description = "4GC Notify 1";

            String channelID2 = "210200";
            CharSequence name2 = "4GC Notify Service 2";
            String description2 = "4GC Notify 2";

            String alertUrl = "android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.beep_notify_fall;

            Uri soundFallsensorUri = Uri.parse(alertUrl);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();


            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), channelID)
                    .setContentTitle(getString(R.string.welcome_notify_title))
                    .setContentText(getString(R.string.welcome_notify_text))
                    .setWhen(notifyWhen)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(R.drawable.notify_icon_carprotec_fusion)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);

            mNotificationNew = mBuilder.build();

            mChannel = new NotificationChannel(channelID, name, importance);
            NotificationChannel mChannel2 = null;
            mChannel2 = new NotificationChannel(channelID2, name2, importance);

            mChannel.setDescription(description);
            mChannel.setSound(null, null);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);

            mChannel2.setDescription(description2);
            mChannel2.setSound(null, null);
            mChannel2.enableLights(true);
            mChannel2.setLightColor(Color.BLUE);

            int idfull = 0;

            manager.createNotificationChannel(mChannel);
            // Notification ID 0 is used in both branches, so a later notify with ID 0 replaces
            // this notification instead of adding another one.
            manager.notify(idfull, mNotificationNew);


        } else { //OLD

            // Before Android 8 there are no channels; PRIORITY_MAX and a null sound are set on the
            // notification itself.
            Notification.Builder mBuilder = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.welcome_notify_title))
                    .setContentText(getString(R.string.welcome_notify_text))
                    .setWhen(notifyWhen)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setSmallIcon(R.drawable.notify_icon_easytracking)
                    .setLargeIcon(largeIcon)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setSound(null);

            mNotificationNew = mBuilder.build();
            manager.notify(0, mNotificationNew);


        } //OLD END

    }

}
