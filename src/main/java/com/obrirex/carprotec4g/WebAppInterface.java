/*
 * Bridges a web page shown in a WebView to the native app: each @JavascriptInterface method is
 * callable from page script and receives only strings, booleans, ints or string arrays. Almost
 * every method does no UI work itself; it commits its arguments to the private "Carprotec4G_Prefs"
 * preferences file and then flips a boolean request key from false to true, leaving the action to
 * whatever code observes that file. The exception is the spreadsheet export, where downloadExport
 * passes through getBase64FromBlobData to convertBase64StringToExcelAndStoreIt. That method
 * decodes the base64 data, saves it to the public Downloads folder and opens a viewer. The shared
 * preferences file is the only state the methods share, and within each method the payload keys
 * are written before the request key.
 */
package com.obrirex.carprotec4g;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;

public class WebAppInterface {
    /**
     * Context used to open the preferences file, reach the content resolver, show toasts and start
     * the viewer activity; it is set once in the constructor and every method depends on it.
     */
    Context mContext;

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c) {
        // The context is kept as given, so every later call uses this exact instance.
        mContext = c;
    }

    /** Store the exported excel data from the web page and open it */
    @JavascriptInterface
    public void downloadExport(final String base64Data, final String fileType) {
        //@JavascriptInterface is mandatory
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        // Only IOException from the save path is turned into a toast here; an unchecked exception,
        // such as the IllegalArgumentException that Base64.decode throws on malformed input, or a
        // NullPointerException from a null fileType, propagates to the caller.
        try {
            getBase64FromBlobData(base64Data, fileType);
        } catch (IOException e) {
            // The message text comes from the string resource export_error, not from the
            // exception.
            Toast.makeText(mContext, R.string.export_error, Toast.LENGTH_SHORT).show();
        }
    }




    /**
     * Public entry point for the export path; it adds nothing itself and lets any IOException from
     * writing the file reach its caller.
     */
    public void getBase64FromBlobData(String base64Data, String fileType) throws IOException {
        convertBase64StringToExcelAndStoreIt(base64Data, fileType);
    }

    //Returns javascript that reads the passed blob url as base64 data
    public static String getBase64StringFromBlobUrl(String blobUrl) {
        // Only strings beginning with "blob" get the fetch script; any other URL yields a script
        // that just logs to the page console, and a null argument throws NullPointerException.
        if(blobUrl.startsWith("blob")){
            // The returned javascript: URL issues an asynchronous GET for the blob, asks for the
            // response as a Blob, and, only on HTTP status 200, reads it with
            // FileReader.readAsDataURL. The result is a "data:<mime>;base64,<payload>" string,
            // which is handed to a page-side object named Android.
            return "javascript: var xhr=new XMLHttpRequest();xhr.open('GET', '"+ blobUrl +"', true);xhr.setRequestHeader('Content-type','application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;charset=UTF-8');xhr.responseType = 'blob';xhr.onload = function(e) {    if (this.status == 200) {        var blobPdf = this.response;        var reader = new FileReader();        reader.readAsDataURL(blobPdf);        reader.onloadend = function() {            base64data = reader.result;            Android.getBase64FromBlobData(base64data);        }    }};xhr.send();";
        }
        // Produces a harmless script, so a caller can load the result without first checking the
        // URL type.
        return "javascript: console.log('It is not a Blob URL');";
    }

    /**
     * Decodes an xlsx export and stores it under a fixed name in Downloads, using MediaStore from
     * Android 10 (Q) on and a direct file path before that, then asks the system to open it.
     * IOException from opening or writing the output propagates to the caller.
     */
    private void convertBase64StringToExcelAndStoreIt(String base64Data, String fileType) throws IOException
    {
        // The name depends only on fileType: "freealarm" gives DataExportFreealarm.xlsx, and any
        // other value, including an empty string, gives DataExport.xlsx; a null fileType throws
        // because equals is called on it.
        String filename = "DataExport.xlsx";
        if(fileType.equals("freealarm")) {
            filename = "DataExportFreealarm.xlsx";
        }
        Log.e("base64Data", base64Data);
        DateFormat df = DateFormat.getDateTimeInstance();
        String timestamp = df.format(new Date());
        // Strips the data-URL header that FileReader adds, so
        // "data:application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;base64,XYZ"
        // becomes "XYZ". The pattern is applied as a regular expression and only the first match
        // is removed. A header with any other MIME type stays in place and reaches the decoder.
        base64Data = base64Data.replaceFirst("data:application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;base64,","");
        // Base64.DEFAULT tolerates line breaks in the input; anything that is not valid base64
        // makes decode throw IllegalArgumentException.
        byte[] excelAsBytes = Base64.decode(base64Data, Base64.DEFAULT);
        Log.e("bytearrya",""+excelAsBytes);
        // From Android 10 the public Downloads folder is written through MediaStore rather than by
        // path, so no storage permission or file path is needed on this branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            // RELATIVE_PATH places the new entry in the shared Downloads folder rather than the
            // app's own storage.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            Uri external = MediaStore.Files.getContentUri("external");
            // The insert returns the content Uri that is used both for writing and for the viewer
            // intent below.
            Uri uri = mContext.getContentResolver().insert(external, values);
            OutputStream output = mContext.getContentResolver().openOutputStream(uri);
            try {
                output.write(excelAsBytes);
                output.flush();
            } finally {
                output.close();
            }
            // Opens the saved file with the xlsx MIME type so the system can choose a spreadsheet
            // app.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            // FLAG_ACTIVITY_NEW_TASK is needed because mContext is not known to be an Activity,
            // and starting an activity from a non-activity context without it throws.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Grants the chosen viewer temporary read access to the content Uri, which it could
            // not otherwise open.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                mContext.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(mContext, "Np app found to view file", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            // Before Android 10 the file is written directly under the public Downloads directory,
            // which on those versions needs the storage write permission. Passing false overwrites
            // an existing file of the same name instead of appending to it.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + filename);
            FileOutputStream os = new FileOutputStream(file, false);
            try {
                os.write(excelAsBytes);
                os.flush();
            } finally {
                // Closes the file stream whether or not the write succeeded.
                os.close();
            }
            // The viewer is only launched when the file is present after writing.
            if (file.exists()) {
                // A second File object for the same path; the Uri below is built from it.
                File file2 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + filename);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String filePath = file2.getAbsolutePath();
                // This branch opens the file with the older Excel MIME type, while the MediaStore
                // branch uses the xlsx type.
                String mimeType = "application/vnd.ms-excel";
                Uri uri = null;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(file2);
                } else {
                    File newFile = new File(filePath);
                    // FileProvider.getUriForFile requires this authority to match a provider
                    // declared in the manifest, with a path configuration covering the Downloads
                    // folder; otherwise it throws IllegalArgumentException.
                    String authority = mContext.getPackageName() + ".provider";
                    uri = FileProvider.getUriForFile(mContext, authority, newFile);
                }
                intent.setDataAndType(uri, mimeType);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(mContext, "Np app found to view file", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * Requests a short informational toast. The text and the type "info" are stored, and the
     * native side is expected to display it when ShowMyToast turns true.
     */
    @JavascriptInterface
    public void showToast(String toast) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        // Each edit().commit() is a separate synchronous transaction. The payload keys are
        // committed before the flag, so an observer reacting to the flag already finds the new
        // text and type.
        prefs.edit().putString("MyToastText", toast).commit();
        prefs.edit().putString("MyToastType", "info").commit();
        // A preferences change listener is only told about keys whose value actually changes.
        // Writing false first makes the following true a real change even if the flag was left
        // true by an earlier call, so every call raises a fresh notification. The same pair of
        // writes ends almost every method below.
        prefs.edit().putBoolean("ShowMyToast",false).commit();
        prefs.edit().putBoolean("ShowMyToast",true).commit();
    }

    /**
     * Identical to showToast except for the type value "info_long", which selects the
     * long-duration toast.
     */
    @JavascriptInterface
    public void showToastLong(String toast) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("MyToastText", toast).commit();
        prefs.edit().putString("MyToastType", "info_long").commit();
        prefs.edit().putBoolean("ShowMyToast",false).commit();
        prefs.edit().putBoolean("ShowMyToast",true).commit();
    }

    /**
     * Same toast request with type "armed"; only MyToastType distinguishes the four toast methods.
     */
    @JavascriptInterface
    public void showToastArmed(String toast) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("MyToastText", toast).commit();
        prefs.edit().putString("MyToastType", "armed").commit();
        prefs.edit().putBoolean("ShowMyToast",false).commit();
        prefs.edit().putBoolean("ShowMyToast",true).commit();
    }

    /**
     * Same toast request with type "disarmed".
     */
    @JavascriptInterface
    public void showToastDisarmed(String toast) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("MyToastText", toast).commit();
        prefs.edit().putString("MyToastType", "disarmed").commit();
        prefs.edit().putBoolean("ShowMyToast",false).commit();
        prefs.edit().putBoolean("ShowMyToast",true).commit();
    }

    /**
     * The IMEI and name arrays are handed to GeneralFunctions.pushTrackers for storage before
     * ShowTrackerSelect is toggled, so the selector opened by the flag can read the new list.
     */
    @JavascriptInterface
    public void showTrackers(String[] trackerIMEIs, String[] trackerNames) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        GeneralFunctions.pushTrackers(mContext, trackerIMEIs, trackerNames);
        prefs.edit().putBoolean("ShowTrackerSelect",false).commit();
        prefs.edit().putBoolean("ShowTrackerSelect",true).commit();
    }

    /**
     * Camera counterpart of showTrackers: lists are stored through GeneralFunctions.pushCameras,
     * then ShowCameraSelect is toggled.
     */
    @JavascriptInterface
    public void showCameras(String[] cameraIMEIs, String[] cameraNames) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        GeneralFunctions.pushCameras(mContext, cameraIMEIs, cameraNames);
        prefs.edit().putBoolean("ShowCameraSelect",false).commit();
        prefs.edit().putBoolean("ShowCameraSelect",true).commit();
    }

    /**
     * Only refreshes the stored tracker list through GeneralFunctions.pushTrackers; unlike
     * showTrackers it toggles no flag, so no dialog is requested.
     */
    @JavascriptInterface
    public void pushTrackers(String[] trackerIMEIs, String[] trackerNames) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        GeneralFunctions.pushTrackers(mContext, trackerIMEIs, trackerNames);
        for (int i=0;i<trackerIMEIs.length;i++) {
        }
    }

    /**
     * Only refreshes the stored camera list; the second array is passed as the names argument of
     * pushCameras.
     */
    @JavascriptInterface
    public void pushCameras(String[] cameraIMEIs, String[] cameraPIDs) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        GeneralFunctions.pushCameras(mContext, cameraIMEIs, cameraPIDs);
        for (int i=0;i<cameraIMEIs.length;i++) {
        }
    }

    /**
     * All photo paths are stored through GeneralFunctions.pushPhotos and the tapped one under
     * openImagePath, both before DoOpenImage is toggled.
     */
    @JavascriptInterface
    public void openImage(String[] allPhotos, String clickedPhotoPath) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        GeneralFunctions.pushPhotos(mContext, allPhotos);
        prefs.edit().putString("openImagePath", clickedPhotoPath).commit();
        prefs.edit().putBoolean("DoOpenImage",false).commit();
        prefs.edit().putBoolean("DoOpenImage",true).commit();
    }

    /**
     * The selected IMEI goes under DoChangeTrackerTracker and the request flag is DoChangeTracker.
     */
    @JavascriptInterface
    public void switchTracker(String selectedTrackerIMEI) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("DoChangeTrackerTracker", selectedTrackerIMEI).commit();
        prefs.edit().putBoolean("DoChangeTracker",false).commit();
        prefs.edit().putBoolean("DoChangeTracker",true).commit();
    }

    /**
     * Despite the getter name this returns nothing; the page pushes its current tracker here,
     * which is stored under CurrTracker before trackerChange is toggled.
     */
    @JavascriptInterface
    public void getCurrTracker(String currTracker) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("CurrTracker", currTracker).commit();
        prefs.edit().putBoolean("trackerChange",false).commit();
        prefs.edit().putBoolean("trackerChange",true).commit();
    }

    /**
     * Refreshes the full tracker list and overwrites CurrTracker and CurrTrackerName, the same
     * CurrTracker key written by getCurrTracker and openSensorEdit.
     */
    @JavascriptInterface
    public void openTrackerEdit(String[] allTrackerIMEIs, String[] allTrackerNames, String currTrackerIMEI, String currTrackerName) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        GeneralFunctions.pushTrackers(mContext, allTrackerIMEIs, allTrackerNames);
        prefs.edit().putString("CurrTracker", currTrackerIMEI).commit();
        prefs.edit().putString("CurrTrackerName", currTrackerName).commit();
        prefs.edit().putBoolean("openTrackerEdit",false).commit();
        prefs.edit().putBoolean("openTrackerEdit",true).commit();
    }

    /**
     * All four sensor values are committed, and CurrTracker is overwritten, before the
     * openSensorEdit flag fires.
     */
    @JavascriptInterface
    public void openSensorEdit(String currTrackerIMEI, String sensorID, String sensorName, String sensorType) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("CurrTracker", currTrackerIMEI).commit();
        prefs.edit().putString("SensorEditID", sensorID).commit();
        prefs.edit().putString("SensorEditName", sensorName).commit();
        prefs.edit().putString("SensorEditType", sensorType).commit();
        prefs.edit().putBoolean("openSensorEdit",false).commit();
        prefs.edit().putBoolean("openSensorEdit",true).commit();
    }

    /**
     * Camera edit request: the list is stored first, then CurrCamera and CurrCameraName. The flag
     * key starts with a capital O, unlike openTrackerEdit.
     */
    @JavascriptInterface
    public void openCameraEdit(String[] allCameraIMEIs, String[] allCameraNames, String currCameraIMEI, String currCameraName) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        GeneralFunctions.pushCameras(mContext, allCameraIMEIs, allCameraNames);
        prefs.edit().putString("CurrCamera", currCameraIMEI).commit();
        prefs.edit().putString("CurrCameraName", currCameraName).commit();
        prefs.edit().putBoolean("OpenCameraEdit",false).commit();
        prefs.edit().putBoolean("OpenCameraEdit",true).commit();
    }

    /**
     * Request with no payload; only the OpenProfileOptions toggle is written.
     */
    @JavascriptInterface
    public void openProfileOptions() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("OpenProfileOptions",false).commit();
        prefs.edit().putBoolean("OpenProfileOptions",true).commit();
    }

    /**
     * Toggles AskLogout, a request separate from DoLogout written by doLogout.
     */
    @JavascriptInterface
    public void makeLogout() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("AskLogout",false).commit();
        prefs.edit().putBoolean("AskLogout",true).commit();
    }

    /**
     * Stores the tracker IMEI to act on under DeleteDevicesTracker before raising
     * AskDeleteDevices.
     */
    @JavascriptInterface
    public void showAskDeleteDevices(String trackerIMEI) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("DeleteDevicesTracker", trackerIMEI).commit();
        prefs.edit().putBoolean("AskDeleteDevices",false).commit();
        prefs.edit().putBoolean("AskDeleteDevices",true).commit();
    }

    /**
     * Stores the target tracker and the requested on/off state as a boolean before raising
     * AskEnableSiren.
     */
    @JavascriptInterface
    public void showAskEnableSiren(String trackerIMEI, boolean turnOn) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("EnableSirenTracker", trackerIMEI).commit();
        prefs.edit().putBoolean("EnableSirenValue", turnOn).commit();
        prefs.edit().putBoolean("AskEnableSiren",false).commit();
        prefs.edit().putBoolean("AskEnableSiren",true).commit();
    }

    /**
     * Toggles DoLogout, a different key from the AskLogout request above.
     */
    @JavascriptInterface
    public void doLogout() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("DoLogout",false).commit();
        prefs.edit().putBoolean("DoLogout",true).commit();
    }

    /**
     * Payload-free request that toggles OpenSMSCommand.
     */
    @JavascriptInterface
    public void smsCommand() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("OpenSMSCommand",false).commit();
        prefs.edit().putBoolean("OpenSMSCommand",true).commit();
    }

    /**
     * Stores the mode to switch to, not the one passed in: "freealarm" yields "easytracking", and
     * every other value, for example "easytracking" or "", yields "freealarm". A null appMode
     * throws NullPointerException before anything is written.
     */
    @JavascriptInterface
    public void switchAppMode(String appMode) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        String targetAppMode = "freealarm";
        if(appMode.equals("freealarm")) {
            targetAppMode = "easytracking";
        }
        prefs.edit().putString("AppMode", targetAppMode).commit();
        prefs.edit().putBoolean("AskAppMode",false).commit();
        prefs.edit().putBoolean("AskAppMode",true).commit();
    }

    /**
     * Showing and hiding the location progress use two separate keys, so each is its own event
     * rather than the state of one boolean.
     */
    @JavascriptInterface
    public void showLocationProgress() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ShowProgressLocations",false).commit();
        prefs.edit().putBoolean("ShowProgressLocations",true).commit();
    }

    /**
     * Counterpart of showLocationProgress on HideProgressLocations.
     */
    @JavascriptInterface
    public void hideLocationProgress() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("HideProgressLocations",false).commit();
        prefs.edit().putBoolean("HideProgressLocations",true).commit();
    }

    /**
     * Both the tracker IMEI and the version string reported by the page are stored before
     * SearchOTAUpdate is raised.
     */
    @JavascriptInterface
    public void searchOTAUpdate(String trackerIMEI, String currVersion) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("SearchOTATracker", trackerIMEI).commit();
        prefs.edit().putString("SearchOTAVersion", currVersion).commit();
        prefs.edit().putBoolean("SearchOTAUpdate",false).commit();
        prefs.edit().putBoolean("SearchOTAUpdate",true).commit();
    }

    /**
     * The arming state being requested is stored under ArmingProgressNewState before
     * ShowProgressArming is toggled.
     */
    @JavascriptInterface
    public void doArmingProgress(String newArmingState) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("ArmingProgressNewState", newArmingState).commit();
        prefs.edit().putBoolean("ShowProgressArming",false).commit();
        prefs.edit().putBoolean("ShowProgressArming",true).commit();
    }

    /**
     * Ends the arming progress through its own key, HideProgressArming.
     */
    @JavascriptInterface
    public void hideArmingProgress() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("HideProgressArming",false).commit();
        prefs.edit().putBoolean("HideProgressArming",true).commit();
    }

    /**
     * Start signal for the save-setting progress, paired with hideSaveSettingProgress.
     */
    @JavascriptInterface
    public void doSaveSettingProgress() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ShowProgressSaveSetting",false).commit();
        prefs.edit().putBoolean("ShowProgressSaveSetting",true).commit();
    }

    /**
     * Stop signal on HideProgressSaveSetting.
     */
    @JavascriptInterface
    public void hideSaveSettingProgress() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("HideProgressSaveSetting",false).commit();
        prefs.edit().putBoolean("HideProgressSaveSetting",true).commit();
    }

    /**
     * Payload-free notice that toggles NoLocationsFound.
     */
    @JavascriptInterface
    public void noLocationsFound() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("NoLocationsFound",false).commit();
        prefs.edit().putBoolean("NoLocationsFound",true).commit();
    }

    /**
     * The count is stored as an int under LocationsCount before LocationsFoundInfo is raised; any
     * int value, including zero or negative, is stored unchanged.
     */
    @JavascriptInterface
    public void locationsFoundCount(int number) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putInt("LocationsCount", number).commit();
        prefs.edit().putBoolean("LocationsFoundInfo",false).commit();
        prefs.edit().putBoolean("LocationsFoundInfo",true).commit();
    }

    /**
     * Toggles ShowRefreshInfo.
     */
    @JavascriptInterface
    public void showRefreshInfo() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ShowRefreshInfo",false).commit();
        prefs.edit().putBoolean("ShowRefreshInfo",true).commit();
    }

    /**
     * The same type string is stored twice: MapType holds the persisted map type and
     * MapChangeNewType carries it for the notice raised by MapChangeInfo.
     */
    @JavascriptInterface
    public void showMapChangeInfo(String type) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("MapType", type).commit();
        prefs.edit().putString("MapChangeNewType", type).commit();
        prefs.edit().putBoolean("MapChangeInfo",false).commit();
        prefs.edit().putBoolean("MapChangeInfo",true).commit();
    }

    /**
     * Only persists the URL under LastLoadURL; no flag is toggled, so nothing is notified beyond
     * that key's own change.
     */
    @JavascriptInterface
    public void saveLastURL(String url) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("LastLoadURL", url).commit();
    }

    /**
     * Toggles ShowGeofenceSaved.
     */
    @JavascriptInterface
    public void geofenceSaved() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ShowGeofenceSaved",false).commit();
        prefs.edit().putBoolean("ShowGeofenceSaved",true).commit();
    }

    /**
     * Toggles ShowGeofenceDeleted.
     */
    @JavascriptInterface
    public void geofenceDeleted() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ShowGeofenceDeleted",false).commit();
        prefs.edit().putBoolean("ShowGeofenceDeleted",true).commit();
    }

    /**
     * Toggles ShowNoGeofencePosition.
     */
    @JavascriptInterface
    public void noGeofencePositionInfo() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ShowNoGeofencePosition",false).commit();
        prefs.edit().putBoolean("ShowNoGeofencePosition",true).commit();
    }

    /**
     * Toggles ShowNoGeofenceName.
     */
    @JavascriptInterface
    public void noGeofenceNameInfo() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ShowNoGeofenceName",false).commit();
        prefs.edit().putBoolean("ShowNoGeofenceName",true).commit();
    }

    /**
     * Toggles ShowSoundOnInfo, a key separate from ShowSoundOffInfo.
     */
    @JavascriptInterface
    public void showSoundOnInfo() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ShowSoundOnInfo",false).commit();
        prefs.edit().putBoolean("ShowSoundOnInfo",true).commit();
    }

    /**
     * Toggles ShowSoundOffInfo.
     */
    @JavascriptInterface
    public void showSoundOffInfo() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ShowSoundOffInfo",false).commit();
        prefs.edit().putBoolean("ShowSoundOffInfo",true).commit();
    }

    /**
     * Toggles ShowTurnOffDialog.
     */
    @JavascriptInterface
    public void showTurnOffDialog() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ShowTurnOffDialog",false).commit();
        prefs.edit().putBoolean("ShowTurnOffDialog",true).commit();
    }

    /**
     * All five note values are committed before ShowNoteDialog is raised; isPoiVersion is stored
     * under the key ShowNoteHistory and markerPos as an int.
     */
    @JavascriptInterface
    public void showNoteInput(String imei, String noteID, String oldText, boolean isPoiVersion, int markerPos) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("ShowNoteIMEI",imei).commit();
        prefs.edit().putString("ShowNoteID",noteID).commit();
        prefs.edit().putString("ShowNoteValue",oldText).commit();
        prefs.edit().putBoolean("ShowNoteHistory",isPoiVersion).commit();
        prefs.edit().putInt("ShowNoteMarkerPos",markerPos).commit();
        prefs.edit().putBoolean("ShowNoteDialog",false).commit();
        prefs.edit().putBoolean("ShowNoteDialog",true).commit();
    }

    /**
     * Toggles ShowInfoNoGPS.
     */
    @JavascriptInterface
    public void showInfoNoGPS() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ShowInfoNoGPS",false).commit();
        prefs.edit().putBoolean("ShowInfoNoGPS",true).commit();
    }

    /**
     * Toggles ShowInfoNoGPSAlarm.
     */
    @JavascriptInterface
    public void showInfoNoGPSAlarm() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ShowInfoNoGPSAlarm",false).commit();
        prefs.edit().putBoolean("ShowInfoNoGPSAlarm",true).commit();
    }

    /**
     * Toggles ShowInfoGeofenceMap.
     */
    @JavascriptInterface
    public void showInfoGeofenceMap() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ShowInfoGeofenceMap",false).commit();
        prefs.edit().putBoolean("ShowInfoGeofenceMap",true).commit();
    }

    /**
     * Toggles ShowInfoSMS.
     */
    @JavascriptInterface
    public void showInfoSMS() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ShowInfoSMS",false).commit();
        prefs.edit().putBoolean("ShowInfoSMS",true).commit();
    }

    /**
     * Toggles ShowSMS2Info.
     */
    @JavascriptInterface
    public void showSMS2Info() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ShowSMS2Info",false).commit();
        prefs.edit().putBoolean("ShowSMS2Info",true).commit();
    }

    /**
     * Toggles ShowInfoGPS.
     */
    @JavascriptInterface
    public void showInfoGPS() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ShowInfoGPS",false).commit();
        prefs.edit().putBoolean("ShowInfoGPS",true).commit();
    }

    /**
     * Toggles ShowInfoPos.
     */
    @JavascriptInterface
    public void showInfoPos() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ShowInfoPos",false).commit();
        prefs.edit().putBoolean("ShowInfoPos",true).commit();
    }

    /**
     * Toggles ShowTimespanWarning.
     */
    @JavascriptInterface
    public void showTimespanWarning() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ShowTimespanWarning",false).commit();
        prefs.edit().putBoolean("ShowTimespanWarning",true).commit();
    }

    /**
     * Payload-free request on the makeVibe key.
     */
    @JavascriptInterface
    public void makeVibe() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("makeVibe",false).commit();
        prefs.edit().putBoolean("makeVibe",true).commit();
    }

    /**
     * The desired sound state goes under PlaySound before changeSound is toggled.
     */
    @JavascriptInterface
    public void changeSound(boolean on) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("PlaySound", on).commit();
        prefs.edit().putBoolean("changeSound",false).commit();
        prefs.edit().putBoolean("changeSound",true).commit();
    }

    /**
     * Toggles AskRemoveBracelet.
     */
    @JavascriptInterface
    public void askRemoveBracelet() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("AskRemoveBracelet",false).commit();
        prefs.edit().putBoolean("AskRemoveBracelet",true).commit();
    }

    /**
     * Moves between enabled and disabled while remembering the alarm device. Enabled with on=false
     * saves the device, clears it and raises ShowEmergencyChangeInfo. Disabled with on=true and a
     * remembered device restores it and re-enables. Disabled with on=true and no remembered device
     * raises StartNewEmergency. Requests matching the current state do nothing.
     */
    @JavascriptInterface
    public void changeEmergency(boolean on) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        if(prefs.getBoolean("EmergencyEnabled", false)) {
            if(!on) {
                // Here on is false, so this disables the emergency mode.
                prefs.edit().putBoolean("EmergencyEnabled", on).commit();
                // The current device is copied to LastEmergencyAlarmDevice before being cleared,
                // so a later enable can restore it; a missing value is copied as "".
                prefs.edit().putString("LastEmergencyAlarmDevice", prefs.getString("EmergencyAlarmDevice", "")).commit();
                prefs.edit().putString("EmergencyAlarmDevice", "").commit();
                prefs.edit().putBoolean("ShowEmergencyChangeInfo",false).commit();
                prefs.edit().putBoolean("ShowEmergencyChangeInfo",true).commit();
            }
        }
        else {
            if(on) {
                // An empty LastEmergencyAlarmDevice counts the same as never having had a device.
                if(!prefs.getString("LastEmergencyAlarmDevice", "").equals("")) {
                    prefs.edit().putString("EmergencyAlarmDevice", prefs.getString("LastEmergencyAlarmDevice", "")).commit();
                    prefs.edit().putBoolean("EmergencyEnabled", true).commit();
                    prefs.edit().putBoolean("ShowEmergencyChangeInfo",false).commit();
                    prefs.edit().putBoolean("ShowEmergencyChangeInfo",true).commit();
                }
                else {
                    // With nothing to restore, EmergencyEnabled stays false and a new emergency
                    // setup is requested instead.
                    prefs.edit().putBoolean("StartNewEmergency",false).commit();
                    prefs.edit().putBoolean("StartNewEmergency",true).commit();
                }
            }
        }
    }

    /**
     * Bulk sync of notification settings with no flag toggled. Only the exact string "1" enables a
     * channel, so "0", "true" or "" all store false, and a null flag string throws before anything
     * is written.
     */
    @JavascriptInterface
    public void updateDataValues(String mailEnabled, String smsEnabled, String gpsEnabled, String mailValue, String mail2Value, String smsValue, String sms2Value) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        boolean doEnableMail = mailEnabled.equals("1");
        boolean doEnableSMS = smsEnabled.equals("1");
        boolean doEnableGPS = gpsEnabled.equals("1");
        prefs.edit().putBoolean("NotificationMailEnabled", doEnableMail).commit();
        prefs.edit().putBoolean("NotificationSMSEnabled", doEnableSMS).commit();
        prefs.edit().putBoolean("GPSNotificationEnabled", doEnableGPS).commit();
        prefs.edit().putString("NotificationMailValue", mailValue).commit();
        prefs.edit().putString("NotificationMail2Value", mail2Value).commit();
        prefs.edit().putString("NotificationSMSValue", smsValue).commit();
        prefs.edit().putString("NotificationSMS2Value", sms2Value).commit();
    }

    /**
     * Stores the SMS notification switch and raises ShowNotificationSMSChangeInfo.
     */
    @JavascriptInterface
    public void changeNotificationSMS(boolean enable) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("NotificationSMSEnabled", enable).commit();
        prefs.edit().putBoolean("ShowNotificationSMSChangeInfo",false).commit();
        prefs.edit().putBoolean("ShowNotificationSMSChangeInfo",true).commit();
    }

    /**
     * Payload-free request on UpdateData.
     */
    @JavascriptInterface
    public void updateData() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("UpdateData",false).commit();
        prefs.edit().putBoolean("UpdateData",true).commit();
    }

    /**
     * Stores the mail notification switch and raises ShowNotificationMailChangeInfo.
     */
    @JavascriptInterface
    public void changeNotificationMail(boolean enable) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("NotificationMailEnabled", enable).commit();
        prefs.edit().putBoolean("ShowNotificationMailChangeInfo",false).commit();
        prefs.edit().putBoolean("ShowNotificationMailChangeInfo",true).commit();
    }

    /**
     * Stores the push notification switch and raises ShowPushNotificationChangeInfo.
     */
    @JavascriptInterface
    public void changePushNotification(boolean enable) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("PushNotificationEnabled", enable).commit();
        prefs.edit().putBoolean("ShowPushNotificationChangeInfo",false).commit();
        prefs.edit().putBoolean("ShowPushNotificationChangeInfo",true).commit();
    }

    /**
     * Writes the same GPSNotificationEnabled key that updateDataValues sets, then raises
     * ShowGPSNotificationChangeInfo.
     */
    @JavascriptInterface
    public void changeGPSNotification(boolean enable) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("GPSNotificationEnabled", enable).commit();
        prefs.edit().putBoolean("ShowGPSNotificationChangeInfo",false).commit();
        prefs.edit().putBoolean("ShowGPSNotificationChangeInfo",true).commit();
    }


    /**
     * Emergency SMS switch plus its change notice.
     */
    @JavascriptInterface
    public void changeEmergencySMS(boolean enable) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("EmergencySMSEnabled", enable).commit();
        prefs.edit().putBoolean("ShowEmergencySMSChangeInfo",false).commit();
        prefs.edit().putBoolean("ShowEmergencySMSChangeInfo",true).commit();
    }

    /**
     * Emergency mail switch plus its change notice.
     */
    @JavascriptInterface
    public void changeEmergencyMail(boolean enable) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("EmergencyMailEnabled", enable).commit();
        prefs.edit().putBoolean("ShowEmergencyMailChangeInfo",false).commit();
        prefs.edit().putBoolean("ShowEmergencyMailChangeInfo",true).commit();
    }

    /**
     * Emergency phone switch plus its change notice.
     */
    @JavascriptInterface
    public void changeEmergencyPhone(boolean enable) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("EmergencyPhoneEnabled", enable).commit();
        prefs.edit().putBoolean("ShowEmergencyPhoneChangeInfo",false).commit();
        prefs.edit().putBoolean("ShowEmergencyPhoneChangeInfo",true).commit();
    }

    /**
     * The old name is copied to EmergencyNameValuePrev first, or "" if none was stored, so an
     * observer of EmergencyNameValueChanged can compare the previous and new values.
     */
    @JavascriptInterface
    public void setEmergencyNameValue(String value) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        String prevValue = prefs.getString("EmergencyNameValue","");
        prefs.edit().putString("EmergencyNameValuePrev",prevValue).commit();
        prefs.edit().putString("EmergencyNameValue",value).commit();
        prefs.edit().putBoolean("EmergencyNameValueChanged",false).commit();
        prefs.edit().putBoolean("EmergencyNameValueChanged",true).commit();
    }

    /**
     * The numeric type is stored under notificationValueInputTypeno, with a lower-case "no",
     * before showNotificationValueInput is raised.
     */
    @JavascriptInterface
    public void setNotificationValue(String inputType, int inputTypeNo, String inputValue) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("notificationValueInputType",inputType).commit();
        prefs.edit().putInt("notificationValueInputTypeno",inputTypeNo).commit();
        prefs.edit().putString("notificationValueInputValue",inputValue).commit();
        prefs.edit().putBoolean("showNotificationValueInput",false).commit();
        prefs.edit().putBoolean("showNotificationValueInput",true).commit();
    }

    /**
     * SMS and SMS2 values share one change flag, NotificationSMSValueChanged, so an observer has
     * to read both value keys to see which one changed.
     */
    @JavascriptInterface
    public void setNotificationSMSValue(String value) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("NotificationSMSValue",value).commit();
        prefs.edit().putBoolean("NotificationSMSValueChanged",false).commit();
        prefs.edit().putBoolean("NotificationSMSValueChanged",true).commit();
    }

    /**
     * Raises the same NotificationSMSValueChanged flag as setNotificationSMSValue.
     */
    @JavascriptInterface
    public void setNotificationSMS2Value(String value) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("NotificationSMS2Value",value).commit();
        prefs.edit().putBoolean("NotificationSMSValueChanged",false).commit();
        prefs.edit().putBoolean("NotificationSMSValueChanged",true).commit();
    }

    /**
     * Mail and Mail2 values likewise share NotificationMailValueChanged.
     */
    @JavascriptInterface
    public void setNotificationMailValue(String value) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("NotificationMailValue",value).commit();
        prefs.edit().putBoolean("NotificationMailValueChanged",false).commit();
        prefs.edit().putBoolean("NotificationMailValueChanged",true).commit();
    }

    /**
     * Raises the same NotificationMailValueChanged flag as setNotificationMailValue.
     */
    @JavascriptInterface
    public void setNotificationMail2Value(String value) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("NotificationMail2Value",value).commit();
        prefs.edit().putBoolean("NotificationMailValueChanged",false).commit();
        prefs.edit().putBoolean("NotificationMailValueChanged",true).commit();
    }

    /**
     * Unlike the notification values, each emergency value has its own change flag.
     */
    @JavascriptInterface
    public void setEmergencySMSValue(String value) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("EmergencySMSValue",value).commit();
        prefs.edit().putBoolean("EmergencySMSValueChanged",false).commit();
        prefs.edit().putBoolean("EmergencySMSValueChanged",true).commit();
    }

    /**
     * Raises EmergencyMailValueChanged only.
     */
    @JavascriptInterface
    public void setEmergencyMailValue(String value) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("EmergencyMailValue",value).commit();
        prefs.edit().putBoolean("EmergencyMailValueChanged",false).commit();
        prefs.edit().putBoolean("EmergencyMailValueChanged",true).commit();
    }

    /**
     * Raises EmergencyPhoneValueChanged only.
     */
    @JavascriptInterface
    public void setEmergencyPhoneValue(String value) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("EmergencyPhoneValue",value).commit();
        prefs.edit().putBoolean("EmergencyPhoneValueChanged",false).commit();
        prefs.edit().putBoolean("EmergencyPhoneValueChanged",true).commit();
    }

    /**
     * The second SMS contact uses EmergencySMS2ValueChanged, separate from the first.
     */
    @JavascriptInterface
    public void setEmergencySMS2Value(String value) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("EmergencySMS2Value",value).commit();
        prefs.edit().putBoolean("EmergencySMS2ValueChanged",false).commit();
        prefs.edit().putBoolean("EmergencySMS2ValueChanged",true).commit();
    }

    /**
     * Raises EmergencyMail2ValueChanged only.
     */
    @JavascriptInterface
    public void setEmergencyMail2Value(String value) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("EmergencyMail2Value",value).commit();
        prefs.edit().putBoolean("EmergencyMail2ValueChanged",false).commit();
        prefs.edit().putBoolean("EmergencyMail2ValueChanged",true).commit();
    }

    /**
     * Raises EmergencyPhone2ValueChanged only.
     */
    @JavascriptInterface
    public void setEmergencyPhone2Value(String value) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("EmergencyPhone2Value",value).commit();
        prefs.edit().putBoolean("EmergencyPhone2ValueChanged",false).commit();
        prefs.edit().putBoolean("EmergencyPhone2ValueChanged",true).commit();
    }


    /**
     * Fall sensor switch plus ShowFallsensorChangeInfo.
     */
    @JavascriptInterface
    public void changeFallsensor(boolean enable) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("FallsensorEnabled", enable).commit();
        prefs.edit().putBoolean("ShowFallsensorChangeInfo",false).commit();
        prefs.edit().putBoolean("ShowFallsensorChangeInfo",true).commit();
    }

    /**
     * Input such as "5" is stored as the int 5 and announced. A non-numeric or empty string, or
     * null, makes parseInt throw; the exception is caught and printed, and neither the value nor
     * the flag is written.
     */
    @JavascriptInterface
    public void changeFallsensorSensitivity(String value) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        try {
            int number = Integer.parseInt(value);
            prefs.edit().putInt("FallsensorSensitivity", number).commit();
            prefs.edit().putBoolean("ShowFallsensorSensitivityChangeInfo",false).commit();
            prefs.edit().putBoolean("ShowFallsensorSensitivityChangeInfo",true).commit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parse-or-skip handling as the sensitivity setter, applied to FallsensorAcceleration.
     */
    @JavascriptInterface
    public void changeFallsensorAcceleration(String value) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        try {
            int number = Integer.parseInt(value);
            prefs.edit().putInt("FallsensorAcceleration", number).commit();
            prefs.edit().putBoolean("ShowFallsensorAccelerationChangeInfo",false).commit();
            prefs.edit().putBoolean("ShowFallsensorAccelerationChangeInfo",true).commit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The notice keys for the fall sensor channels lack the "Show" prefix used by most other
     * change notices.
     */
    @JavascriptInterface
    public void changeFallsensorSMS(boolean enabled) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("FallsensorSMSEnabled", enabled).commit();
        prefs.edit().putBoolean("FallsensorSMSChangeInfo",false).commit();
        prefs.edit().putBoolean("FallsensorSMSChangeInfo",true).commit();
    }

    /**
     * Stores FallsensorMailEnabled and raises FallsensorMailChangeInfo.
     */
    @JavascriptInterface
    public void changeFallsensorMail(boolean enabled) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("FallsensorMailEnabled", enabled).commit();
        prefs.edit().putBoolean("FallsensorMailChangeInfo",false).commit();
        prefs.edit().putBoolean("FallsensorMailChangeInfo",true).commit();
    }

    /**
     * Stores FallsensorPhoneEnabled and raises FallsensorPhoneChangeInfo.
     */
    @JavascriptInterface
    public void changeFallsensorPhone(boolean enabled) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("FallsensorPhoneEnabled", enabled).commit();
        prefs.edit().putBoolean("FallsensorPhoneChangeInfo",false).commit();
        prefs.edit().putBoolean("FallsensorPhoneChangeInfo",true).commit();
    }


    /**
     * The request key is spelled CheckEmergencyTextAlarm, so observers must use that exact name.
     */
    @JavascriptInterface
    public void doEmergencyTestAlarm() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("CheckEmergencyTextAlarm",false).commit();
        prefs.edit().putBoolean("CheckEmergencyTextAlarm",true).commit();
    }

    /**
     * Toggles ResetRefresh.
     */
    @JavascriptInterface
    public void resetRefresh() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ResetRefresh",false).commit();
        prefs.edit().putBoolean("ResetRefresh",true).commit();
    }

    /**
     * Stores the given tracker list through GeneralFunctions.pushTrackers before raising
     * showAddTracker.
     */
    @JavascriptInterface
    public void showAddTracker(String[] imeis, String[] names) {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        GeneralFunctions.pushTrackers(mContext, imeis, names);
        prefs.edit().putBoolean("showAddTracker",false).commit();
        prefs.edit().putBoolean("showAddTracker",true).commit();
    }

    /**
     * Toggles ShowInfoNoCamera.
     */
    @JavascriptInterface
    public void showInfoNoCamera() {
        SharedPreferences prefs = mContext.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("ShowInfoNoCamera",false).commit();
        prefs.edit().putBoolean("ShowInfoNoCamera",true).commit();
    }



}
