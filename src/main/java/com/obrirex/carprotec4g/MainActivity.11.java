package com.obrirex.carprotec4g;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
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
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class MainActivity extends AppCompatActivity {

    private Handler readCarproDelayHandler;
    private Runnable readCarproDelayRunnable;
    private Handler sendGetDelayHandler;
    private Runnable sendGetDelayRunnable;

    /**
     * Checks whether a device deletion took effect. onPreExecute and onPostExecute run on the UI
     * thread and doInBackground on a worker thread, so the outcome is handed over through the
     * error field and shared activity fields, not the return value.
     */
    private class readDeleteDevicesTaskSuccess extends AsyncTask<String, Void, String> {

        boolean error;

        @Override
        protected void onPreExecute() {
            Log.e("Read del dev success", "started");
            // Cleared before the request so that a true value left over from an earlier run cannot
            // be read in onPostExecute.
            DeleteDevicesSuccess = false;
            error = false;
        }


        @Override
        protected String doInBackground(String... strings) {

            String urlRead = strings[0];
            try {
                URL url = new URL(urlRead);
                // The cast works only for an https URL; any other scheme throws
                // ClassCastException, which the final catch turns into error = true.
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                // Only connecting is limited to 5000 ms; no read timeout is set.
                con.setConnectTimeout(5000);
                con.setRequestMethod("GET");
                con.setDoInput(true);
                con.connect();
                // An HTTP error status makes getInputStream throw an IOException, so such a status
                // also ends up as error = true.
                InputStream inputStream = con.getInputStream();
                if (inputStream != null) {
                    StringBuilder result = inputStreamToString(inputStream);
                    // jsonResult is shared by every read task and overwritten by each one, so the
                    // List method has to run right after this write, in the same background call.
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
            // The result is always null; onPostExecute decides only from error and the shared
            // flags.
            return null;
        }

        /**
         * readLine drops line breaks, so a multi-line body arrives as one joined string. On a read
         * failure the partial text is still returned and parsed, with error set.
         */
        private StringBuilder inputStreamToString(InputStream is) {

            String rLine;
            StringBuilder answer = new StringBuilder();
            // No charset is given, so the platform default is used, which is UTF-8 on Android.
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
            Log.e("Read del devs success", "finished");
            // When error is set nothing is shown or refreshed.
            if(!error) {
                if(DeleteDevicesSuccess) {
                    // A Handler made here binds to the UI looper because onPostExecute runs on the
                    // UI thread. The runnable fires after 1000 ms and does not read the flag, so
                    // clearing it straight after posting is fine.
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
            // Reset first, so a run that fails cannot leave an older true in place.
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

        @Override
        protected void onPostExecute(String result) {
            Log.e("Read ota version", "finished");
            // The progress indicator closes after 1000 ms and every dialog below waits 1500 ms, so
            // the dialog always appears about 500 ms after the progress has gone.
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
     * Asks the server to start a firmware update for updateIMEI. A 200 answer starts a polling
     * chain: get-message after 45 s, a data read 10 s later, and at most one retry of both.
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

            String apiURL = "https://4g.vehicle-alarm.example/ota/firmware/carprotec/startotacarprotec.php";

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
                // getOutputStream opens the connection itself, so no connect call is needed. The
                // writer must be closed before getResponseCode so the body is complete.
                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(values));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = httpURLConnection.getResponseCode();

                httpURLConnection.disconnect();

                // Only 200 counts as success; any other code, including other 2xx codes, returns
                // 1.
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
            // Failure is only logged; nothing further is scheduled.
            if (result == 0) {
                Log.e("Install OTA", "Success");
                // Each accepted install starts with a fresh retry budget, so readDataTaskCarprotec
                // may retry once more.
                OTAUpdateTries = 0;
                // Drops a get-message still pending from an earlier install, so two installs in a
                // row queue only one poll.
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
                // With the 10000 ms delay in sendTaskGetMessageCarprotec, the first version check
                // runs about 55 s after the install was accepted.
                sendGetDelayHandler.postDelayed(sendGetDelayRunnable, 45000);
            } else {
                Log.e("Install OTA", "Error");
            }
        }
    }

    /**
     * Same POST pattern as installTaskOTA, with only imei in the body. On success the version data
     * is read 10000 ms later.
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

            String apiURL = "https://4g.vehicle-alarm.example/4gapp/v1609/scripts/sendgetcarprotec2.php";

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
                // The handler and runnable are kept in fields so the pending read can be cancelled
                // through removeCallbacks.
                readCarproDelayHandler.postDelayed(readCarproDelayRunnable, 10000);
            } else {
                Log.e("Get Message", "Error");
            }
        }
    }

    /**
     * Reads the tracker version after an OTA install and decides among success, one retry, and
     * failure.
     */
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

        @Override
        protected void onPostExecute(String result) {
            Log.e("Read del devs success", "finished");
            if(!error) {
                // The success dialog waits 1000 ms, and the flag is cleared at once so a later
                // read starts from false.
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
                    // Tries goes from 0 to 1, so one extra get-message plus read cycle (about 10 s
                    // more) runs before failure is shown. Installs are not repeated.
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
     * Sends a set command (param siren_enable, value 1) for updateIMEI. HashMap gives no fixed
     * order, so the encoded body may list the three fields in any order.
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

            String apiURL = "https://4g.vehicle-alarm.example/4gapp/v1609/scripts/sendsetcarprotec2.php";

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
                // The device gets 6000 ms to apply the setting before it is read back.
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

    /**
     * Reads the setting back after enableTaskSiren and reports whether it took effect.
     */
    private class readEnableSirenTaskSuccess extends AsyncTask<String, Void, String> {

        boolean error;

        @Override
        protected void onPreExecute() {
            Log.e("Read en siren success", "started");
            // Cleared before the request, as in the delete check, so only this run's parse can
            // make it true.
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

        @Override
        protected void onPostExecute(String result) {
            Log.e("Read en siren success", "finished");
            // The save progress closes before any branch, so it ends on success, failure and error
            // alike.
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

    /**
     * Written on worker threads by every read task and read by the List methods.
     */
    private String jsonResult;

    /**
     * Sent as imei by every POST task and used for the siren read-back. Empty until a device is
     * chosen.
     */
    private String updateIMEI = "";

    private boolean DeleteDevicesSuccess = false;

    private boolean isNewVersion = false;
    private boolean OTAUpdateSuccess = false;
    /**
     * Retry counter for the OTA version check; 0 after an accepted install, with at most one
     * retry.
     */
    private int OTAUpdateTries = 0;

    private boolean EnableSirenSuccess = false;

}
