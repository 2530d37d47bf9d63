package com.obrirex.carprotec4g;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the WebView, the JSON sync tasks for user and tracker data, and the confirmation and edit
 * dialogs.
 */
public class MainActivity extends AppCompatActivity {

    //cache
    private SharedPreferences prefs;

    // Layout
    private LinearLayoutCompat mainView;


    //native Android WebView
    private WebView webView;


    private NotificationManager manager;



    //web interface functions


    public void getBase64FromBlobData(String base64Data) throws IOException {
        convertBase64StringToPdfAndStoreIt(base64Data);
    }

    /**
     * Returns a javascript: URL meant for the WebView. It fetches the blob, reads it as a data
     * URL, and passes that to Android.getBase64FromBlobData, so the page needs a JavaScript
     * interface registered under the name "Android". A non-blob URL returns a script that only
     * logs. blobUrl must not be null.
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

    private void convertBase64StringToPdfAndStoreIt(String base64PDf) throws IOException {
        Log.e("base64PDf", base64PDf);
        DateFormat.getDateTimeInstance().format(new Date());
        File dwldsPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/DataExport.xlsx");
        // replaceFirst takes a regex. The dots in the prefix match any char, which includes a
        // literal dot. Only this spreadsheet data-URL prefix is removed; any other prefix stays in
        // the text handed to the decoder.
        byte[] pdfAsBytes = Base64.decode(base64PDf.replaceFirst("data:application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;base64,", ""), Base64.DEFAULT);

        Log.e("bytearray", "" + pdfAsBytes);
        FileOutputStream os;
        // false means overwrite, so every export replaces the previous DataExport.xlsx in
        // Downloads.
        os = new FileOutputStream(dwldsPath, false);
        os.write(pdfAsBytes);
        os.flush();
        os.close();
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
            // The activity is started from the application context rather than an activity, which
            // requires NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without this grant, the viewing app cannot read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // If no installed app handles the type, startActivity throws. The message is shown
            // instead, and the written file remains.
            try {
                getApplicationContext().startActivity(intent);
            }catch(Exception e) {
                showToast("Np app found to view file", "info");
            }
        }

    }

    //web interface functions end


    // Tracker data sync - json parser
    private JsonCheckEmailExistTask checkEmailExistTask;
    /**
     * One result string is shared by ListTracker and ListUser, so it must hold the response of the
     * matching request when either parser runs.
     */
    private String jsonResult;
    private JsonReadUserTask readUserTask;
    private JsonReadTrackerTask readTrackerTask;
    /**
     * These fields hold the IMEI for the next request, because the request methods take no IMEI
     * argument.
     */
    private String updateIMEI = "";
    private String addTrackerIMEI = "";
    private String removeTrackerIMEI = "";
    private String removeTrackerHistoryIMEI = "";

    private boolean userDataChanged = false;
    private boolean trackerDataFound = false;
    private boolean emailExist = false;

    /**
     * emailExist is reset and the previous query is cancelled, so only the newest check is in
     * flight. Both values are URL-encoded before being added to the query.
     */
    private void checkEmailExist(String email) {
        emailExist = false;
        if (checkEmailExistTask != null) {
            checkEmailExistTask.cancel(true);
            checkEmailExistTask = null;
        }
        String strUserID = prefs.getString("UserID", "");
        checkEmailExistTask = new JsonCheckEmailExistTask();
        checkEmailExistTask.execute("https://api.tracker-service.example/4gapp/v1609/scripts/emailexist.php?userid=" + Uri.encode(strUserID) + "&email=" + Uri.encode(email));
    }


    /**
     * The found flag and the IMEI are cleared before each lookup so a result from an earlier
     * tracker is not reused. Any lookup already running is cancelled.
     */
    private void readTrackerdata(String trackerID) {
        trackerDataFound = false;
        addTrackerIMEI = "";
        if (readTrackerTask != null) {
            readTrackerTask.cancel(true);
            readTrackerTask = null;
        }
        readTrackerTask = new JsonReadTrackerTask();
        readTrackerTask.execute("https://api.tracker-service.example/4gapp/v1609/scripts/getimeibyid.php?trackerid=" + Uri.encode(trackerID));
    }

