/*
 * Receives Firebase Cloud Messaging data messages about tracker events and turns them into app
 * state and user alerts. onMessageReceived reads notification_type. It either flips
 * SharedPreferences flags that the app can react to, or, for alarm types no older than five
 * minutes and allowed by the user's push switches, hands the payload to addNewNotification.
 * addNewNotification builds the alert text, writes app-mode hand-off keys and posts a
 * notification; on API 26 and later it also broadcasts the alarm and vibrates. onNewToken stores a
 * new push token and starts writeTaskToken through updateTokenDB, which POSTs the token with the
 * user, language and sound settings to the server. These steps share the preference file
 * Carprotec4G_Prefs through the prefs field.
 */
package com.obrirex.carprotec4g;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class MyFBService extends FirebaseMessagingService {
    private static final String TAG = "MyFBMsgService";

    /**
     * Reassigned by each entry point; addNewNotification reads LoggedIn from it before refreshing
     * it, so it relies on onMessageReceived having set it first.
     */
    public SharedPreferences prefs;
    private Vibrator vib;
    private NotificationManager manager;

    /**
     * Added to the current time in addNewNotification to derive a PendingIntent request code.
     */
    int notificationID = 101101;

    private Map<String, Integer> arrayNotifyID = new HashMap<String, Integer>();
    /**
     * Holds the player last created by setSoundAlarm; each call replaces it.
     */
    private MediaPlayer alarmSound = null;

    private Handler playSoundHandler = null;
    private Runnable playSoundRunnable = null;
    private AudioManager audioManager = null;

    /**
     * Handles one data message. data_update_message only raises DoRefresh. Other types first
     * resolve the user's tracker label and a freshness check, then dispatch on the type.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        prefs = this.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        vib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // The manager is fetched once and reused for later messages on this service instance.
        if (manager == null) {
            manager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        }
        Log.e("FirebaseMessage", remoteMessage.getData().toString());
        long timeNow = System.currentTimeMillis();
        try {
            // A payload without notification_type leaves eventType null, so the equals call below
            // throws and the catch at the end of the try absorbs it; only the payload logging then
            // runs.
            String eventType = remoteMessage.getData().get("notification_type");
            //-- Data Update Message --//
            if (eventType.equals("data_update_message")) {
                Log.e("Data Update", "true");
                String currUserID = prefs.getString("UserID", "");
                String updateUserID = remoteMessage.getData().get("user_id");
                // The refresh is raised only for the stored user. A missing user_id throws here
                // and is absorbed by the outer catch.
                if (updateUserID.equals(currUserID)) {
                    //-- Refresh Data --//
                    prefs.edit().putBoolean("DoRefresh", false).commit();
                    prefs.edit().putBoolean("DoRefresh", true).commit();
                }
            } else {
                String messageType = remoteMessage.getData().get("type");
                String trackerID = remoteMessage.getData().get("tracker_id");
                String trackerLabel = remoteMessage.getData().get("tracker_labels");

                String stLat = remoteMessage.getData().get("lat");
                String stLng = remoteMessage.getData().get("lng");
                String stExtra = remoteMessage.getData().get("extra");
                String stDate = remoteMessage.getData().get("utcmillis");
                if (eventType != null) {
                    // This default differs from the empty default used for data updates; here
                    // currUserID only serves to match entries in tracker_labels.
                    String currUserID = prefs.getString("UserID", "00000001");
                    String trackerDescription = "";
                    if (trackerLabel != null && !trackerLabel.equals("")) {
                        // tracker_labels holds user:label pairs separated by pipes, and the first
                        // pair whose user part equals currUserID wins. Example:
                        // "00000001:Car|00000002:Van" with UserID 00000002 gives
                        // trackerDescription "Van". With no match it stays empty.
                        String[] parseArray = trackerLabel.split("\\|");
                        if (parseArray != null && parseArray.length > 0) {
                            String userLabel = "";
                            for (int j = 0; j < parseArray.length; j++) {
                                String labelElement = parseArray[j];
                                // A pair without a colon yields one element and is skipped; for
                                // "5:a:b" only "a" becomes the label.
                                String[] parseElement = labelElement.split("\\:");
                                if (parseElement != null && parseElement.length > 1) {
                                    if (parseElement[0].equals(currUserID)) {
                                        userLabel = parseElement[1];
                                        trackerDescription = userLabel;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    long timeMessage;
                    try {
                        // A missing or non-numeric utcmillis falls back to timeNow, giving a shift
                        // of 0, so the event still fires.
                        timeMessage = Long.parseLong(stDate);
                    } catch (Exception e) {
                        timeMessage = timeNow;
                    }
                    boolean doFire = false;
                    long timeShift = timeNow - timeMessage;
                    // Events older than 300000 ms (5 × 60 × 1000) are not alerted. Example:
                    // utcmillis 1000000 handled at 1250000 gives 250000 and fires; at 1400000 it
                    // gives 400000 and does not. A timestamp ahead of the device clock gives a
                    // negative shift and fires.
                    if (timeShift > (5 * 60 * 1000)) {
                        //-- No Fire New Notification --//
                    } else {
                        //-- Fire New Notification --//
                        doFire = true;
                    }

                    //-- SOS Device Alarm Check --//
                    if (eventType.equals("sos_alarm_message")) {
                        Log.e("FIRE NEW SOS ALARM", "true");
                        if (doFire) {
                            //-- If Push Broadcasting Enabled --//
                            boolean pushEnabled = prefs.getBoolean("PushNotificationEnabled", true);
                            if (pushEnabled) {
                                addNewNotification(eventType, messageType, trackerID, trackerDescription, timeNow, stLat, stLng, stExtra);
                            }
                        }
                    } else if (eventType.equals("sos_alarm_ext_message")) {
                        Log.e("FIRE NEW SOS ALARM EXT", "true");
                        if (doFire) {
                            boolean pushEnabled = prefs.getBoolean("PushNotificationEnabled", true);
                            if (pushEnabled) {
                                addNewNotification(eventType, messageType, trackerID, trackerDescription, timeNow, stLat, stLng, stExtra);
                            }
                        }
                    } else if (eventType.equals("rtc_alarm_message")) {
                        Log.e("RTC NEW ALARM", "true");
                        if (doFire) {
                            //-- If Push Broadcasting Enabled --//
                            boolean pushEnabled = prefs.getBoolean("PushNotificationEnabled", true);
                            if (pushEnabled) {
                                addNewNotification(eventType, messageType, trackerID, trackerDescription, timeNow, stLat, stLng, stExtra);
                            }
                        }
                    } else if (eventType.equals("geofence_alarm_message")) {
                        if (messageType.equals("out")) {
                        }
                        Log.e("FIRE NEW GEOFENCE ALARM", "true" + " |" + messageType);
                        if (doFire) {
                            //-- If Push Broadcasting Enabled --//
                            boolean pushEnabled = prefs.getBoolean("PushNotificationEnabled", true);
                            if (pushEnabled) {
                                addNewNotification(eventType, messageType, trackerID, trackerDescription, timeNow, stLat, stLng, stExtra);
                            }
                        }
                    } else if (eventType.equals("gps_hibernate_message")) {
                        Log.e("GPS Hibernate Message", "true");
                        if (doFire) {
                            //-- If Push Broadcasting Enabled --//
                            boolean gpsPushEnabled = prefs.getBoolean("GPSNotificationEnabled", false);
                            if (gpsPushEnabled) {
                                addNewNotification(eventType, messageType, trackerID, trackerDescription, timeNow, stLat, stLng, stExtra);
                            }
                        }
                    } else if (eventType.equals("device_message")) {
                        if (messageType.equals("add")) {
                        }
                        String currTracker = prefs.getString("CurrTracker", "");
                        // An empty CurrTracker also matches, so any device change forces a refresh
                        // in that state.
                        if (currTracker.equals(trackerID) || currTracker.equals("")) {
                            prefs.edit().putBoolean("ForceRefresh", false).commit();
                            prefs.edit().putBoolean("ForceRefresh", true).commit();
                            Log.e("FIRE NEW DEVICE MESSAGE", "true" + " |" + messageType);
                            if (doFire) {
                                String typeDetails = "";
                                // Example: extra "gps" gives " (GPS) " between the two text parts.
                                // A missing extra throws here and is absorbed by the outer catch.
                                if (!stExtra.equals("")) {
                                    typeDetails = " (" + stExtra.toUpperCase() + ") ";
                                }
                                String addSnackText = "";
                                if (messageType.equals("add")) {
                                    addSnackText = getString(R.string.message_device_add_text_part1) + typeDetails + getString(R.string.message_device_add_text_part2);
                                } else {
                                    addSnackText = getString(R.string.message_device_delete_text_part1) + typeDetails + getString(R.string.message_device_delete_text_part2);
                                }
                                // The text is stored before ShowSnackbarInfo is toggled, so a
                                // listener reacting to the toggle reads the new text.
                                prefs.edit().putString("SnackbarInfoText", addSnackText).commit();
                                prefs.edit().putBoolean("ShowSnackbarInfo", false).commit();
                                prefs.edit().putBoolean("ShowSnackbarInfo", true).commit();
                                prefs.getBoolean("PushNotificationEnabled", true);
                            }
                        }
                    } else if (eventType.equals("device_update_message")) {
                        String currTracker = prefs.getString("CurrTracker", "");
                        // Unlike device_message, an empty CurrTracker does not match here, so the
                        // refresh is forced only for the tracker stored in CurrTracker.
                        if (currTracker.equals(trackerID)) {
                            prefs.edit().putBoolean("ForceRefresh", false).commit();
                            prefs.edit().putBoolean("ForceRefresh", true).commit();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Called when Firebase issues a new token. The token must be written to prefs before
     * updateTokenDB, because that method and its task read fbToken from prefs rather than from
     * this argument.
     */
    @Override
    public void onNewToken(String token) {
        prefs = this.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        Log.e(TAG, "Refreshed token");

        sendRegistrationToServer(token);
        prefs.edit().putString("fbToken", token).commit();
        //-- Update Server --
        Log.e("NewToken", "true");
        updateTokenDB();

        //-- Broadcast Refresh Task --
        prefs.edit().putBoolean("UpdateTokenDB", false).commit();
        prefs.edit().putBoolean("UpdateTokenDB", true).commit();
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.e(TAG, "Short lived task is done.");
    }

    private void sendRegistrationToServer(String token) {
    }

    private void sendNotification(String messageBody) {

    }

    /**
     * Plays a fixed alarm vibration once if the device has a vibrator; vib is fetched here when it
     * is still null.
     */
    private void messageVibe() {
        if (vib == null) {
            vib = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (vib.hasVibrator()) {
            // Values alternate off and on times in ms, starting with off: a 0 ms start, then four
            // pairs of 200 ms pulses 200 ms apart, the pairs separated by 500 ms. That is about
            // 3900 ms in all (600 + 3 × 1100).
            long[] pattern = {0, 200, 200, 200,
                    500, 200, 200, 200,
                    500, 200, 200, 200,
                    500, 200, 200, 200};
            // API 26 and later take a VibrationEffect plus alarm audio attributes, and older
            // releases use the array overload. The repeat index -1 plays the pattern once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes.Builder usage = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM);

                VibrationEffect vibEffect = VibrationEffect.createWaveform(pattern, -1);
                vib.vibrate(vibEffect, usage.build());
            } else {
                vib.vibrate(pattern, -1);
            }
        }
    }

    /**
     * Gates the token upload; the result comes from AppStatus.
     */
    public boolean checkOnline() {
        return AppStatus.getInstance(this).isOnline(this);
    }

    /**
     * Builds a form-encoded body in which each key and value is UTF-8 URL-encoded and pairs are
     * joined with '&'. Pair order follows HashMap iteration, not insertion. Example: os=android
     * and sound=1 may give "os=android&sound=1"; an empty map gives an empty string.
     */
    private String postDataStr(HashMap<String, String> postData) throws UnsupportedEncodingException {
        boolean first = true;
        StringBuilder postBuilder = new StringBuilder();
        Iterator itr = postData.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) itr.next();
            if (first)
                first = false;
            else
                postBuilder.append("&");
            postBuilder.append(URLEncoder.encode((String) mapEntry.getKey(), "UTF-8"));
            postBuilder.append("=");
            postBuilder.append(URLEncoder.encode((String) mapEntry.getValue(), "UTF-8"));
        }
        return postBuilder.toString();
    }

    /**
     * Holds the running upload so that a newer call can cancel it.
     */
    writeTaskToken writeTokenTask;

    /**
     * Starts a token upload only when AppStatus reports online and a non-empty token is stored;
     * otherwise it returns without scheduling anything.
     */
    private void updateTokenDB() {

        prefs = this.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);

        boolean canDo = checkOnline();
        //-- Check If Can Do --//
        if (canDo) {
            //-- Read State Settings --
            String fbToken = prefs.getString("fbToken", "");
            Log.e("CheckToken", "_" + (fbToken.length() > 0));
            //-- That is its token registered --
            if (!fbToken.equals("")) {
                Log.e("UpdateToken", "true");
                //-- Try To Upload Token --
                if (writeTokenTask != null) {
                    writeTokenTask.cancel(true);
                    writeTokenTask = null;
                }
                writeTokenTask = new writeTaskToken();
                Utils.executeAsyncTask(writeTokenTask);
            }
        }
    }

    /**
     * Uploads the stored token. onPreExecute refreshes prefs on the UI thread, doInBackground
     * POSTs and returns 0 or 1, and onPostExecute records a success.
     */
    private class writeTaskToken extends AsyncTask<Void, Void, Integer> {
        boolean error = false;

        @Override
        protected void onPreExecute() {

            error = false;
            Log.e("Write Token Task", "Started");
            prefs = MyFBService.this.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // 0 means the server answered 200 and 1 means any other HTTP status or a failed
            // connection.
            int reply = 0;
            String stURL = GeneralFunctions.serverAddress + "/API/updateToken.php";

            HashMap<String, String> postData = new HashMap<String, String>();
            // Every value comes from prefs, so the fbToken saved in onNewToken is what gets sent.
            String appPack = prefs.getString("appID", "");
            String userID = prefs.getString("UserID", "00000001");
            String fbToken = prefs.getString("fbToken", "");
            String updateTime = "" + System.currentTimeMillis();

            Locale deviceLocale = null;
            String lang;
            // API 24 and later expose a locale list whose first entry is the primary locale; older
            // releases have only the single locale field. Only the language code, such as "en", is
            // sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                deviceLocale = getResources().getConfiguration().getLocales().get(0);
            } else {
                deviceLocale = getResources().getConfiguration().locale;
            }
            lang = deviceLocale.getLanguage();

            // PlaySound is sent as "1" or "0" and defaults to on.
            boolean playSound = prefs.getBoolean("PlaySound", true);
            String stSwitch;
            if (playSound) {
                stSwitch = "1";
            } else {
                stSwitch = "0";
            }
            postData.put("lang", lang);
            postData.put("sound", stSwitch);
            postData.put("token", fbToken);
            postData.put("appid", appPack);
            postData.put("user", userID);
            postData.put("updatetime", updateTime);
            postData.put("os", "android");

            //-- HTTP Conn --
            try {
                URL url = new URL(stURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // Connecting gives up after 8000 ms with an IOException, which maps to reply 1.
                conn.setConnectTimeout(8000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(postData));

                // The body is flushed and the stream closed before getResponseCode, which
                // completes the request and waits for the status line.
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                conn.disconnect();
                //-- If Couldn't Write Token To Server --
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    reply = 1;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                reply = 1;
            }
            return reply;
        }

        @Override
        protected void onPostExecute(Integer flag) {

            // Only a 0 result counts as success. A failure leaves both stored markers unchanged,
            // so they keep the state of the last good upload.
            if (flag == 0) {
                //-- Check Initial --
                if (!prefs.getBoolean("InitialTokenUpdate", false)) {
                    prefs.edit().putBoolean("InitialTokenUpdate", true).commit();
                }
                //-- Update Last Update Time --
                prefs.edit().putLong("LastTokenUpdateTime", System.currentTimeMillis()).commit();
                Log.e("Write Token", "Success");
            }
        }
    }

    /**
     * Builds and shows one alert. Text, notification ID, icon and app mode are chosen by
     * eventType. The app-mode keys are then written for the UI and MainActivity, and the
     * notification is posted through a channel on API 26 and later, or through the legacy builder
     * before that.
     */
    private void addNewNotification(String eventType, String messageType, String trackerID, String trackerDescription, long timeStamp, String stLat, String stLng, String stExtra) {
        boolean loggedIn = false;
        loggedIn = prefs.getBoolean("LoggedIn", false);
        //-- If Not Logged In Don't Show Anything --
        if (loggedIn) {
            Log.e("NewAlarmNotification", "true");
            prefs = this.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
            // Request code for the PendingIntent: the current millis plus 101101, keeping the last
            // six digits so it fits an int (0 to 999999). Example: 1234567890123 + 101101 =
            // 1234567991224, giving 991224. Different codes give different PendingIntents, so
            // FLAG_UPDATE_CURRENT does not overwrite an earlier notification's extras.
            String timeUVString = System.currentTimeMillis() + notificationID + "";
            int timeUV = Integer.parseInt(timeUVString.substring(timeUVString.length() - 6, timeUVString.length()));
            long[] pattern = {0, 200, 200, 200,
                    500, 200, 200, 200,
                    500, 200, 200, 200,
                    500, 200, 200, 200};
            boolean playSound = prefs.getBoolean("PlaySound", true);
            String notifyTitle = "";
            String notifyText = "";
            int notifyID = 0;
            int iconResourceID = R.drawable.notify_icon_easytracking;
            float currLat = 0;
            float currLng = 0;
            // A parse failure, including a null lat or lng, leaves the coordinates at 0.
            try {
                currLat = Float.parseFloat(stLat);
                currLng = Float.parseFloat(stLng);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // stExtra is reshaped per type. device_message wraps it as " (X) ",
            // sos_alarm_ext_message maps "rvs" to the string the_aura_sensor and keeps other
            // values as they are, and the rest get a leading space and upper case, so "zone1"
            // becomes " ZONE1". A null stExtra throws here, and the caller's catch absorbs it.
            if (eventType.equals("device_message")) {
                if (stExtra.equals("")) {
                    stExtra = "";
                } else {
                    stExtra = " (" + stExtra.toUpperCase() + ") ";
                }
            } else if (eventType.equals("sos_alarm_ext_message")) {
                if (stExtra.equals("rvs")) {
                    stExtra = getString(R.string.the_aura_sensor);
                }
            } else {
                if (stExtra.equals("") || eventType.equals("device_message")) {
                    stExtra = "";
                } else {
                    stExtra = " " + stExtra.toUpperCase();
                }
            }
            String tagID = "";
            String numberID = "";

            // Only these five alarm types get an ID and tag; for device_message, numberID and
            // tagID stay empty.
            if (eventType.equals("sos_alarm_message") || eventType.equals("sos_alarm_ext_message") || eventType.equals("geofence_alarm_message") || eventType.equals("rtc_alarm_message") || eventType.equals("gps_hibernate_message")) {
                numberID = trackerID;
                // Keeps the last 8 characters so that the ID parses into an int. Example: tracker
                // 123456789012345 gives 89012345, and the tag becomes "89012345 | Van" when a
                // label was found.
                if (numberID.length() > 8) {
                    numberID = numberID.substring(numberID.length() - 8, numberID.length());
                }
                tagID = numberID;
                if (!trackerDescription.equals("")) {
                    tagID = tagID + " | " + trackerDescription;
                }
            }
            String appMode = "easytracking";
            boolean brdNewAlarm = false;
            //-- If New SOS Alarm --//
            if (eventType.equals("sos_alarm_message")) {
                notifyTitle = getString(R.string.message_sos_alarm_title);
                notifyText = getString(R.string.message_sos_alarm) + "\n" + getString(R.string.tracker_title) + ": " + tagID;
                try {
                    // The two SOS types use the eight digits as they are. Geofence, RTC and
                    // hibernate append "0" (for example 890123450), so those three share one ID
                    // per tracker and do not replace its SOS alert. Nine digits stay below the int
                    // maximum 2147483647. A non-numeric ID leaves notifyID at 0.
                    notifyID = Integer.parseInt(numberID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                appMode = "freealarm";
                // Sound flag for the broadcast and the legacy notification; only the two SOS types
                // set it.
                brdNewAlarm = playSound;
                //-- Save Tracker IMEI --//
                prefs.edit().putString("ChangeAppModeTracker", trackerID).commit();
                iconResourceID = R.drawable.notify_icon_freealarm;
            } else if (eventType.equals("sos_alarm_ext_message")) {
                notifyTitle = getString(R.string.message_sos_alarm_title);
                notifyText = stExtra + " " + getString(R.string.message_sos_alarm_ext) + "\n" + getString(R.string.tracker_title) + ": " + tagID;
                try {
                    notifyID = Integer.parseInt(numberID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                appMode = "freealarm";
                brdNewAlarm = playSound;
                //-- Save Tracker IMEI --//
                prefs.edit().putString("ChangeAppModeTracker", trackerID).commit();
                iconResourceID = R.drawable.notify_icon_freealarm;
            } else if (eventType.equals("geofence_alarm_message")) {
                if (messageType.equals("out")) {
                    notifyTitle = getString(R.string.message_geofence_exit_title);
                    notifyText = getString(R.string.geofence) + stExtra + " " + getString(R.string.message_geofence_out_part);
                } else {
                    notifyTitle = getString(R.string.message_geofence_entrance_title);
                    notifyText = getString(R.string.geofence) + stExtra + " " + getString(R.string.message_geofence_in_part);
                }
                notifyText = notifyText + "\n" + getString(R.string.tracker_title) + ": " + tagID;
                //-- GeofenceID --
                try {
                    notifyID = Integer.parseInt(numberID + "0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //-- Save Tracker IMEI --//
                prefs.edit().putString("ChangeAppModeTracker", trackerID).commit();
                iconResourceID = R.drawable.notify_icon_easytracking;
            } else if (eventType.equals("rtc_alarm_message")) {
                notifyTitle = getString(R.string.tracker_title) + " " + tagID + " " + getString(R.string.message_rtc_alarm_title);
                notifyText = getString(R.string.message_rtc_alarm) + "\n" + getString(R.string.tracker_title) + ": " + tagID;
                //-- RTCID --
                try {
                    notifyID = Integer.parseInt(numberID + "0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //-- Save Tracker IMEI --//
                prefs.edit().putString("ChangeAppModeTracker", trackerID).commit();
                iconResourceID = R.drawable.notify_icon_carprotec_fusion;
            } else if (eventType.equals("gps_hibernate_message")) {
                notifyTitle = getString(R.string.tracker_title) + " " + tagID + " - " + getString(R.string.message_gps_hibernate_title);
                notifyText = getString(R.string.message_gps_hibernate) + "\n" + getString(R.string.tracker_title) + ": " + tagID;
                //-- RTCID --
                try {
                    notifyID = Integer.parseInt(numberID + "0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                appMode = "freealarm";
                //-- Save Tracker IMEI --//
                prefs.edit().putString("ChangeAppModeTracker", trackerID).commit();
                iconResourceID = R.drawable.notify_icon_carprotec_fusion;
            } else if (eventType.equals("device_message")) {
                if (messageType.equals("add")) {
                    notifyTitle = getString(R.string.message_device_add_title);
                    notifyText = getString(R.string.message_device_add_text_part1) + stExtra + getString(R.string.message_device_add_text_part2);
                } else {
                    notifyTitle = getString(R.string.message_device_delete_title);
                    notifyText = getString(R.string.message_device_delete_text_part1) + stExtra + getString(R.string.message_device_delete_text_part2);
                }
                //-- Save Tracker IMEI --//
                notifyText = notifyText + "\n" + getString(R.string.tracker_title) + ": " + tagID;
                prefs.edit().putString("ChangeAppModeTracker", trackerID).commit();
                try {
                    // numberID is empty for device_message, so this parses "0", and each device
                    // notification uses ID 0 and replaces the previous one.
                    notifyID = Integer.parseInt(numberID + "0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                iconResourceID = R.drawable.picto_sensor;
            }

            Log.e("NotifyNo", "_" + notifyID);
            Log.e("NotifyUV", "_" + timeUV);

            // These keys hand the mode and tracker to the app. ChangeAppModeTracker is written
            // again here so it is set even for a type no branch matched. ChangeAppMode is toggled
            // last, so a listener sees the final values.
            prefs.edit().putString("ChangeAppModeMode", appMode).commit();
            prefs.edit().putString("ChangeAppModeTracker", trackerID).commit();
            //-- Set Trigger For Change App Mode --//
            prefs.edit().putBoolean("ChangeAppMode", false).commit();
            prefs.edit().putBoolean("ChangeAppMode", true).commit();

            //-- Create Drawable --//
            Bitmap largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), iconResourceID);
            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and delivers the extras
            // through onNewIntent instead of stacking a new instance. NEW_TASK is needed to start
            // an activity from a service context.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.putExtra("ChangeAppMode", true);
            notificationIntent.putExtra("AppMode", appMode);
            notificationIntent.putExtra("ChangeAppModeTracker", trackerID);
            // From API 31 a mutability flag is mandatory for PendingIntents. FLAG_UPDATE_CURRENT
            // refreshes the extras if a request code repeats.
            PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), timeUV, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Uri soundURI = null;
            // Notification channels exist from API 26 on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                soundURI = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.short_alarm);
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                // Posted on channel 210100 with the full text shown through BigTextStyle. Sound
                // comes from the channel, which is made silent below, and vibration comes from
                // messageVibe.
                Notification notification =
                        new NotificationCompat.Builder(getApplicationContext(), "210100")
                                .setContentTitle(notifyTitle)
                                .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(notifyText))
                                .setWhen(timeStamp)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setSmallIcon(iconResourceID)
                                .setContentIntent(intent)
                                .setAutoCancel(true)
                                .build();

                NotificationChannel notificationChannel1 = NotificationApiHelper.createChannel("210100", "4GC Notify Service 1", NotificationManager.IMPORTANCE_HIGH);
                NotificationChannel notificationChannel2 = NotificationApiHelper.createChannel("210200", "4GC Notify Service 2", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel1.setDescription("4GC Notify 1");
                // A null sound makes the channel silent.
                notificationChannel1.setSound(null, null);
                notificationChannel1.enableLights(true);
                notificationChannel1.setLightColor(Color.RED);
                notificationChannel2.setDescription("4GC Notify 2");
                notificationChannel2.setSound(null, null);
                notificationChannel2.enableLights(true);
                notificationChannel2.setLightColor(Color.BLUE);

                String app = "easytracking";
                // Only sos_alarm_message marks the broadcast as freealarm. sos_alarm_ext_message
                // and hibernate broadcast easytracking even though their appMode is freealarm.
                if (eventType.equals("sos_alarm_message")) {
                    app = "freealarm";
                }

                // The channel must exist before notify. Creating it again with the same ID keeps
                // the user's settings and only updates its name and description.
                manager.createNotificationChannel(notificationChannel1); //registers notification channel

                //-- Send Broadcast --//
                try {
                    // Broadcast action getting_data carries the text and app type, plus
                    // NewAlarm=true for the SOS types when PlaySound is on.
                    Intent sendAlarm = new Intent("getting_data");
                    sendAlarm.putExtra("AppType", app);
                    sendAlarm.putExtra("Content", notifyText);
                    if (brdNewAlarm) {
                        sendAlarm.putExtra("NewAlarm", true);
                    }
                    sendBroadcast(sendAlarm);
                    Log.e("NewAlarmBroadcast", "true");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // On API 26 and later each posted alert vibrates, whatever the PlaySound setting.
                messageVibe();

                // A notification with the same ID replaces the earlier one, following the ID rules
                // set per type.
                manager.notify(notifyID, notification);

            } else {
                // Before API 26, sound and vibration are set on the notification itself. The sound
                // is attached only for the SOS types with PlaySound on; otherwise soundURI stays
                // null.
                if (brdNewAlarm) {
                    soundURI = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/raw/short_alarm2");
                }
                Notification notification = new Notification.Builder(this)
                        .setContentTitle(notifyTitle)
                        .setContentText(notifyText)
                        .setWhen(timeStamp)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setSmallIcon(iconResourceID)
                        .setContentIntent(intent)
                        .setAutoCancel(true)
                        .setVibrate(pattern)
                        .setSound(soundURI)
                        .build();
                manager.notify(notifyID, notification);
            }

            if (playSound) {
                if (appMode.equals("freealarm")) {
                }
            }
        }
    }

    /**
     * Sets the audio mode and speaker, then schedules one play of short_alarm2 100 ms later
     * through a Handler on the calling thread. A looper is prepared first when the thread has
     * none, because new Handler() needs one.
     */
    public void playSoundAlarm() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        //-- Set Media Manager --
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);

        playSoundHandler = new Handler();
        playSoundRunnable = new Runnable() {
            public void run() {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                setSoundAlarm(R.raw.short_alarm2, 1);
            }
        };
        playSoundHandler.postDelayed(playSoundRunnable, 100);
    }

    /**
     * Creates a new player for the raw resource and starts it, with looping turned off so the
     * sound plays once.
     */
    public void setSoundAlarm(int soundID, int repeats) {
        //-- Set Media Manager --
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        int maxAudio = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // create returns a player that is already prepared, so start can follow directly; it
        // returns null if the resource cannot be opened.
        alarmSound = MediaPlayer.create(getApplicationContext(), soundID);
        alarmSound.start();
        alarmSound.setLooping(false);
    }
}
