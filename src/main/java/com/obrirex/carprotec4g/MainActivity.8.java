package com.obrirex.carprotec4g;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.snackbar.Snackbar;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private readTaskOTAVersion readOTAVersionTask;


    private getPairedTaskDevices getPairedDevicesTask;
    private deleteTaskDevices2 deleteDevicesTask;
    private readDeleteDevicesTaskSuccess readDeleteDevicesSuccessTask;
    private String updateIMEI = "";
    private boolean DeleteDevicesSuccess = false;
    private String updateVersion = "";
    private String OTAVersion = "";
    private boolean isNewVersion = false;
    private boolean OTAUpdateSuccess = false;


    private String jsonResult;


    private readDataTaskCarprotec readDataCarprotecTask;


    private SharedPreferences prefs;
    private LinearLayoutCompat mainView;
    private RelativeLayout offlineView;
    private WebView webView;


    private Handler MyToastDelayHandler;
    private Runnable MyToastDelayRunnable;
    private Handler MyToastHandler;
    private Runnable MyToastRunnable;
    private TextView  MyToastText;
    private RelativeLayout MyToastView;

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
                // The runnable runs after dismiss() below has returned, so the PIN dialog opens
                // only once this one is closing; updateIMEI is set at that point and is what the
                // later delete works against.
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
        // Not cancelable, so Back and outside taps do nothing; only Yes or No closes the dialog.
        alert1.setCancelable(false);
        alert1.show();
    }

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
                // getButton returns the button only after the dialog is shown, which is why the
                // lookup sits inside onShow.
                Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        vibrate();
                        String text = pinInput.getText().toString();
                        // On a match the delete request starts before the dialog closes; on a
                        // mismatch the dialog stays open and only a message is shown.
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

    private void setDeleteDevices() {
        if (checkOnline()) {
            Log.e("Delete Devices", "true");
            // A running AsyncTask cannot be restarted, so the old one is cancelled and a fresh
            // instance built; cancel(true) also keeps the old onPostExecute from running.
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


    private void readDeleteDevicesSuccess(final String imei) {
        final String DEVURL;
        // Cleared before each poll so a true left over from an earlier response cannot report a
        // delete that has not happened yet.
        DeleteDevicesSuccess = false;
        if (readDeleteDevicesSuccessTask != null) {
            readDeleteDevicesSuccessTask.cancel(true);
            readDeleteDevicesSuccessTask = null;
        }
        readDeleteDevicesSuccessTask = new readDeleteDevicesTaskSuccess();
        DEVURL = "https://tracker-api.example/4gapp/v1609/scripts/gettrackerdata.php?imei=" + imei;
        readDeleteDevicesSuccessTask.execute(new String[]{DEVURL});
    }

    private void ListTrackerPairedDevices() {
        int row;
        String pair_list = "";
        String imei = "";

        // jsonResult is shared by every List method and holds whatever response was stored last.
        if (jsonResult == null) {
            return;
        }
        String TAG_TRACKER = "tracker", TAG_ROW = "row", TAG_IMEI = "imei", TAG_PAIR_LIST = "pair_list";
        JSONArray trackers = null;
        Log.e("JSON", jsonResult.toString());
        JSONObject c;
        try {
            JSONObject jsonObj;
            jsonObj = new JSONObject(jsonResult);
            trackers = jsonObj.optJSONArray(TAG_TRACKER);
            // an empty pair list means the devices were removed
            if (trackers != null) {
                for (int i = 0; i < trackers.length(); i++) {
                    // getJSONObject throws if an element is not an object; the loop then stops,
                    // but flags already set stay set.
                    c = trackers.getJSONObject(i);
                    row = c.optInt(TAG_ROW);
                    imei = c.optString(TAG_IMEI);
                    pair_list = c.optString(TAG_PAIR_LIST);
                    // optString gives "" for a missing key, so a row without pair_list also counts
                    // as removed; a JSON null comes back as "null" and does not.
                    if (pair_list.equals("")) {
                        DeleteDevicesSuccess = true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    void searchOTAUpdate(String imei, String version) {
        startProgressOTASearch();
        // Reset before the delayed read so a result from an earlier search is not shown for this
        // one.
        isNewVersion = false;
        updateIMEI = imei;
        updateVersion = version;
        // The progress view appears at once; the version request is sent 1000 ms later.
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
        readOTAVersionTask.execute(new String[]{"https://tracker-api.example/ota/firmware/carprotec/getotaversion.php"});
    }

    private void ListOTAVersion() {
        if (jsonResult == null) {
            return;
        }
        // The whole response body is taken as the version; the comparison is exact, so any
        // difference, even whitespace, counts as a new version.
        OTAVersion = jsonResult.toString();
        if (!OTAVersion.equals(updateVersion)) {
            isNewVersion = true;
        } else {
            isNewVersion = false;
        }
    }


    void startOTAUpdate() {
        startProgressOTAInstall();
        // As with the search, the progress view comes up first and the install request is sent
        // 1000 ms later.
        new android.os.Handler().postDelayed(new Runnable() {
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

    private installTaskOTA installOTATask;

    private sendTaskGetMessageCarprotec sendGetMessageTask;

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

    private void readCarproDataVersion() {
        final String DEVURL;
        // Cleared before each poll so only the response read now can confirm the update.
        OTAUpdateSuccess = false;
        if (readDataCarprotecTask != null) {
            readDataCarprotecTask.cancel(true);
            readDataCarprotecTask = null;
        }
        readDataCarprotecTask = new readDataTaskCarprotec();
        // Uses updateIMEI as stored by the last searchOTAUpdate, getPairedDevices or delete
        // prompt.
        DEVURL = "https://tracker-api.example/4gapp/v1609/scripts/gettrackerdata.php?imei=" + updateIMEI;
        readDataCarprotecTask.execute(new String[]{DEVURL});
    }

    private void ListTrackerVersion() {
        int row;
        String carpro_version = "";
        if (jsonResult == null) {
            return;
        }
        String TAG_TRACKER = "tracker", TAG_ROW = "row", TAG_CARPRO_VERSION = "carpro_version";
        JSONArray trackers = null;
        Log.e("JSON", jsonResult.toString());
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
                    // Relies on OTAVersion having been filled by ListOTAVersion before this
                    // response arrives.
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
     * Debounces messages by 500 ms: a new call within that window drops the pending one, so only
     * the latest text is shown.
     */
    private void showToast(String text, final String type) {
        if (MyToastDelayHandler != null) {
            // The handler is created on the UI thread, so the runnable later touches the views on
            // that thread.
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

    private void showMyToast(String text, final String type) {
        MyToastText.setText(text);
        MyToastView.setVisibility(View.VISIBLE);

        // Cancels the pending hide so each new message stays for the full 4000 ms.
        if (MyToastHandler != null) {
            MyToastHandler.removeCallbacks(MyToastRunnable);
            MyToastHandler = null;
        }
        // "armed" and "disarmed" get their own backgrounds; every other type uses the default one.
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

    private enableTaskSiren enableSirenTask;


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

    private readEnableSirenTaskSuccess readEnableSirenSuccessTask;
    private boolean EnableSirenSuccess = false;

    private void readEnableSirenSuccess(final String imei) {
        final String DEVURL;
        // Cleared before each poll so an earlier "1" cannot confirm this request.
        EnableSirenSuccess = false;
        if (readEnableSirenSuccessTask != null) {
            readEnableSirenSuccessTask.cancel(true);
            readEnableSirenSuccessTask = null;
        }
        readEnableSirenSuccessTask = new readEnableSirenTaskSuccess();
        DEVURL = "https://tracker-api.example/4gapp/v1609/scripts/gettrackerdata.php?imei=" + imei;
        readEnableSirenSuccessTask.execute(new String[]{DEVURL});
    }

    private void ListSirenEnabled() {
        int row;
        String imei = "", siren_enable = "";
        if (jsonResult == null) {
            return;
        }
        String TAG_TRACKER = "tracker", TAG_I = "imei", TAG_SIREN_ENABLE = "siren_enable", TAG_ROW = "row";
        JSONArray trackers = null;
        Log.e("JSON", jsonResult.toString());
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

                    imei = c.optString(TAG_I);
                    siren_enable = c.optString(TAG_SIREN_ENABLE);
                    // optString turns a numeric 1 into "1", so both a string and a number match;
                    // 1.0 would become "1.0" and would not.
                    if (siren_enable.equals("1")) {
                        EnableSirenSuccess = true;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void makeRefresh() {
        // Runs a function defined by the loaded page; nothing happens if the page lacks it or the
        // device is offline.
        if (checkOnline())
            webView.loadUrl("javascript:makeRefreshSilent()");

    }

    private void makeRefreshLight() {
        if (checkOnline())
            webView.loadUrl("javascript:makeRefreshLight()");
    }

    public class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading these files; they are only logged. The
            // match is case-sensitive and fails when a query string follows the extension.
            if (url.endsWith(".pdf") || url.endsWith(".xls") || url.endsWith(".ppt")) {
                Log.i("ContentValues", "download: " + url);
                return true;
            }
            // Other URLs keep the WebView default handling.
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
            Log.e("WEBVIEW ERR", "" + error.getDescription());
            // getDescription returns a CharSequence, hence the toString.
            String error_msg = (String) error.getDescription().toString();
            // The known error list is filled before it is read below.
            GeneralFunctions.setWebErrorArray();

            for (int i = 0; i < GeneralFunctions.webErrorArray.size(); i++) {
                String webError = GeneralFunctions.webErrorArray.get(i).toUpperCase();
                // Case-insensitive substring match; the first hit shows the offline view and ends
                // the search, and unmatched errors are only logged.
                if (error_msg.toUpperCase().contains(webError)) {
                    offlineView.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

            // This callback also fires for subresources, so a 500 on any request of the page shows
            // the offline view; other status codes are only logged.
            int statusCode = errorResponse.getStatusCode();
            Log.e("WEBVIEW ERR2", "" + errorResponse.getReasonPhrase());
            Log.e("WEBVIEW ERR CODE", "" + errorResponse.getStatusCode());
            if (statusCode == 500)
                offlineView.setVisibility(View.VISIBLE);
        }

    }

    private class writeTaskToken extends AsyncTask<Void, Void, Integer> {

        boolean error = false;

        @Override
        protected void onPreExecute() {

            error = false;
            Log.e("Write Token Task", "Started");
            // Runs on the UI thread before doInBackground, which reads this same prefs field.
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
            user = prefs.getString("UserID", "00000001");
            token = prefs.getString("fbToken", "");
            // Milliseconds since the epoch, sent as a decimal string.
            updatetime = "" + System.currentTimeMillis();

            Configuration config = getResources().getConfiguration();
            // getLocales exists from API 24; older versions use the single locale field. Only the
            // language code of the first locale is sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                language = config.getLocales().get(0).getLanguage();
            } else {
                language = config.locale.getLanguage();
            }

            // Flags are sent as "1" or "0"; sound and push default to on, mail and SMS to off.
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


            String urlString = "https://tracker-api.example/4gapp/v1609/API/updateToken.php";

            // Call a URL
            HttpURLConnection urlConnection;
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                // The 8000 ms limit covers only opening the connection.
                urlConnection.setConnectTimeout(8000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                OutputStream os2 = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os2, "UTF-8"));
                // Written as UTF-8; closing the writer ends the body before the response is read.
                writer.write(postDataStr(postDataParams));
                writer.flush();
                writer.close();
                os2.close();

                // getResponseCode waits for the server reply to the request just written.
                int responseCode = urlConnection.getResponseCode();
                urlConnection.disconnect();

                // Any status other than 200 reports failure, and onPostExecute then stores
                // nothing.
                if (responseCode != 200) {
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
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer errorResponse) {
            if (errorResponse == 0) {
                // InitialTokenUpdate is set only the first time; commit writes synchronously on
                // the UI thread.
                if (!prefs.getBoolean("InitialTokenUpdate", false)) {
                    prefs.edit().putBoolean("InitialTokenUpdate", true).commit();
                }
                // Stored on every successful call, so it holds the time of the most recent one.
                prefs.edit().putLong("LastTokenUpdateTime", System.currentTimeMillis()).commit();

                Log.e("Write Token", "Success");
            }
        }
    }


}