    /**
     * Reads the "tracker" array from jsonResult. The last entry with a non-empty imei wins. If the
     * array is missing, or the JSON is malformed, addTrackerIMEI and trackerDataFound keep the
     * values that readTrackerdata reset them to.
     */
    private void ListTracker() {
        if (jsonResult != null) {
            Log.e("JSON", jsonResult.toString());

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
     * Clears userDataChanged and cancels any earlier read before starting a new one. An empty
     * Username or UserID from prefs is still sent.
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
        readUserTask.execute("https://api.tracker-service.example/4gapp/v1609/scripts/getuserdata.php?user=" + Uri.encode(strUsername) + "&userid=" + Uri.encode(strUserID));
    }

    /**
     * Reads the "trackeruser" array from jsonResult and stores each field in prefs.
     * userDataChanged turns true if any value differs from the prefs snapshot taken before the
     * loop. With several entries, the last one's values are the ones left stored.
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

                    boolean strSentNotificationMailEnabled = prefs.getBoolean("NotificationMailEnabled", false);
                    boolean strSentNotificationSMSEnabled = prefs.getBoolean("NotificationSMSEnabled", false);
                    boolean strSentGPSNotificationEnabled = prefs.getBoolean("GPSNotificationEnabled", false);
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

                        // Each put is its own synchronous commit, so the stored fields are written
                        // one at a time rather than as a single batch.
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
                        // Only the exact string "1" enables the flag. "0", "true", or a missing
                        // key (optString gives "") all give false.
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
                                || !strSentEmail.equals(email) || strSentNotificationMailEnabled != notifyMailEnabled
                                || strSentNotificationSMSEnabled != notifySMSEnabled
                                || strSentGPSNotificationEnabled != gpsInfoEnabled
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

    private String updateSensorID = "";
    private String updateSensorName = "";
    private String updateSensorType = "";
    private writeTaskSensor writeSensorTask;


    public void vibrate() {
        vibrate2(mainView.getRootView());
    }


    long lastVibTime = 0;
    public void vibrate2(View v) {
        long now = System.currentTimeMillis();
        // This is a debounce. Taps at 0 ms and 400 ms give one buzz, and a tap at 600 ms gives a
        // second. A gap of exactly 500 ms does not buzz.
        if(now - lastVibTime > 500) {
            lastVibTime = now;
            // FLAG_IGNORE_GLOBAL_SETTING makes the feedback happen even if the user has turned
            // haptic feedback off.
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }


    int notificationID = 201101;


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
                            // The work is posted 50 ms later, so it runs after dialog.dismiss()
                            // below has returned. The progress view is shown for 1500 ms before
                            // the removal starts.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    vibrate();
                                    // doRemoveTrackerHistory takes no arguments and reads the IMEI
                                    // from this field.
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
        // With cancelable set to false, back and outside taps do not close the dialog; only yes or
        // no do.
        alert11.setCancelable(false);
        alert11.show();

    }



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
                            // doRemoveTracker takes no arguments and reads the IMEI from this
                            // field.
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
     * manager must be assigned before this runs.
     */
    private void showWelcomeNotification() {

        Log.e("NewWelcomeNotification", "true");

        long when = System.currentTimeMillis();
        String str_id = "" + (notificationID + when);
        // The id is the last six digits of notificationID + when, so it stays within 0..999999 and
        // fits an int. For example, when = 1700000000000 gives 1700000201101, which becomes
        // "201101" and then 201101.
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

        // Channels exist only on O and later; older versions set the priority and sound on the
        // notification itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131820547");

            new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

            NotificationChannel mChannel1 = new NotificationChannel("210100", "4GC Notify Service 1", NotificationManager.IMPORTANCE_HIGH);
            NotificationChannel mChannel2 = new NotificationChannel("210200", "4GC Notify Service 2", NotificationManager.IMPORTANCE_HIGH);
            mChannel1.setDescription("4GC Notify 1");
            // A null sound makes the channel silent. Once a channel has been created, later
            // changes to its importance have no effect.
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
                    .setPriority(4)
                    .setSmallIcon(R.drawable.notify_icon_carprotec_fusion)
                    .setLargeIcon(bm)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build();

            // On O and later, a notification posted to a channel that does not exist yet is not
            // shown. The channel must be created before notify, and its id must match the "210100"
            // given to the builder.
            manager.createNotificationChannel(mChannel1);
            // The notification id is always 0, so a newer welcome notification replaces the one
            // shown before it.
            manager.notify(0, notify);

        }else {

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
     * 0x00000000 is fully transparent ARGB; 0xFFFFFFFF is opaque white.
     */
    private void setWebviewTransparency(boolean transparent, WebView target){
        target.setBackgroundColor(transparent ? 0x00000000 : 0xFFFFFFFF);
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return "";
        }
        // The capacity is only a starting size. A value that is fully escaped grows to six times
        // its length, and the builder expands as needed.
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
        // sensorname must not be null, because its length is read here.
        inputName.setSelection(sensorname.length());

        List<String> spinnerArray = new ArrayList<String>();
        // The spinner order must match both the preselection chain and the switch in the save
        // handler. For an "unknown" type, the extra entry shifts every real type down one place.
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

        ArrayAdapter<String> fruitsAdapter = new ArrayAdapter<String>(this, R.layout.spinner_small_item, spinnerArray);
        fruitsAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerType.setAdapter(fruitsAdapter);
        // An unmatched type leaves position 0 selected. For "unknown" that is the "unknown" entry;
        // otherwise it is the magnet entry.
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
                // The listener is replaced after the dialog is shown because the builder's own
                // positive handler would always close the dialog. With this one, the dialog stays
                // open when the input is rejected.
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        vibrate();
                        String str_name = inputName.getText().toString();
                        int sel_item = spinnerType.getSelectedItemPosition();
                        boolean doUpdate = true;
                        // For an "unknown" sensor, position 0 is the extra "unknown" entry, and
                        // choosing it saves nothing. Any other choice is shifted down by one so it
                        // lines up with the switch below.
                        if (sensortype.equals("unknown")) {
                            if (sel_item == 0) {
                                getResources().getString(R.string.error_no_sensor_type);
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

                            // updateSensor takes no arguments; the values reach it through these
                            // fields, so they must be set before the call.
                            updateIMEI = imei;
                            updateSensorID = sensorid;
                            updateSensorName = str_name;
                            updateSensorType = str_type;
                            updateSensor();

                            //show name and status; the values are escaped for the JavaScript string literals
                            String str_nameJs = escapeJsString(str_name);
                            // The page must define insertNewSensorValues. All three arguments go
                            // through escapeJsString because they sit inside double-quoted
                            // literals.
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
     * Any earlier write is cancelled so only the latest sensor edit is sent. When offline, nothing
     * is sent and the update fields keep their values.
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
						// Posted so it runs after the dismiss below. updateIMEI must be set before
						// the setting is saved.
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
						// Choosing no still triggers a refresh.
						makeRefresh();
						setLoadRefresh();
						dialog.dismiss();
					}
				});

		AlertDialog alert11 = builder1.create();
		alert11.setCancelable(false);
		alert11.show();

	}

}
