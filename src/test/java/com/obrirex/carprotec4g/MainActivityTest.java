/*
 * Drives MainActivity under Robolectric through its options menu, its dialogs, the WebAppInterface
 * the page calls, committed preference flags and the WebView client's callbacks. It then checks
 * the URL last loaded, the bar colour, snackbars, dialogs and the stored preferences. Each test
 * starts logged in as the demo user, with VAN as the current tracker, on a created and resumed
 * activity whose background user sync has already landed. Delayed effects such as reloads,
 * time-outs and finishing are reached by calling pass with a span in milliseconds between steps.
 * The helpers read the latest dialog's text and the main container's colour.
 */
package com.obrirex.carprotec4g;

import static com.obrirex.carprotec4g.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity's own jobs, driven through its menu, its dialogs and the page's WebAppInterface. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * VAN is the tracker stored at start; the tracker list shows each ID by its last eight digits,
     * so VAN appears as 67890123 and TRUCK as 12345678.
     */
    private static final String VAN = "861234567890123";
    private static final String TRUCK = "861234512345678";

    /**
     * Kept so tests can hand the running activity a new intent or step it through pause, stop,
     * restart and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The object the web page calls into; tests call its methods directly in place of page script.
     */
    private WebAppInterface page;

    @Before
    public void start() throws Exception {
        // Login and current tracker are committed before setup() so the activity starts with them
        // already in place.
        loggedInAsDemo();
        prefs().edit().putString("CurrTracker", VAN).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = page(activity);
        // The start's user-data read writes the login back from a background thread: let it land first.
        userSynced();
    }

    /**
     * The app mode is shown as the main container's plain colour background; the cast fails if
     * that background is anything but a ColorDrawable.
     */
    private int barColour() {
        return ((ColorDrawable) activity.findViewById(R.id.mainContainer).getBackground()).getColor();
    }

    /** The text that the progress dialog shows, null once it is gone. */
    private String progressMessage() {
        // Only the latest dialog is read, so an earlier progress dialog still showing behind a
        // newer one is not seen.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Returning null for a hidden dialog lets time-out checks use assertNull rather than
        // comparing text.
        return progress.isShowing() ? shownText(progress.getWindow().getDecorView()) : null;
    }

    /**
     * Depth-first search that returns the first non-empty TextView text under the view, which for
     * a progress dialog is its message.
     */
    private static String shownText(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        // The instanceof test in the loop condition makes leaf views skip the loop and fall
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = shownText(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /**
     * Presses a button on the latest AlertDialog, then lets 100 ms pass so work the click posts
     * has run before the next assertion.
     */
    private static void click(int button) {
        dialog().getButton(button).performClick();
        pass(100);
    }

    @Test
    public void appModeFromTheMenu() {
        shadowOf(activity).clickMenuItem(R.id.action_freealarm);
        // The progress dialog shows at once; the reload, colour change and snackbar only follow
        // after the 1000 ms pass.
        assertEquals(activity.getString(R.string.changing_appmode_freealarm), progressMessage());
        pass(1000);
        assertTrue(lastUrl(activity).contains("/home_app.php?inapp=true&appmode=freealarm&appos=android&appsdk=35"));
        assertEquals(activity.getColor(R.color.color_freealarm), barColour());
        assertEquals(activity.getString(R.string.appmode_switched_freealarm), snackbar(activity));
        assertEquals("freealarm", prefs().getString("AppMode", ""));

        // The mode already active is left as it is.
        String url = lastUrl(activity);
        // Picking the mode already in effect, then waiting 1500 ms, must leave the last URL
        // unchanged.
        shadowOf(activity).clickMenuItem(R.id.action_freealarm);
        pass(1500);
        assertEquals(url, lastUrl(activity));

        // A real change of mode gives the other colour and its own switched snackbar.
        shadowOf(activity).clickMenuItem(R.id.action_easytracking);
        pass(1500);
        assertEquals(activity.getColor(R.color.color_easytracking), barColour());
        assertEquals(activity.getString(R.string.appmode_switched_easytracking), snackbar(activity));
    }

    @Test
    public void appModeFromThePageTheFlagsAndATappedAlarm() {
        // The page's switch gives the same stored mode and colour as the menu route.
        page.switchAppMode("freealarm");
        pass(1500);
        assertEquals("freealarm", prefs().getString("AppMode", ""));
        assertEquals(activity.getColor(R.color.color_freealarm), barColour());

        // ChangeAppMode is dropped while the app is paused.
        prefs().edit().putBoolean("AppPaused", true).putString("ChangeAppModeMode", "easytracking")
                .putString("ChangeAppModeTracker", TRUCK).putBoolean("ChangeAppMode", true).commit();
        // The activity reacts to the committed flags at once, so no pass is needed; while
        // AppPaused is true the mode stays freealarm.
        assertEquals("freealarm", prefs().getString("AppMode", ""));
        // Only the flag is set again: ChangeAppModeMode and ChangeAppModeTracker are still stored
        // from the paused attempt and are used now.
        prefs().edit().putBoolean("AppPaused", false).putBoolean("ChangeAppMode", true).commit();
        assertTrue(lastUrl(activity).contains("appmode=easytracking"));
        // A change that names a tracker reloads with trackerchange and the new tracker, and stores
        // it as current.
        assertTrue(lastUrl(activity).endsWith("&trackerchange=true&newtracker=" + TRUCK));
        assertEquals(TRUCK, prefs().getString("CurrTracker", ""));

        // The alarm variant of the request reads its mode from ChangeAppModeAlarmMode.
        prefs().edit().putString("ChangeAppModeAlarmMode", "freealarm").putBoolean("ChangeAppModeAlarm", true).commit();
        assertTrue(lastUrl(activity).contains("appmode=freealarm"));

        // The same request as a tapped alarm carries mode and tracker as intent extras, delivered
        // to the running activity by newIntent.
        Intent alarm = new Intent(activity, MainActivity.class).putExtra("ChangeAppMode", true)
                .putExtra("AppMode", "easytracking").putExtra("ChangeAppModeTracker", VAN);
        controller.newIntent(alarm);
        assertTrue(lastUrl(activity).contains("appmode=easytracking"));
        assertTrue(lastUrl(activity).endsWith("&newtracker=" + VAN));
        assertEquals(activity.getColor(R.color.color_easytracking), barColour());
    }

    @Test
    public void soundOnAndOff() throws Exception {
        // A stored token is in place before the sound change, whose upload to the stub server is
        // checked at the end.
        prefs().edit().putString("fbToken", "token-1").commit();
        shadowOf(activity).clickMenuItem(R.id.action_sound_on);
        assertFalse(prefs().getBoolean("PlaySound", true));
        assertTrue(prefs().getBoolean("StopSounds", false));
        assertEquals(activity.getString(R.string.sound_off_text), snackbar(activity));
        shadowOf(activity).clickMenuItem(R.id.action_sound_off);
        assertTrue(prefs().getBoolean("PlaySound", false));
        assertEquals(activity.getString(R.string.sound_on_text), snackbar(activity));

        // StopSounds is cleared first so the page call's effect on it can be seen.
        prefs().edit().putBoolean("StopSounds", false).commit();
        page.changeSound(false);
        assertTrue(prefs().getBoolean("StopSounds", false));
        assertEquals(activity.getString(R.string.sound_off_text), snackbar(activity));
        // The server update runs off the main thread, so the test polls until user 10000001's
        // record reads sound "0".
        waitUntil(() -> "0".equals(stub(() -> stubs.TrackerServer.user("10000001")).optString("sound")));
    }

    @Test
    public void logoutAsksFirstAndOpensTheLogin() {
        // The message is padded with a newline on each side, as dialogMessage returns it.
        String question = "\n" + activity.getString(R.string.logout_ask_text) + "\n";
        // The same logout question comes from the page, the menu and the profile-options dialog's
        // button, each cancelled, so the user stays logged in.
        page.makeLogout();
        assertEquals(question, dialogMessage());
        click(AlertDialog.BUTTON_NEGATIVE);
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        assertEquals(question, dialogMessage());
        click(AlertDialog.BUTTON_NEGATIVE);
        page.openProfileOptions();
        dialog().findViewById(R.id.logoutButton).performClick();
        pass(100);
        assertEquals(question, dialogMessage());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("LoggedIn", false));

        // The activity's own logout button, confirmed, clears LoggedIn and UserID at once.
        activity.findViewById(R.id.logoutButton).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs().getBoolean("LoggedIn", true));
        assertEquals("", prefs().getString("UserID", "x"));
        // Finishing and starting LoginActivity only happen after the 2500 ms pass.
        pass(2500);
        assertTrue(activity.isFinishing());
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The started intent is used to build LoginActivity, which must show the logout-success
        // snackbar from it.
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertEquals(loginActivity.getString(R.string.logout_success_text), snackbar(loginActivity));
    }

    @Test
    public void doLogoutFromThePageLogsOutWithoutAsking() throws Exception {
        // The server record and the device share token-1, so the wait below shows the logout
        // removing it from the user.
        stub(() -> stubs.TrackerServer.user("10000001")).put("token", "token-1");
        prefs().edit().putString("fbToken", "token-1").commit();
        page.doLogout();
        assertFalse(prefs().getBoolean("LoggedIn", true));
        pass(2500);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The logged-out device's token no longer reaches the user.
        waitUntil(() -> "".equals(stub(() -> stubs.TrackerServer.user("10000001")).optString("token")));
    }

    @Test
    public void externalAppItemsShowWhileTheirAppIsInstalledAndOpenIt() {
        // The menu that AppCompat's action bar holds, as MainActivity keeps it.
        Menu menu = ReflectionHelpers.getField(activity, "mainMenu");
        // With no such app installed, both external-app items are hidden.
        assertFalse(menu.findItem(R.id.action_external_app).isVisible());
        assertFalse(menu.findItem(R.id.action_external_app2).isVisible());

        // A launcher activity with a MAIN/LAUNCHER filter is registered so the package manager can
        // resolve a launch intent for that package.
        ComponentName launcher = new ComponentName("com.okampro.oksmart", "com.okampro.oksmart.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // A configuration change makes the activity check the installed apps again, showing only
        // the first item.
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        assertTrue(menu.findItem(R.id.action_external_app).isVisible());
        assertFalse(menu.findItem(R.id.action_external_app2).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_external_app);
        // The launch is read from the application's shadow, since that is where this start is
        // recorded.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(launcher, opened.getComponent());
    }

    @Test
    public void turnOff() {
        // Cancelling stores no off time and leaves the activity running.
        page.showTurnOffDialog();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, prefs().getLong("manualOffTime", 0));
        assertFalse(activity.isFinishing());

        page.showTurnOffDialog();
        click(AlertDialog.BUTTON_POSITIVE);
        // The off time must lie within 1000 ms of now.
        assertEquals(System.currentTimeMillis(), prefs().getLong("manualOffTime", 0), 1000);
        assertTrue(prefs().getBoolean("killApp", false));
        assertTrue(prefs().getBoolean("killService", false));
        // Finishing is posted, so it only shows after the pass.
        pass(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trackerAndCameraChoice() {
        // An empty name gives a row with the digits alone.
        page.showTrackers(new String[] {VAN, TRUCK}, new String[] {"Van", ""});
        LinearLayout entries = dialog().findViewById(R.id.trackerContainer);
        // Row text is the last eight digits plus " | " and the name when one is given:
        // 861234567890123 with "Van" gives "67890123 | Van".
        assertEquals("67890123 | Van", ((TextView) entries.getChildAt(0).findViewById(R.id.tracker)).getText().toString());
        assertEquals("12345678", ((TextView) entries.getChildAt(1).findViewById(R.id.tracker)).getText().toString());
        // The current tracker's row uses entry_background; every other row uses entry_bg.
        assertEquals(R.drawable.entry_background, shadowOf(entries.getChildAt(0).findViewById(R.id.line).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.entry_bg, shadowOf(entries.getChildAt(1).findViewById(R.id.line).getBackground()).getCreatedFromResId());
        // Tapping the second row switches to TRUCK through a reload with trackerchange.
        entries.getChildAt(1).findViewById(R.id.line).performClick();
        pass(100);
        assertTrue(lastUrl(activity).endsWith("&trackerchange=true&newtracker=" + TRUCK));

        // The page can switch tracker directly, with no dialog and no pass.
        page.switchTracker(VAN);
        assertTrue(lastUrl(activity).endsWith("&trackerchange=true&newtracker=" + VAN));

        // Cameras follow the same rules: last eight digits, name only when given, and the pick is
        // stored as CurrCamera.
        page.showCameras(new String[] {"CAM0000000000001", "CAM0000000000002"}, new String[] {"Garage", ""});
        entries = dialog().findViewById(R.id.cameraContainer);
        assertEquals("00000002", ((TextView) entries.getChildAt(1).findViewById(R.id.camera)).getText().toString());
        entries.getChildAt(1).findViewById(R.id.line).performClick();
        pass(100);
        assertEquals("CAM0000000000002", prefs().getString("CurrCamera", ""));
        assertTrue(lastUrl(activity).endsWith("&camerachange=true&newcamera=CAM0000000000002"));

        // The fixed tracker gets no choice.
        AlertDialog last = dialog();
        // With this tracker stored, showTrackers opens no dialog, so the latest dialog is still
        // the same object.
        prefs().edit().putString("CurrTracker", "999999999999999").commit();
        page.showTrackers(new String[] {VAN, TRUCK}, new String[] {"Van", ""});
        assertEquals(last, dialog());
    }

    @Test
    public void editorsOpenAgainAfterACallWhileTheScreenWasStopped() {
        // Both editors are asked for while the screen is stopped; after resuming, the same calls
        // must still open them.
        controller.pause().stop();
        page.openTrackerEdit(new String[] {VAN}, new String[] {"Van"}, VAN, "Van");
        page.openSensorEdit(VAN, "1", "Door", "sensor_magnet");
        controller.restart().resume();

        page.openTrackerEdit(new String[] {VAN}, new String[] {"Van"}, VAN, "Van");
        assertTrue(dialog().isShowing());
        assertNotNull(dialog().findViewById(R.id.changeNameButton));
        dialog().dismiss();
        page.openSensorEdit(VAN, "1", "Door", "sensor_magnet");
        assertTrue(dialog().isShowing());
        assertNotNull(dialog().findViewById(R.id.typeSpinner));
    }

    @Test
    public void infoDialogs() {
        // calls and texts are matched by index, so their orders must stay in step; each message
        // ends in one newline.
        Runnable[] calls = {page::showInfoNoGPS, page::showInfoNoCamera, page::showInfoNoGPSAlarm, page::showInfoSMS,
                page::showInfoGPS, page::showInfoPos};
        int[] texts = {R.string.no_gps_text, R.string.no_camera_text, R.string.no_gps_alarm_text, R.string.sms_info_text,
                R.string.gps_info_text, R.string.pos_info_text};
        for (int i = 0; i < calls.length; i++) {
            calls[i].run();
            assertEquals(activity.getString(texts[i]) + "\n", dialogMessage());
            click(AlertDialog.BUTTON_POSITIVE);
        }

        // The second SMS number's info shows only until it is confirmed.
        page.showSMS2Info();
        // Confirming the second-SMS info stores SMS2InfoConfirmed; after that the call opens no
        // new dialog.
        assertEquals(activity.getString(R.string.sms_second_info_text) + "\n", dialogMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("SMS2InfoConfirmed", false));
        dialog().dismiss();
        AlertDialog last = dialog();
        page.showSMS2Info();
        assertEquals(last, dialog());
    }

    @Test
    public void snackbarMessages() {
        // calls and texts are matched by index, so reordering one array breaks the pairing.
        Runnable[] calls = {page::geofenceSaved, page::geofenceDeleted, page::noGeofencePositionInfo, page::noGeofenceNameInfo,
                page::showSoundOnInfo, page::showSoundOffInfo, page::showRefreshInfo, page::noLocationsFound,
                page::showTimespanWarning, page::smsCommand, page::showInfoGeofenceMap};
        int[] texts = {R.string.geofence_saved_text, R.string.geofence_deleted_text, R.string.no_geofence_position_text,
                R.string.no_geofence_name_text, R.string.sound_on_text, R.string.sound_off_text, R.string.refresh_page_text,
                R.string.no_locations_found, R.string.timespan_warning_text, R.string.function_avalable_soon,
                R.string.geofence_position_chosen};
        for (int i = 0; i < calls.length; i++) {
            calls[i].run();
            assertEquals(activity.getString(texts[i]), snackbar(activity));
        }
        // The count is put before the found text with one space.
        page.locationsFoundCount(3);
        assertEquals("3 " + activity.getString(R.string.locations_found_text), snackbar(activity));
        // Each map type needs a posted step before its snackbar shows; the test expects
        // "satellite" to give the terrain text and "roadmap" the roadmap text.
        page.showMapChangeInfo("satellite");
        pass(100);
        assertEquals(activity.getString(R.string.maptype_terrain_selected), snackbar(activity));
        page.showMapChangeInfo("roadmap");
        pass(100);
        assertEquals(activity.getString(R.string.maptype_roadmap_selected), snackbar(activity));
    }

    @Test
    public void inAppToastInItsColours() {
        // The in-app toast is a view in the layout, not a system toast, and its background
        // drawable marks the kind of message.
        View toast = activity.findViewById(R.id.MyToast);
        TextView text = activity.findViewById(R.id.MyToastText);
        page.showToastArmed("Armed");
        pass(500);
        assertEquals(View.VISIBLE, toast.getVisibility());
        assertEquals("Armed", text.getText().toString());
        assertEquals(R.drawable.mytoast_bg_armed, shadowOf(toast.getBackground()).getCreatedFromResId());
        page.showToastDisarmed("Disarmed");
        pass(500);
        assertEquals(R.drawable.mytoast_bg_disarmed, shadowOf(toast.getBackground()).getCreatedFromResId());
        page.showToast("Info");
        pass(500);
        assertEquals(R.drawable.mytoast_bg_default, shadowOf(toast.getBackground()).getCreatedFromResId());
        // Counting from the last show, the toast is still visible at 500 + 3900 = 4400 ms and gone
        // by 4600 ms.
        pass(3900);
        assertEquals(View.VISIBLE, toast.getVisibility());
        pass(200);
        assertEquals(View.GONE, toast.getVisibility());
    }

    @Test
    public void progressDialogsAndTheirTimeOuts() {
        // Hiding the arming dialog removes it at once; left alone, the disarming dialog is gone
        // within 19000 ms.
        page.doArmingProgress("arm");
        assertEquals(activity.getString(R.string.start_arming), progressMessage());
        page.hideArmingProgress();
        assertNull(progressMessage());
        page.doArmingProgress("disarm");
        assertEquals(activity.getString(R.string.start_disarming), progressMessage());
        pass(19000);
        assertNull(progressMessage());

        page.doSaveSettingProgress();
        assertEquals(activity.getString(R.string.storing_setting), progressMessage());
        page.hideSaveSettingProgress();
        assertNull(progressMessage());

        // The location search dialog stays 39000 ms and is gone by 40000 ms.
        page.showLocationProgress();
        assertEquals(activity.getString(R.string.searching_locations), progressMessage());
        pass(39000);
        assertEquals(activity.getString(R.string.searching_locations), progressMessage());
        pass(1000);
        assertNull(progressMessage());
    }

    @Test
    public void makeVibeGivesHapticFeedback() {
        // lastVibTime is reset to 0 so any positive value proves makeVibe went through the
        // activity's vibration step.
        activity.lastVibTime = 0;
        page.makeVibe();
        assertTrue(activity.lastVibTime > 0);
    }

    @Test
    public void dataExportIsWrittenToDownloadsAndOffered() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Bytes for the first row inserted into the resolver, which gets URI .../1 here, land in
        // the test's buffer.
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(
                MediaStore.Files.getContentUri("external").buildUpon().appendPath("1").build(), () -> written);
        byte[] sheet = {'P', 'K', 3, 4, 1, 2};
        // A data URL with the spreadsheet MIME type and a base64 payload, whose decoded bytes must
        // reach the file unchanged.
        page.downloadExport("data:application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;base64,"
                + Base64.encodeToString(sheet, Base64.NO_WRAP), "freealarm");

        ContentValues file = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The file name is built from the mode: "freealarm" gives "DataExportFreealarm.xlsx",
        // saved under Download.
        assertEquals("DataExportFreealarm.xlsx", file.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download", file.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(Arrays.equals(sheet, written.toByteArray()));
        // The saved file is then offered to a viewer with ACTION_VIEW and the spreadsheet MIME
        // type.
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", viewer.getType());

        // A write that fails is told to the user.
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(
                MediaStore.Files.getContentUri("external").buildUpon().appendPath("2").build(), () -> new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        throw new IOException("No space left on device");
                    }
                });
        // This export is passed without the data: prefix; only the error toast is checked.
        page.downloadExport(Base64.encodeToString(sheet, Base64.NO_WRAP), "easytracking");
        assertEquals(activity.getString(R.string.export_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshAndOfflineView() {
        WebView webView = activity.findViewById(R.id.webview);
        // After about:blank, CheckRefresh alone reloads nothing, while ForceRefresh runs the
        // page's silent refresh script.
        webView.loadUrl("about:blank");
        prefs().edit().putBoolean("CheckRefresh", true).commit();
        assertEquals("about:blank", lastUrl(activity));
        prefs().edit().putBoolean("ForceRefresh", true).commit();
        assertEquals("javascript:makeRefreshSilent()", lastUrl(activity));

        // After a configuration change the home page loads with the mode in effect here,
        // easytracking.
        page.saveLastURL("x");
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        assertTrue(lastUrl(activity).contains("/home_app.php?inapp=true&appmode=easytracking"));
        // A last load 180001 ms ago, just over three minutes, lets CheckRefresh run the silent
        // refresh.
        prefs().edit().putLong("LastLoadRefresh", System.currentTimeMillis() - 180001).commit();
        prefs().edit().putBoolean("CheckRefresh", true).commit();
        assertEquals("javascript:makeRefreshSilent()", lastUrl(activity));

        View offline = activity.findViewById(R.id.offlineView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A 404 leaves the offline view hidden, while a time-out error shows it.
        client.onReceivedHttpError(webView, null, new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", new HashMap<>(), null));
        assertEquals(View.GONE, offline.getVisibility());
        client.onReceivedError(webView, null, new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_TIMEOUT;
            }

            public CharSequence getDescription() {
                return "net::ERR_TIMED_OUT";
            }
        });
        assertEquals(View.VISIBLE, offline.getVisibility());
        // The view is hidden again so the 500 check shows that status on its own.
        offline.setVisibility(View.GONE);
        client.onReceivedHttpError(webView, null, new WebResourceResponse("text/html", "UTF-8", 500, "Error", new HashMap<>(), null));
        assertEquals(View.VISIBLE, offline.getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network at start, a new activity shows the offline view and the offline
        // snackbar.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity offlineStart = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, offlineStart.findViewById(R.id.offlineView).getVisibility());
        assertEquals(offlineStart.getString(R.string.offline_info), snackbar(offlineStart));
    }
}
