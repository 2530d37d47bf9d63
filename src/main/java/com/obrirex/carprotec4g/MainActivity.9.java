package com.obrirex.carprotec4g;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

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

// Background write tasks that send account, tracker and notification changes
// to the server, then update the UI when each task finishes.
public class MainActivity extends AppCompatActivity
{
    private SharedPreferences prefs;
    private LinearLayoutCompat mainView;

    private WebView webView;

    private int appSDK;

    private String AppMode = "easytracking";
    private String appLang = "";

    private String sendPrenameInput      = "";
    private String sendSurnameInput      = "";
    private String sendEmailInput        = "";
    private String oldPasswordInput      = "";
    private String newPasswordInput      = "";
    private String updateCameraIMEI      = "";
    private String updateCameraLabel     = "";
    private String updateIMEI            = "";
    private String updateTrackerLabel    = "";

    private String addTrackerIMEI           = "";
    private String removeTrackerIMEI        = "";
    private String removeTrackerHistoryIMEI = "";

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
            String url_string = "https://api.fleetportal.example/4gapp/v1609/scripts/updatedata.php";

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

            if (Build.VERSION.SDK_INT >= 24)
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

                if (code != 200)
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
            String url_string = "https://api.fleetportal.example/4gapp/v1609/scripts/updateuserdata.php";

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

                if (code != 200)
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
            String url_string = "https://api.fleetportal.example/4gapp/v1609/scripts/updatepassword.php";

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

                if (code != 200)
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
            String url_string = "https://api.fleetportal.example/4gapp/v1609/scripts/updatecameraname.php";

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

                if (code != 200)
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
            String url_string = "https://api.fleetportal.example/4gapp/v1609/scripts/deletetrackerhistory.php";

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

                if (code != 200)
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
            String url_string = "https://api.fleetportal.example/4gapp/v1609/scripts/removetracker.php";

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

                if (code != 200)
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

                String webviewUrl = "https://api.fleetportal.example/4gapp/v1609/home_app.php?inapp=true&appmode=" + AppMode + "&appos=android&appsdk=" + appSDK + "&lang=" + appLang + "&trackerchange=true&newtracker=" + deviceid;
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
            String url_string = "https://api.fleetportal.example/4gapp/v1609/scripts/addnewtracker.php";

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

                if (code != 200)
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

                String webviewUrl = "https://api.fleetportal.example/4gapp/v1609/home_app.php?inapp=true&appmode=" + AppMode + "&appos=android&appsdk=" + appSDK + "&lang=" + appLang + "&trackerchange=true&newtracker=" + addTrackerIMEI;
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

}
