/*
 * Holds app-wide static state and helpers: server address constants, a list of web error codes,
 * and in-memory tracker, camera and photo lists that the push methods rebuild from string arrays
 * and the lookup methods read. Tracker ids and their labels sit in two parallel lists matched by
 * index, so lookups assume pushTrackers has run first. It also clears the login fields in the
 * shared preferences file and checks for, or launches, other installed apps through the
 * PackageManager.
 */
package com.obrirex.carprotec4g;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public class GeneralFunctions {

    // Prefs
    public static final String prefFileName = "Carprotec4G_Prefs";

    // server address, set by the system property carprotec.server
    public final static String serverBaseAddress = System.getProperty("carprotec.server", "https://4g.vendor.example");
    /**
     * Computed once at class initialisation by appending a fixed path to the base, so changing
     * carprotec.server after that has no effect.
     */
    public final static String serverAddress =
                serverBaseAddress + "/4gapp/v1609";

    // web error definition

    public static final String errorTimeout = "ERR_TIMED_OUT";
    public static final String errorUnknown = "ERR_UNKNOWN";
    public static final String errorConn = "ERR_CONNECT";
    public static final String errorHttp = "ERR_HTTP";
    public static final String errorInternet = "ERR_INTERNET";
    public static ArrayList<String> webErrorArray;

    // camera array
    public static ArrayList<String> cameraArray, cameraLabelArray, photoArray;

    // tracker array
    public static ArrayList<String> trackerArray, trackerLabelArray;

    /**
     * Rebuilds webErrorArray with the five codes in a fixed order: timeout, connect, unknown,
     * internet, http.
     */
    public static void setWebErrorArray() {
        if(webErrorArray != null)
            webErrorArray.clear();
        webErrorArray = new ArrayList<>();
        webErrorArray.add(errorTimeout);
        webErrorArray.add(errorConn);
        webErrorArray.add(errorUnknown);
        webErrorArray.add(errorInternet);
        webErrorArray.add(errorHttp);
    }

    /**
     * Replaces the cached tracker ids and labels with the given arrays, reusing the lists when
     * they already exist; a label belongs to the id at the same index, so both arrays must be in
     * matching order.
     */
    public static void pushTrackers(Context c, String[] tracker_array, String[] tracker_label_array) {
        SharedPreferences prefs = c.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        if(trackerArray != null)
            trackerArray.clear();
        else
            trackerArray = new ArrayList<>();

        if(trackerLabelArray != null)
            trackerLabelArray.clear();
        else
            trackerLabelArray = new ArrayList<>();


        for(int i = 0; i < tracker_array.length;i++) {
            trackerArray.add(tracker_array[i]);
        }

        for(int i = 0; i < tracker_label_array.length;i++) {
            trackerLabelArray.add(tracker_label_array[i]);
        }
    }

    /**
     * Same replace-in-place scheme as pushTrackers, for camera ids and their labels.
     */
    public static void pushCameras(Context c, String[] camera_array, String[] camera_label_array) {
        SharedPreferences prefs = c.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        if(cameraArray != null)
            cameraArray.clear();
        else
            cameraArray = new ArrayList<>();

        if(cameraLabelArray != null)
            cameraLabelArray.clear();
        else
            cameraLabelArray = new ArrayList<>();


        for(int i = 0; i < camera_array.length;i++) {
            cameraArray.add(camera_array[i]);
        }

        for(int i = 0; i < camera_label_array.length;i++) {
            cameraLabelArray.add(camera_label_array[i]);
        }
    }

    /**
     * An empty array leaves photoArray as an empty list rather than null.
     */
    public static void pushPhotos(Context c, String[] photo_array) {
        SharedPreferences prefs = c.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
        if(photoArray != null)
            photoArray.clear();
        else
            photoArray = new ArrayList<>();
        for(int i = 0; i < photo_array.length;i++) {
            photoArray.add(photo_array[i]);
        }
    }

    /**
     * Logs the user out by blanking the stored identity fields, setting LoggedIn to false and
     * putting AppMode back to easytracking; each commit writes synchronously before the next edit.
     */
    public static void resetLogin(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);

        prefs.edit().putString("AppMode", "easytracking").commit();
        prefs.edit().putString("Username", "").commit();
        prefs.edit().putString("UserID", "").commit();
        prefs.edit().putString("Email", "").commit();
        prefs.edit().putString("Name", "").commit();
        prefs.edit().putString("Prename", "").commit();
        prefs.edit().putBoolean("LoggedIn", false).commit();
    }

    /**
     * Returns the label at the index of the matching id, or "" if none match; with duplicate ids
     * the last match wins, and trackerArray stays null until pushTrackers runs.
     */
    public static String getTrackerLabel(String data) {
        String tracker_info_label = "";

        for(int i = 0; i < trackerArray.size();i++) {
            if(trackerArray.get(i).equals(data)) {
                tracker_info_label = trackerLabelArray.get(i);
            }
        }

        return tracker_info_label;
    }

    /**
     * Returns the tracker after data; for the last entry it returns the one before instead of
     * wrapping. Example with [A, B, C]: A gives B, C gives B. Returns "" when data is absent or
     * is the only entry.
     */
    public static String getNextTracker(String data) {
        String next_tracker = "";
        int length =  trackerArray.size() - 1;

        for(int i= 0; i < trackerArray.size(); i++) {
            if(trackerArray.get(i).equals(data)) {
                // length holds the last index, not the size, so comparing i with it detects the
                // final entry; the inner i > 0 check avoids reading index -1 when that entry is
                // also the first.
                next_tracker = (i != length) ? trackerArray.get(i + 1) : (i > 0 ? trackerArray.get(i - 1) : "");
            }
        }

        return next_tracker;
    }

    /**
     * Looking up ApplicationInfo throws NameNotFoundException for an unknown package, which maps
     * to false.
     */
    public static boolean isAppInstalled(Context c, String packageName) {
        try {
            c.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Same check as isAppInstalled but through getPackageInfo with GET_ACTIVITIES; the empty catch
     * falls through to false.
     */
    public static boolean isAppInstalled2(Context c, String uri) {
        PackageManager pm = c.getPackageManager();
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return false;
    }

    /**
     * Returns false when the package has no launch intent or when starting it throws, and true
     * once startActivity returns.
     */
    public static boolean openApp(Context c, String packageName) {
        PackageManager manager = c.getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packageName);
            if (i == null) {
                return false;
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            c.startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
