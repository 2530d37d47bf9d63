package com.obrirex.carprotec4g;
import android.content.SharedPreferences;
import android.net.SSLCertificateSocketFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.snackbar.Snackbar;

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
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    private SharedPreferences prefs;
    private LinearLayoutCompat mainView;

    /**
     * Both read tasks write the raw response here on the background thread before parsing it. Two
     * reads running at once would overwrite each other's text.
     */
    private String jsonResult;

    /**
     * These update fields are the inputs of the background tasks below. A task reads them when it
     * runs, not when it is created. A caller sets them before execute() and leaves them alone
     * until the task finishes, because onPostExecute and the delayed runnables read them again
     * later.
     */
    private String updateIMEI = "";
    private String updateTrackerLabel = "";
    private String updateMarker = "";
    private String updateNoteID = "";
    private boolean updateNoteHistory = false;
    private String updateNote = "";
    private int updateNoteMarkerPos = 0;
    private boolean updateNoteDelete = false;
    private boolean userDataChanged = false;
    private boolean trackerDataFound = false;
    private boolean emailExist = false;

    private String updateSensorID = "";
    private String updateSensorName = "";
    private String updateSensorType = "";

    /**
     * Posts the note in updateNote for updateIMEI and updateNoteID. On success it inserts the note
     * into the web page and shows an edit or delete message. doInBackground returns 0 on success
     * and 1 on any failure.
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

            HashMap CP = new HashMap<>();
            // With no stored UserID an empty string is sent, and the request still goes out.
            String userID = prefs.getString("UserID", "");
            CP.put("userid", userID);
            CP.put("imei", updateIMEI);
            CP.put("noteid", updateNoteID);
            CP.put("note", updateNote);

            Log.e("Values", userID + "|" + updateIMEI + "|" + updateNoteID + "|" + updateNote);

            try {
                URL url = new URL("https://4g.tracker.example/4gapp/v1609/scripts/updatenote.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // Only the connect phase is limited, to 8 s. The read uses the connection's
                // default timeout.
                conn.setConnectTimeout(8000);

                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(CP));
                writer.flush();
                // The body must be complete before getResponseCode, which sends the request and
                // waits for the reply. Closing the writer also closes os.
                writer.close();
                os.close();

                // Only the status is checked. Any code other than 200, including other 2xx codes,
                // counts as failure, and the response body is never read.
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
                // The delete message replaces the edit message only when updateNoteDelete is set.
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
     * Posts updateMarker for updateIMEI with the stored user ID and token. On success the tracker
     * view is refreshed and a message is shown. Failures are only logged.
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

            HashMap CP = new HashMap<>();
            String userID = prefs.getString("UserID", "");
            String fbToken = prefs.getString("fbToken", "");
            CP.put("userid", userID);
            CP.put("token", fbToken);
            CP.put("imei", updateIMEI);
            CP.put("marker", updateMarker);

            try {
                URL url = new URL("https://4g.tracker.example/4gapp/v1609/scripts/updatetrackermarker.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000);

                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(CP));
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
     * Same flow as the marker task, sending updateTrackerLabel as tname.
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

            HashMap CP = new HashMap<>();
            String userID = prefs.getString("UserID", "");
            String fbToken = prefs.getString("fbToken", "");
            CP.put("userid", userID);
            CP.put("token", fbToken);
            CP.put("imei", updateIMEI);
            CP.put("tname", updateTrackerLabel);

            Log.e("Values", userID + "|" + updateIMEI + "|" + updateTrackerLabel);

            try {
                URL url = new URL("https://4g.tracker.example/4gapp/v1609/scripts/updatetrackername.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000);

                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(CP));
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
     * Asks the URL in params[0] whether an email exists. The answer is left in emailExist, and
     * nothing is returned to the caller through onPostExecute.
     */
    private class JsonCheckEmailExistTask extends AsyncTask<String, Void, String> {

        boolean error = false;

        @Override
        protected void onPreExecute() {
            Log.e("check email exist", "started");

            // Cleared before each run so that a true left over from an earlier check cannot
            // survive a failed request.
            emailExist = false;
            error = false;
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                String url_string = params[0];
                URL url = new URL(url_string);
                // The cast requires params[0] to be an https URL. Any other scheme throws
                // ClassCastException, which ends in the generic Exception branch with error set.
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                // Only connecting is limited, to 5 s. Reading the response is not given a timeout
                // here.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                // A timeout of 0 means no handshake timeout, and null means no SSL session cache
                // is used.
                urlConnection.setSSLSocketFactory(SSLCertificateSocketFactory.getDefault(0, null));
                urlConnection.connect();

                // A status of 400 or above makes getInputStream throw, which lands in the
                // IOException branch.
                InputStream inputStream = urlConnection.getInputStream();

                StringBuilder jsonSB;

                if (inputStream != null) {
                    jsonSB = inputStreamToString(inputStream);
                    String numStr = jsonSB.toString();

                    // The lines are joined without separators, so a body of "1" followed by a
                    // newline still counts. A body of " 1" or "true" does not. The result stays in
                    // emailExist, and onPostExecute does nothing with it.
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
         * Reads the whole body line by line and drops the line breaks, so "a\nb" becomes "ab". The
         * reader uses the platform default charset. If a read fails, the text read so far is
         * returned and error is set.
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

    /**
     * Fetches tracker data from params[0], stores it in jsonResult and parses it with ListTracker
     * on the background thread. A found tracker leads to doAddTracker after 1 s. Any other outcome
     * hides the progress display and shows the add-tracker error.
     */
    private class JsonReadTrackerTask extends AsyncTask<String, Void, String> {

        boolean error = false;

        @Override
        protected void onPreExecute() {
            Log.e("read tracker data", "started");

            // Reset so that only a result from this run can count as found.
            trackerDataFound = false;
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

        @Override
        protected void onPostExecute(String result) {

            Log.e("read tracker data", "finished");

            if (!error) {
                if (trackerDataFound) {
                    // Handler() binds to the thread that creates it. onPostExecute runs on the
                    // main thread, so doAddTracker runs there 1000 ms later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            doAddTracker();
                        }
                    }, 1000);
                    // Reset right after posting, since the runnable does not read it and the next
                    // run must start from false.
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
     * Fetches user data and parses it with ListUser. The view is refreshed only when that run set
     * userDataChanged, and errors produce no message.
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

        @Override
        protected void onPostExecute(String result) {

            Log.e("read user data", "finished");

            if (!error) {
                // Refresh happens only when the request succeeded and the parse reported a change.
                // The flag is then cleared for the next run.
                if (userDataChanged) {
                    makeRefresh();
                    setLoadRefresh();
                    userDataChanged = false;
                }
            }
        }
    }

    /**
     * Posts the sensor ID, name and type for updateIMEI. The result is only logged.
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

            HashMap CP = new HashMap<>();
            String userID = prefs.getString("UserID", "");
            String fbToken = prefs.getString("fbToken", "");
            CP.put("userid", userID);
            CP.put("token", fbToken);
            CP.put("imei", updateIMEI);
            CP.put("sid", updateSensorID);
            CP.put("sname", updateSensorName);
            CP.put("stype", updateSensorType);

            try {
                URL url = new URL("https://4g.tracker.example/4gapp/v1609/scripts/updatesensor.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000);

                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(CP));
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
     * Posts set_default with value 2 for updateIMEI, then requests the paired device list after 2
     * s.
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

            HashMap CP = new HashMap<>();
            CP.put("imei", updateIMEI);
            CP.put("param", "set_default");
            CP.put("value", "2");

            Log.e("Values", updateIMEI);
            Log.e("WriteURL", "https://4g.tracker.example/4gapp/v1609/scripts/sendsetcarprotec2.php");

            try {
                URL url = new URL("https://4g.tracker.example/4gapp/v1609/scripts/sendsetcarprotec2.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000);

                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(CP));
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

                        // updateIMEI is read when the runnable fires, not when it was posted, so a
                        // change made within the 2 s delay is picked up.
                        getPairedDevices(updateIMEI);
                    }
                }, 2000);
            } else {
                Log.e("Delete Devices", "Error");
            }
        }
    }

    /**
     * Posts updateIMEI only and ignores the response body. After 3 s, readDeleteDevicesSuccess is
     * called with updateIMEI as it stands at that moment.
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

            HashMap CP = new HashMap<>();
            CP.put("imei", updateIMEI);

            Log.e("Values", updateIMEI);
            Log.e("WriteURL", "https://4g.tracker.example/4gapp/v1609/scripts/sendgetallpaircarprotec2.php");

            try {
                URL url = new URL("https://4g.tracker.example/4gapp/v1609/scripts/sendgetallpaircarprotec2.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(8000);

                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postDataStr(CP));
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
}
