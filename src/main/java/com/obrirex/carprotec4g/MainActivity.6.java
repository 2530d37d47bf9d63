package com.obrirex.carprotec4g;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    private int appSDK;
    private LinearLayoutCompat mainView;
    private String AppMode = "easytracking";
    private String appLang = "";
    private String updateCameraIMEI = "";
    private String updateCameraLabel = "";
    private String updateIMEI = "";
    private String updateTrackerLabel = "";
    private String updateNoteID = "";
    private String updateNote = "";
    private boolean updateNoteHistory = false;
    private int updateNoteMarkerPos = 0;
    private boolean updateNoteDelete = false;
    private WebView webView;
    private SharedPreferences prefs;
    private writeTaskCameraName writeCameraNameTask;
    private writeTaskRemoveTrackerHistory removeTrackerHistoryTask;
    private writeTaskRemoveTracker removeTrackerTask;
    private writeTaskAddTracker addTrackerTask;
    private writeTaskNote writeNoteTask;
    private writeTaskTrackerMarker writeTrackerMarkerTask;
    private writeTaskTrackerName writeTrackerNameTask;
    /**
     * Edits one notification target, type "email" or "sms", at position typePos (1 or 2). Save
     * stores the text in prefs and pushes it to the page; Delete goes through a confirmation
     * dialog. Any other type gives an empty title and info text and stores nothing.
     */
    public void showEditDataValue(final String type, final int typePos, final String currValue){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.edit_value, null);
        TextView info = (TextView) dialogView.findViewById(R.id.editInfo);
        final EditText valueInput = (EditText) dialogView.findViewById(R.id.valueInput);
        String DialogTitle = "";
        String DialogInfoText = "";
        if(type.equals("email")){
            DialogTitle = getString(R.string.enter_email_value_title)+" "+typePos;
            DialogInfoText = getString(R.string.enter_email_value_text);
        }else if(type.equals("sms")){
            DialogTitle = getString(R.string.enter_sms_value_title)+" "+typePos;
            DialogInfoText = getString(R.string.enter_sms_value_text);
        }
        alertDialogBuilder.setTitle(DialogTitle);
        info.setText(DialogInfoText);
        valueInput.setText(currValue);
        valueInput.setSelection(currValue.length());
        alertDialogBuilder.setView(dialogView);
        // The null listener is replaced in onShow. Buttons exist only once the dialog is shown,
        // and a listener set on the Button itself stops the dialog from closing by itself, so each
        // handler calls dismiss when it is done.
        alertDialogBuilder.setPositiveButton(R.string.save, null);
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setCancelable(false);
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // This replaces the neutral listener set on the builder: Delete closes this dialog
                // and then, 100 ms later, asks for confirmation in a new dialog.
                Button acktivation = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
                acktivation.setTextColor(Color.parseColor("#DC3030"));
                acktivation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vibrate();
                        alert.dismiss();
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showAskDeleteInput(type,typePos);
                            }
                        }, 100);
                    }
                });

                // With nothing stored there is nothing to delete, so Delete is hidden.
                if(currValue.equals("")){
                    acktivation.setVisibility(View.GONE);
                }

                Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vibrate();
                        String newValue = valueInput.getText().toString();
                        String updateInfoText = "";
                        if(type.equals("email")){
                            // The enabled flag is set on every save of this type, even when the
                            // text entered is empty.
                            prefs.edit().putBoolean("NotificationMailEnabled",true).commit();
                            // Only positions 1 and 2 have a stored value; any other typePos just
                            // sets the enabled flag.
                            if(typePos == 1){
                                prefs.edit().putString("NotificationMailValue",newValue).commit();
                            }else if(typePos == 2){
                                prefs.edit().putString("NotificationMail2Value",newValue).commit();
                            }
                            updateInfoText = getString(R.string.entry_mail_stored);
                        }else if(type.equals("sms")){
                            prefs.edit().putBoolean("NotificationSMSEnabled",true).commit();
                            if(typePos == 1){
                                prefs.edit().putString("NotificationSMSValue",newValue).commit();
                            }else if(typePos == 2){
                                prefs.edit().putString("NotificationSMS2Value",newValue).commit();
                            }
                            updateInfoText = getString(R.string.entry_sms_stored);
                        }
                        updateDataDB();
                        // type and newValue go through jsString; typePos is an int, so it is
                        // inserted bare as a number literal.
                        webView.loadUrl("javascript:insertNewDataValueInput("+jsString(type)+", "+typePos+", "+jsString(newValue)+")");
                        Snackbar.make(mainView, updateInfoText, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        alert.dismiss();
                    }
                });
            }
        });
        alert.show();
    }
    private static String jsString(String value){
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('"');
        for(int i = 0; i < value.length(); i++){
            char c = value.charAt(i);
            if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')){
                sb.append(c);
            }else{
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for(int p = hex.length(); p < 4; p++){
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        sb.append('"');
        return sb.toString();
    }
    /**
     * Confirms and clears a stored notification target. The wording is chosen as "sms" or else
     * email, but a value is cleared only for type "email" or "sms" at position 1 or 2. The enabled
     * flag is left as it is.
     */
    public void showAskDeleteInput(final String type, final int typePos){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        String DialogTitle = "";
        String DialogInfoText = "";
        if(type.equals("sms")){
            DialogTitle = getString(R.string.enter_sms_value_title)+" "+typePos+" "+getString(R.string.delete).toLowerCase();
            DialogInfoText = "\n"+getString(R.string.ask_delete_sms_text);
        }else{
            DialogTitle = getString(R.string.enter_email_value_title)+" "+typePos+" "+getString(R.string.delete).toLowerCase();
            DialogInfoText = "\n"+getString(R.string.ask_delete_email_text);
        }
        alertDialogBuilder.setTitle(DialogTitle);
        alertDialogBuilder.setMessage(DialogInfoText);
        alertDialogBuilder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                String updateInfoText = "";
                if(type.equals("email")){
                    if(typePos == 1){
                        prefs.edit().putString("NotificationMailValue","").commit();
                    }else if(typePos == 2){
                        prefs.edit().putString("NotificationMail2Value","").commit();
                    }
                    updateInfoText = getString(R.string.email_deleted_text);
                }else if(type.equals("sms")){
                    if(typePos == 1){
                        prefs.edit().putString("NotificationSMSValue","").commit();
                    }else if(typePos == 2){
                        prefs.edit().putString("NotificationSMS2Value","").commit();
                    }
                    updateInfoText = getString(R.string.sms_deleted_text);
                }
                updateDataDB();
                // A deletion always sends an empty string literal to the page, the same call a
                // save uses.
                webView.loadUrl("javascript:insertNewDataValueInput("+jsString(type)+", "+typePos+", \"\")");
                Snackbar.make(mainView, updateInfoText, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
    /**
     * Edits or deletes the note noteID of tracker imei. The Delete button exists only when there
     * is a note already.
     */
    public void showEditNoteDialog(final String imei, final String noteID, final String inputNote, final boolean noteHistory, final int posMarker){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.enter_note));
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.edit_note, null);
        final EditText noteInput = (EditText) dialogView.findViewById(R.id.noteInput);
        noteInput.setText(inputNote);
        noteInput.setSelection(inputNote.length());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setPositiveButton(R.string.save, null);
        // This condition must match the one in onShow: without a neutral button getButton returns
        // null.
        if(!inputNote.equals("")){
            alertDialogBuilder.setNeutralButton(R.string.delete, null);
        }
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setCancelable(false);
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vibrate();
                        String newNote = noteInput.getText().toString();
                        // updateNote takes only the delete flag, so the note details travel in
                        // these fields and must be set before it is called.
                        updateIMEI = imei;
                        updateNoteID = noteID;
                        updateNoteHistory = noteHistory;
                        updateNote = newNote;
                        updateNoteMarkerPos = posMarker;
                        updateNote(false);
                        alert.dismiss();
                    }
                });
                if(!inputNote.equals("")){
                    Button neutral = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
                    neutral.setTextColor(Color.RED);
                    neutral.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            vibrate();
                            updateIMEI = imei;
                            updateNoteID = noteID;
                            updateNoteHistory = noteHistory;
                            // A delete sends an empty note, whatever is in the input.
                            updateNote = "";
                            updateNoteMarkerPos = posMarker;
                            updateNote(true);
                            alert.dismiss();
                        }
                    });
                }
            }
        });
        alert.show();
    }
    /**
     * Adds a tracker by a 6 or 8 character ID. The dialog stays open on any input error and closes
     * only once the add has started.
     */
    public void showAddTrackerDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.add_tracker_title));
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.add_tracker_dialog, null);
        final EditText trackerInput = (EditText) dialogView.findViewById(R.id.trackerInput);
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setPositiveButton(R.string.save, null);
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setCancelable(false);
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String loop_tracker = "";
                        ArrayList<String> zArr = new ArrayList<>();
                        // known trackers are compared by the last 8 characters of their id
                        for(int z = 0; z < GeneralFunctions.trackerArray.size(); z++){
                            loop_tracker = GeneralFunctions.trackerArray.get(z);
                            if(loop_tracker.length() > 8){
                                loop_tracker = loop_tracker.substring(loop_tracker.length() - 8, loop_tracker.length());
                            }
                            zArr.add(loop_tracker);
                            Log.e("ThisID: ",loop_tracker);
                        }
                        vibrate();
                        final String newTrackerid = trackerInput.getText().toString();
                        if(!newTrackerid.equals("")){
                            // Length is the only format check; the characters themselves are not
                            // checked.
                            if(newTrackerid.length() == 6
                                    || newTrackerid.length() == 8){
                                if(zArr.contains(newTrackerid)){
                                    showToast(getString(R.string.add_tracker_error4),"info");
                                }else{
                                    // The progress indicator appears at once; readTrackerdata runs
                                    // 1 s later on this thread's Handler.
                                    showProgress(getString(R.string.adding_tracker), false);
                                    final Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            readTrackerdata(newTrackerid);
                                        }
                                    }, 1000);
                                    alert.dismiss();
                                }
                            }else{
                                showToast(getString(R.string.add_tracker_error2),"info");
                            }
                        }else{
                            showToast(getString(R.string.add_tracker_error3),"info");
                        }
                    }
                });
            }
        });
        alert.show();
    }
    /**
     * Only the label is read back when saving; the IMEI field is filled in but saved from the imei
     * argument.
     */
    public void showEditTrackerNameDialog(final String imei, final String label){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.edit_tracker_name));
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.edit_tracker, null);
        final TextView imeiTitle = (TextView) dialogView.findViewById(R.id.imeiTitle);
        final TextView labelTitle = (TextView) dialogView.findViewById(R.id.labelTitle);
        final EditText imeiInput = (EditText) dialogView.findViewById(R.id.imeiInput);
        final EditText labelInput = (EditText) dialogView.findViewById(R.id.labelInput);
        imeiInput.setText(imei);
        labelInput.setText(label);
        labelInput.setSelection(label.length());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setPositiveButton(R.string.save, null);
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setCancelable(false);
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vibrate();
                        String newLabel = labelInput.getText().toString();
                        updateIMEI = imei;
                        updateTrackerLabel = newLabel;
                        // The target and label are set in fields first because updateTrackerName
                        // takes no arguments.
                        startProgressSensorEdit();
                        updateTrackerName();
                        alert.dismiss();
                    }
                });
            }
        });
        alert.show();
    }
    /**
     * Same flow as the tracker name dialog, with no progress indicator; the camera fields carry
     * the IMEI and label.
     */
    public void showEditCameraNameDialog(final String imei, final String label){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.edit_camera_name));
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.edit_camera, null);
        final TextView imeiTitle = (TextView) dialogView.findViewById(R.id.imeiTitle);
        final TextView labelTitle = (TextView) dialogView.findViewById(R.id.labelTitle);
        final EditText imeiInput = (EditText) dialogView.findViewById(R.id.imeiInput);
        final EditText labelInput = (EditText) dialogView.findViewById(R.id.labelInput);
        imeiInput.setText(imei);
        labelInput.setText(label);
        labelInput.setSelection(label.length());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setPositiveButton(R.string.save, null);
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                vibrate();
                dialog.dismiss();
            }
        });
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setCancelable(false);
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vibrate();
                        String newLabel = labelInput.getText().toString();
                        updateCameraIMEI = imei;
                        updateCameraLabel = newLabel;
                        updateCameraName();
                        alert.dismiss();
                    }
                });
            }
        });
        alert.show();
    }
    /**
     * The shared update fields are read by the task, not passed in. When offline nothing is
     * written, only a Snackbar is shown, and those fields keep their new values.
     */
    private void updateCameraName(){
        if(checkOnline()){
            Log.e("UpdateCameraName", "true");
            // Any earlier run of this kind is cancelled and dropped so at most one runs at a time;
            // a fresh task object is made for every run.
            if (writeCameraNameTask != null) {
                writeCameraNameTask.cancel(true);
                writeCameraNameTask = null;
            }
            writeCameraNameTask = new writeTaskCameraName();
            Utils.executeAsyncTask(writeCameraNameTask);
        }else{
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }
    private void doRemoveTrackerHistory(){
        if(checkOnline()){
            Log.e("removeTrackerHistory", "true");
            if (removeTrackerHistoryTask != null) {
                removeTrackerHistoryTask.cancel(true);
                removeTrackerHistoryTask = null;
            }
            removeTrackerHistoryTask = new writeTaskRemoveTrackerHistory();
            Utils.executeAsyncTask(removeTrackerHistoryTask);
        }else{
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }
    private void doRemoveTracker(){
        if(checkOnline()){
            Log.e("removeTracker", "true");
            if (removeTrackerTask != null) {
                removeTrackerTask.cancel(true);
                removeTrackerTask = null;
            }
            removeTrackerTask = new writeTaskRemoveTracker();
            Utils.executeAsyncTask(removeTrackerTask);
        }else{
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }
    private void doAddTracker(){
        if(checkOnline()){
            Log.e("AddTracker", "true");
            if (addTrackerTask != null) {
                addTrackerTask.cancel(true);
                addTrackerTask = null;
            }
            addTrackerTask = new writeTaskAddTracker();
            Utils.executeAsyncTask(addTrackerTask);
        }else{
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }
    /**
     * updateNoteDelete is set only when online, so offline it keeps its previous value.
     */
    private void updateNote(boolean delete){
        if(checkOnline()){
            updateNoteDelete = delete;
            Log.e("UpdateNote", "true");
            if (writeNoteTask != null) {
                writeNoteTask.cancel(true);
                writeNoteTask = null;
            }
            writeNoteTask = new writeTaskNote();
            Utils.executeAsyncTask(writeNoteTask);
        }else{
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }
    private void updateTrackerMarker(){
        if(checkOnline()){
            Log.e("UpdateTrackerMarker", "true");
            if (writeTrackerMarkerTask != null) {
                writeTrackerMarkerTask.cancel(true);
                writeTrackerMarkerTask = null;
            }
            writeTrackerMarkerTask = new writeTaskTrackerMarker();
            Utils.executeAsyncTask(writeTrackerMarkerTask);
        }else{
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }
    private void updateTrackerName(){
        if(checkOnline()){
            Log.e("UpdateTrackerName", "true");
            if (writeTrackerNameTask != null) {
                writeTrackerNameTask.cancel(true);
                writeTrackerNameTask = null;
            }
            writeTrackerNameTask = new writeTaskTrackerName();
            Utils.executeAsyncTask(writeTrackerNameTask);
        }else{
            Snackbar.make(mainView, "Offline", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }
    /**
     * Handles an intent that switches the app mode. Returns true only when the page was reloaded.
     */
    private boolean checkNewIntent(Bundle extras){
        boolean updateMode = false;
        if (extras != null) {
            Log.e("NewIntent", "true");
            if (extras.containsKey("ChangeAppMode")) {
                Log.e("NewIntentCAM", "true");
                // The default matches the initial value of AppMode.
                String nwAppMode = extras.getString("AppMode", "easytracking");
                String nwAppModeTracker = extras.getString("ChangeAppModeTracker", "");
                // With no tracker in the intent, a tracker stored under ChangeAppModeTracker in
                // prefs is used.
                if(nwAppModeTracker.equals("")){
                    nwAppModeTracker = prefs.getString("ChangeAppModeTracker", "");
                }
                Log.e("NewIntentAM", nwAppMode);
                Log.e("NewIntentTracker", nwAppModeTracker);
                String oldAppMode = AppMode;
                AppMode = nwAppMode;
                // The tracker is compared with CurrTracker. An empty new tracker still counts as a
                // change when one is stored, and then CurrTracker is set to empty.
                String oldAppModeTracker = prefs.getString("CurrTracker","");
                String newTrackerClause = "";
                // The page reloads only when the mode or the tracker differs, so repeating the
                // same intent does nothing.
                if(!oldAppMode.equals(AppMode)
                        || !nwAppModeTracker.equals(oldAppModeTracker)){
                    if(!AppMode.equals(oldAppMode)){
                        prefs.edit().putString("AppMode",AppMode).commit();
                    }
                    if(!nwAppModeTracker.equals(oldAppModeTracker)){
                        prefs.edit().putString("CurrTracker",nwAppModeTracker).commit();
                    }
                    if (!nwAppModeTracker.equals("")) {
                        newTrackerClause = "&trackerchange=true&newtracker="+nwAppModeTracker;
                        // The stored pending tracker is cleared once used so a later intent does
                        // not apply it again.
                        prefs.edit().putString("ChangeAppModeTracker", "").commit();
                    }
                    updateMode = true;
                }
                if(updateMode){
                    // newTrackerClause is empty unless a tracker was given, so the URL then ends
                    // with the lang parameter.
                    String targetURL = "https://4g.example/4gapp/v1609/home_app.php?inapp=true&appmode="+AppMode+"&appos=android&appsdk="+appSDK+"&lang="+appLang+newTrackerClause;
                    // The URL is saved before loading so the saved URL is the one now showing.
                    saveLastURL(targetURL);
                    webView.loadUrl(targetURL);
                    setLoadRefresh();
                    setBarMode();
                    setMenuItems();
                }
            } else if (extras.containsKey("ChangeAppModeAlarm")) {
                Log.e("NewIntentCAMA", "true");
                String nwAppMode = extras.getString("AppModeAlarm", "freealarm");
                String nwAppModeTracker = extras.getString("ChangeAppModeAlarmTracker", "");
                Log.e("NewIntentAMA", nwAppMode);
                Log.e("NewIntentATracker", nwAppModeTracker);
                AppMode = nwAppMode;
                prefs.edit().putString("AppMode",AppMode).commit();
                updateMode = true;
                if(updateMode){
                    String targetURL = "https://4g.example/4gapp/v1609/home_app.php?inapp=true&appmode="+AppMode+"&appos=android&appsdk="+appSDK+"&lang="+appLang;
                    saveLastURL(targetURL);
                    webView.loadUrl(targetURL);
                    setLoadRefresh();
                    setBarMode();
                    setMenuItems();
                }
            }
        }
        return updateMode;
    }
}
