/*
 * Runs MainActivity's server jobs against the TrackerServer test server, with the user demo logged
 * in. Each test calls the page's WebAppInterface methods the way the web page would. It then
 * presses buttons in the newest dialog, lets looper time pass for delayed steps, and polls until
 * the server's stored user, tracker or camera record shows the change. The activity's own
 * reactions are checked as well: the stored preferences, the snackbar, the MyToastText view, the
 * dialog messages and the last URL or javascript call loaded into the WebView. Setup waits for the
 * token upload and the first user sync, so that no test races these start-up jobs.
 */
package com.obrirex.carprotec4g;

import static com.obrirex.carprotec4g.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.TrackerServer;

/** MainActivity's jobs that talk to the tracker server, run against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityServerTest {

    /**
     * Two trackers of the user demo in the server's data. The add-tracker test below refuses the
     * last eight digits of TRUCK as a tracker that is already known.
     */
    private static final String VAN = "861234567890123";
    private static final String TRUCK = "861234512345678";

    private MainActivity activity;
    private WebAppInterface page;

    /**
     * Stores a push token, the password and the notification targets before MainActivity starts,
     * so that its start-up uploads carry them.
     */
    @Before
    public void start() throws Exception {
        loggedInAsDemo();
        prefs().edit().putString("fbToken", "token-1").putString("Password", "secret1")
                .putBoolean("NotificationMailEnabled", true).putString("NotificationMailValue", "alerts-demo@example.com")
                .putString("NotificationSMSValue", "+491701234567").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = page(activity);
        // Waits until the server's record of user 10000001 holds token-1, which shows that the
        // token upload has run. userSynced then waits for the first sync, which clears
        // NotificationSMS2Value.
        waitUntil(() -> "token-1".equals(user().optString("token")));
        userSynced();
    }

    /**
     * These read the server's live records on each call, so a waitUntil condition sees every
     * change as it lands.
     */
    private static JSONObject user() {
        return stub(() -> TrackerServer.user("10000001"));
    }

    private static JSONObject tracker(String imei) {
        return stub(() -> TrackerServer.tracker(imei));
    }

    private static JSONObject camera() {
        return stub(() -> TrackerServer.camera("CAM0000000000001"));
    }

    /**
     * Always acts on the newest dialog. The 100 ms let button handlers that post delayed steps go
     * on to their next dialog or request.
     */
    private static void click(int button) {
        dialog().getButton(button).performClick();
        pass(100);
    }

    private static void type(int field, String text) {
        ((EditText) dialog().findViewById(field)).setText(text);
    }

    private static String label(int view) {
        return ((TextView) dialog().findViewById(view)).getText().toString();
    }

    /**
     * Reads the activity's own MyToastText view. This is where error and success messages of these
     * dialogs appear, not in an Android Toast.
     */
    private String myToast() {
        return ((TextView) activity.findViewById(R.id.MyToastText)).getText().toString();
    }

    @Test
    public void startLoadsTheHomePageAndSyncsTheUser() throws Exception {
        String url = prefs().getString("LastLoadURL", "");
        // The home URL carries the app mode, the SDK level, the language and the stored user
        // fields, with sound=true at the end.
        assertTrue(url, url.startsWith(TrackerServer.address() + "/4gapp/v1609/home_app.php?inapp=true&appmode=easytracking&appos=android&appsdk=35&lang=en&username="));
        assertTrue(url, url.endsWith("&username=demo&userid=10000001&email=demo@example.com&name=Miller&prename=Anna&sound=true"));
        // appID must be eight digits whose first and last digits are not zero. For example,
        // 12345671 matches, while 01234567 and 12345670 do not.
        assertTrue(prefs().getString("appID", "").matches("[1-9]\\d{6}[1-9]"));
        assertEquals(activity.getColor(R.color.color_easytracking),
                ((ColorDrawable) activity.findViewById(R.id.mainContainer).getBackground()).getColor());
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length > 0);
        // ScanService is only started once 2000 ms of looper time have passed after setup.
        pass(2000);
        assertEquals(ScanService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // The server's user data differs from the stored data: it is stored and the page refreshed.
        user().put("prename", "Annie");
        // With DoRefresh set, the changed prename on the server must reach the stored Prename, and
        // the page gets the silent refresh call.
        prefs().edit().putBoolean("DoRefresh", true).commit();
        waitUntil(() -> prefs().getString("Prename", "").equals("Annie"));
        waitUntil(() -> "javascript:makeRefreshSilent()".equals(lastUrl(activity)));
    }

    @Test
    public void missingUserEmailIsAskedFor() {
        // An empty stored Email makes a fresh MainActivity ask for it in a dialog within 1100 ms.
        prefs().edit().putString("Email", "").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pass(1100);
        assertEquals(activity.getString(R.string.user_email_dialog_title), shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void trackerRenameAndMarker() throws Exception {
        // The arguments are all tracker ids, their names (TRUCK has none), and the id and name
        // being edited.
        page.openTrackerEdit(new String[] {VAN, TRUCK}, new String[] {"Van", ""}, VAN, "Van");
        dialog().findViewById(R.id.changeNameButton).performClick();
        pass(100);
        assertEquals(activity.getString(R.string.edit_tracker_name), label(R.id.labelTitle));
        type(R.id.labelInput, "Blue van");
        click(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> "Blue van".equals(tracker(VAN).optString("name")));
        waitUntil(() -> activity.getString(R.string.tracker_name_success).equals(snackbar(activity)));

        page.openTrackerEdit(new String[] {VAN, TRUCK}, new String[] {"Van", ""}, VAN, "Van");
        dialog().findViewById(R.id.changeMarkerButton).performClick();
        pass(100);
        LinearLayout markers = dialog().findViewById(R.id.markerContainer);
        // The sixth marker row, index 5, stores the marker truck for VAN without a further
        // confirmation.
        markers.getChildAt(5).findViewById(R.id.line).performClick();
        pass(100);
        waitUntil(() -> "truck".equals(tracker(VAN).optString("marker")));
    }

    @Test
    public void trackerHistoryDeleteAndRemove() throws Exception {
        page.openTrackerEdit(new String[] {VAN, TRUCK}, new String[] {"Van", ""}, VAN, "Van");
        dialog().findViewById(R.id.deleteTrackerHistoryButton).performClick();
        pass(100);
        click(AlertDialog.BUTTON_POSITIVE);
        // Deleting waits 1600 ms of looper time before the outcome. The result dialog's message
        // ends with a newline.
        pass(1600);
        waitUntil(() -> tracker(VAN).optJSONArray("history").length() == 0);
        waitUntil(() -> activity.getString(R.string.delete_tracker_history_success).concat("\n").equals(dialogMessage()));

        page.openTrackerEdit(new String[] {VAN, TRUCK}, new String[] {"Van", ""}, VAN, "Van");
        dialog().findViewById(R.id.deleteTrackerButton).performClick();
        pass(100);
        click(AlertDialog.BUTTON_POSITIVE);
        pass(1600);
        // After VAN is removed, the page reloads with the next remaining tracker, TRUCK, and the
        // server keeps only TRUCK.
        waitUntil(() -> lastUrl(activity).endsWith("&trackerchange=true&newtracker=" + TRUCK));
        assertEquals("[\"" + TRUCK + "\"]", user().getJSONArray("trackers").toString());

        // The only tracker left has no next one to load.
        page.openTrackerEdit(new String[] {TRUCK}, new String[] {""}, TRUCK, "");
        dialog().findViewById(R.id.deleteTrackerButton).performClick();
        pass(100);
        click(AlertDialog.BUTTON_POSITIVE);
        pass(1600);
        // When the last tracker is removed, the reload has an empty newtracker, and the server
        // list is empty.
        waitUntil(() -> lastUrl(activity).endsWith("&trackerchange=true&newtracker="));
        assertEquals("[]", user().getJSONArray("trackers").toString());
    }

    @Test
    public void cameraRename() throws Exception {
        page.openCameraEdit(new String[] {"CAM0000000000001"}, new String[] {"Garage"}, "CAM0000000000001", "Garage");
        assertEquals(activity.getString(R.string.imei_title), label(R.id.imeiTitle));
        type(R.id.labelInput, "Yard");
        click(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> "Yard".equals(camera().optString("name")));
        waitUntil(() -> activity.getString(R.string.camera_name_success).equals(snackbar(activity)));
    }

    @Test
    public void sensorEdit() throws Exception {
        // An unknown sensor is saved only with a type chosen.
        page.openSensorEdit(VAN, "2", "Hall", "unknown");
        assertEquals(activity.getString(R.string.sensor_type), label(R.id.typeTitle));
        click(AlertDialog.BUTTON_POSITIVE);
        pass(600);
        assertEquals(activity.getString(R.string.error_no_sensor_type), myToast());
        assertTrue(dialog().isShowing());
        dialog().dismiss();

        page.openSensorEdit(VAN, "1", "Door", "sensor_magnet");
        type(R.id.nameInput, "Back door");
        ((Spinner) dialog().findViewById(R.id.typeSpinner)).setSelection(5);
        click(AlertDialog.BUTTON_POSITIVE);
        // The page gets the new sensor values right after the click, before the server has stored
        // them. That is why the server check polls.
        assertEquals("javascript:insertNewSensorValues(\"1\", \"Back door\", \"sensor_motion\")", lastUrl(activity));
        waitUntil(() -> "sensor_motion".equals(tracker(VAN).optJSONObject("sensors").optJSONObject("1").optString("type")));
        assertEquals("Back door", tracker(VAN).getJSONObject("sensors").getJSONObject("1").getString("name"));
    }

    @Test
    public void addTracker() throws Exception {
        page.showAddTracker(new String[] {VAN, TRUCK}, new String[] {"Van", ""});
        // A wrong length, an empty id and a known tracker are refused in the dialog.
        String[] ids = {"12345", "", "12345678"};
        int[] errors = {R.string.add_tracker_error2, R.string.add_tracker_error3, R.string.add_tracker_error4};
        // Each bad id is refused without a server call. 12345 has the wrong length, the empty id
        // is missing, and 12345678 matches the last eight digits of TRUCK.
        for (int i = 0; i < ids.length; i++) {
            type(R.id.trackerInput, ids[i]);
            click(AlertDialog.BUTTON_POSITIVE);
            pass(600);
            assertEquals(activity.getString(errors[i]), myToast());
        }

        // Eight digits that pass the local checks but are refused by the server lead to the
        // add_tracker_error dialog.
        type(R.id.trackerInput, "00000000");
        click(AlertDialog.BUTTON_POSITIVE);
        pass(1000);
        waitUntil(() -> (activity.getString(R.string.add_tracker_error) + "\n").equals(dialogMessage()));

        page.showAddTracker(new String[] {VAN, TRUCK}, new String[] {"Van", ""});
        type(R.id.trackerInput, "88887777");
        click(AlertDialog.BUTTON_POSITIVE);
        pass(1000);
        // The reload comes only after more delayed steps, so each polling round passes another
        // 1000 ms. The new tracker 869999988887777 ends in the entered 88887777.
        waitUntil(() -> { pass(1000); return lastUrl(activity).endsWith("&newtracker=869999988887777"); });
        assertEquals(3, user().getJSONArray("trackers").length());
        assertEquals(activity.getString(R.string.add_tracker_success) + "\n", dialogMessage());
    }

    @Test
    public void noteSaveAndDelete() throws Exception {
        // The arguments are the tracker, the note id, its text, a flag and a number. These same
        // values come back unchanged in insertNewNoteInput below.
        page.showNoteInput(VAN, "1", "Parked at home", false, 2);
        type(R.id.noteInput, "Parked at work");
        click(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> "Parked at work".equals(tracker(VAN).optJSONObject("notes").optString("1")));
        waitUntil(() -> "javascript:insertNewNoteInput(1, \"Parked at work\", false, 2)".equals(lastUrl(activity)));

        page.showNoteInput(VAN, "1", "Parked at work", false, 2);
        // The neutral button deletes note 1 on the server, and a snackbar confirms it.
        click(AlertDialog.BUTTON_NEUTRAL);
        waitUntil(() -> !tracker(VAN).optJSONObject("notes").has("1"));
        waitUntil(() -> activity.getString(R.string.note_delete_success).equals(snackbar(activity)));
    }

    @Test
    public void profileShowsTheUserAndChangesNameAndEmail() throws Exception {
        page.openProfileOptions();
        assertEquals("demo", ((TextView) dialog().findViewById(R.id.username_text)).getText().toString());
        assertEquals("Anna Miller", ((TextView) dialog().findViewById(R.id.name_text)).getText().toString());
        dialog().findViewById(R.id.changeUserdataButton).performClick();
        pass(100);
        assertEquals(activity.getString(R.string.user_prename), label(R.id.prenameTitle));

        type(R.id.emailInput, "anna");
        // anna is refused as an e-mail with input_error2, and an address already taken on the
        // server with input_error3. Both show on the dialog's own window.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.input_error2), dialogSnackbar());
        type(R.id.emailInput, "taken@example.com");
        // Lets both the looper's delayed steps and background work on the typed address finish
        // before the button is pressed.
        pass(1000);
        Thread.sleep(500);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.input_error3), dialogSnackbar());

        type(R.id.prenameInput, "Ann");
        type(R.id.emailInput, "ann@example.com");
        pass(1000);
        Thread.sleep(500);
        // Both the prename and the e-mail go up in one save, and the stored Email follows once the
        // server has taken them.
        click(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> "ann@example.com".equals(user().optString("email")));
        assertEquals("Ann", user().getString("prename"));
        waitUntil(() -> "ann@example.com".equals(prefs().getString("Email", "")));
    }

    @Test
    public void profileChangesThePassword() throws Exception {
        page.openProfileOptions();
        dialog().findViewById(R.id.changePasswordButton).performClick();
        pass(100);
        assertEquals(activity.getString(R.string.retype_password), label(R.id.retypePasswordTitle));
        // The fields keep their text between clicks. A wrong old password and a retype that
        // differs both give password_error2, and the five-character short gives password_error3.
        type(R.id.oldPasswordInput, "wrong1");
        type(R.id.newPasswordInput, "newsecret1");
        type(R.id.retypePasswordInput, "newsecret1");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.password_error2), dialogSnackbar());
        type(R.id.oldPasswordInput, "secret1");
        type(R.id.retypePasswordInput, "newsecret2");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.password_error2), dialogSnackbar());
        type(R.id.newPasswordInput, "short");
        type(R.id.retypePasswordInput, "short");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.password_error3), dialogSnackbar());

        type(R.id.newPasswordInput, "newsecret1");
        type(R.id.retypePasswordInput, "newsecret1");
        click(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> "newsecret1".equals(user().optString("password")));
        waitUntil(() -> "newsecret1".equals(prefs().getString("Password", "")));
    }

    @Test
    public void notificationTargetsSaveAndDelete() throws Exception {
        page.setNotificationValue("email", 2, "");
        type(R.id.valueInput, "second@example.com");
        click(AlertDialog.BUTTON_POSITIVE);
        // Saving e-mail slot 2 stores the preference at once, and the server's email2 follows
        // later.
        assertEquals("second@example.com", prefs().getString("NotificationMail2Value", ""));
        waitUntil(() -> "second@example.com".equals(user().optString("email2")));

        page.setNotificationValue("email", 1, "alerts-demo@example.com");
        // Neutral and then positive clear slot 1. The stored value becomes empty, and the page
        // gets the empty value for slot 1.
        click(AlertDialog.BUTTON_NEUTRAL);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", prefs().getString("NotificationMailValue", "x"));
        assertEquals("javascript:insertNewDataValueInput(\"email\", 1, \"\")", lastUrl(activity));
        waitUntil(() -> "".equals(user().optString("email1", "x")));

        // The second SMS number is edited only once its info was confirmed.
        page.setNotificationValue("sms", 2, "");
        assertEquals(activity.getString(R.string.sms_second_info_text) + "\n", dialogMessage());
        // Confirming the info dialog stores SMS2InfoConfirmed. Only then does the value dialog for
        // SMS slot 2 appear.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("SMS2InfoConfirmed", false));
        type(R.id.valueInput, "+4917000000");
        click(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> "+4917000000".equals(user().optString("sms2")));
    }

    @Test
    public void uploadsThatFailAreNotRecordedAsDone() throws Exception {
        // With the server stopped, the token upload and the data upload both fail. The three
        // progress keys must then stay absent, so that they are only written after a successful
        // upload.
        TrackerServer.stop();
        prefs().edit().remove("InitialTokenUpdate").remove("LastTokenUpdateTime").remove("LastDataUpdateTime").commit();
        page.changeSound(false);
        page.updateData();
        // Waits on the task fields themselves, because a failed upload leaves nothing on the
        // server to poll.
        waitUntil(() -> finished(activity, "writeTokenTask") && finished(activity, "writeUpdateTask"));
        assertFalse(prefs().contains("InitialTokenUpdate"));
        assertFalse(prefs().contains("LastTokenUpdateTime"));
        assertFalse(prefs().contains("LastDataUpdateTime"));
    }

    @Test
    public void notificationSwitchesShowTheirStateAndUpload() throws Exception {
        // Each switch shows its own snackbar and sends the server a flag of 0 or 1.
        page.changeNotificationMail(false);
        assertEquals(activity.getString(R.string.email_notification_disabled_text), snackbar(activity));
        waitUntil(() -> "0".equals(user().optString("send_email")));

        page.changeGPSNotification(true);
        assertEquals(activity.getString(R.string.gps_notification_enabled_text), snackbar(activity));
        waitUntil(() -> "1".equals(user().optString("send_gps_info")));

        page.changePushNotification(false);
        assertEquals(activity.getString(R.string.push_notification_disabled_text), snackbar(activity));
        waitUntil(() -> "0".equals(user().optString("sendpush")));

        page.setNotificationSMSValue("+4915111111");
        // The SMS number's snackbar appears only after 2000 ms of looper time.
        pass(2000);
        assertEquals(activity.getString(R.string.entry_sms_stored), snackbar(activity));
        waitUntil(() -> "+4915111111".equals(user().optString("sms1")));
    }

    @Test
    public void deletePairedDevicesNeedsThePin() throws Exception {
        page.showAskDeleteDevices(VAN);
        click(AlertDialog.BUTTON_POSITIVE);
        AlertDialog pinDialog = dialog();
        // With the wrong PIN 1111, the PIN dialog stays open, an error shows and pair_list is
        // unchanged. The PIN 1234 then clears the list.
        type(R.id.pinInput, "1111");
        click(AlertDialog.BUTTON_POSITIVE);
        pass(500);
        assertTrue(pinDialog.isShowing());
        assertEquals(activity.getString(R.string.delete_devices_confirm_error), myToast());
        assertNotEquals("", tracker(VAN).getString("pair_list"));

        type(R.id.pinInput, "1234");
        click(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> "".equals(tracker(VAN).optString("pair_list")));
        waitUntil(() -> { pass(500); return activity.getString(R.string.delete_devices_success).equals(myToast()); });
    }

    @Test
    public void enableSiren() throws Exception {
        // Confirming with true sets siren_enable to 1 on the server, and the success text shows in
        // MyToastText.
        page.showAskEnableSiren(VAN, true);
        click(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> "1".equals(tracker(VAN).optString("siren_enable")));
        waitUntil(() -> { pass(500); return activity.getString(R.string.enable_siren_success).equals(myToast()); });
    }

    @Test
    public void firmwareUpdate() throws Exception {
        page.searchOTAUpdate(TRUCK, "1.0.4");
        pass(1000);
        // The result dialog appears only after a background search, so the condition checks for
        // null before reading it. TRUCK at 1.0.4 gets no update.
        waitUntil(() -> { pass(500); return dialog() != null && (activity.getString(R.string.no_update_text) + "\n").equals(dialogMessage()); });

        page.searchOTAUpdate(VAN, "1.0.3");
        pass(1000);
        // VAN at 1.0.3 is offered an update. Two confirmations install it, and the server then
        // records 1.0.4.
        waitUntil(() -> { pass(500); return ("\n" + activity.getString(R.string.new_update_text) + "\n").equals(dialogMessage()); });
        click(AlertDialog.BUTTON_POSITIVE);
        pass(1000);
        click(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> { pass(1000); return (activity.getString(R.string.ota_update_success) + "\n").equals(dialogMessage()); });
        assertEquals("1.0.4", tracker(VAN).getString("carpro_version"));
    }
}
