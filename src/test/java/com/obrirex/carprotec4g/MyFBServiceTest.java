/*
 * Feeds MyFBService push messages built as RemoteMessage bundles and a new token, then checks the
 * notifications it posts, the preference flags it leaves for MainActivity, its broadcast and the
 * token upload to the stub tracker server. Each test starts logged in as the demo user with a
 * freshly created service. receive fills every data field an alarm carries, so tests vary only the
 * type, the subtype and the send time. Notification IDs follow from the tracker: the SOS kinds
 * post under 67890123, VAN's last eight digits, and the other alarm kinds here under 678901230.
 */
package com.obrirex.carprotec4g;

import static com.obrirex.carprotec4g.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages as Firebase hands them to MyFBService, and its new token. */
@RunWith(RobolectricTestRunner.class)
public class MyFBServiceTest {

    private static final String VAN = "861234567890123";

    private MyFBService service;
    private ShadowNotificationManager notifications;

    @Before
    public void create() throws Exception {
        loggedInAsDemo();
        service = Robolectric.buildService(MyFBService.class).create().get();
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void receive(String type, String messageType, long sentAt) {
        Bundle data = new Bundle();
        data.putString("notification_type", type);
        data.putString("type", messageType);
        data.putString("tracker_id", VAN);
        // Labels are "id:name" pairs split by "|"; the name Van shown in titles belongs to the
        // entry for 10000001, the message's user_id.
        data.putString("tracker_labels", "10000003:Boat|10000001:Van");
        data.putString("lat", "52.52");
        data.putString("lng", "13.40");
        data.putString("extra", "");
        // The send time in milliseconds, used to drop messages that are too old.
        data.putString("utcmillis", String.valueOf(sentAt));
        data.putString("user_id", "10000001");
        service.onMessageReceived(new RemoteMessage(data));
    }

    private String text(int id) {
        // Alarm text is read from the big-text extra, not the short content text.
        return notifications.getNotification(id).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }

    private String title(int id) {
        return notifications.getNotification(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void dataUpdateRefreshesOnlyForTheStoredUser() {
        Bundle data = new Bundle();
        data.putString("notification_type", "data_update_message");
        data.putString("user_id", "10000003");
        service.onMessageReceived(new RemoteMessage(data));
        assertFalse(prefs().getBoolean("DoRefresh", false));
        data.putString("user_id", "10000001");
        service.onMessageReceived(new RemoteMessage(data));
        assertTrue(prefs().getBoolean("DoRefresh", false));
    }

    @Test
    public void sosAlarmPostsItsNotificationSwitchesModeAndBroadcasts() {
        receive("sos_alarm_message", "", System.currentTimeMillis());
        assertEquals(service.getString(R.string.message_sos_alarm_title), title(67890123));
        assertEquals(service.getString(R.string.message_sos_alarm) + "\n" + service.getString(R.string.tracker_title)
                + ": 67890123 | Van", text(67890123));
        // Besides notifying, the SOS alarm asks MainActivity, through stored flags, to switch to
        // freealarm on VAN.
        assertEquals("freealarm", prefs().getString("ChangeAppModeMode", ""));
        assertEquals(VAN, prefs().getString("ChangeAppModeTracker", ""));
        assertTrue(prefs().getBoolean("ChangeAppMode", false));

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The alarm broadcast is the last one sent, and carries the same text as the notification.
        Intent alarm = broadcasts.get(broadcasts.size() - 1);
        assertEquals("getting_data", alarm.getAction());
        assertEquals("freealarm", alarm.getStringExtra("AppType"));
        assertEquals(text(67890123), alarm.getStringExtra("Content"));
        assertTrue(alarm.getBooleanExtra("NewAlarm", false));
    }

    @Test
    public void otherAlarmTypesPostTheirNotifications() {
        // gps_hibernate_message only posts with GPSNotificationEnabled set.
        prefs().edit().putBoolean("GPSNotificationEnabled", true).commit();
        String[] types = {"sos_alarm_ext_message", "geofence_alarm_message", "geofence_alarm_message", "rtc_alarm_message",
                "gps_hibernate_message"};
        String[] messageTypes = {"", "in", "out", "", ""};
        // ids, titles and types are matched by index.
        int[] ids = {67890123, 678901230, 678901230, 678901230, 678901230};
        String[] titles = {service.getString(R.string.message_sos_alarm_title),
                service.getString(R.string.message_geofence_entrance_title),
                service.getString(R.string.message_geofence_exit_title),
                service.getString(R.string.tracker_title) + " 67890123 | Van " + service.getString(R.string.message_rtc_alarm_title),
                service.getString(R.string.tracker_title) + " 67890123 | Van - " + service.getString(R.string.message_gps_hibernate_title)};
        for (int i = 0; i < types.length; i++) {
            receive(types[i], messageTypes[i], System.currentTimeMillis());
            // The type is the assertion message, so a failure names the message kind.
            assertEquals(types[i], titles[i], title(ids[i]));
        }
    }

    @Test
    public void staleDisabledLoggedOutOrUntypedMessagesPostNothing() {
        // Sent five minutes and one second ago, which is too old to post.
        receive("sos_alarm_message", "", System.currentTimeMillis() - 5 * 60 * 1000 - 1000);
        // Posts nothing because GPSNotificationEnabled is not set in this test.
        receive("gps_hibernate_message", "", System.currentTimeMillis());
        prefs().edit().putBoolean("PushNotificationEnabled", false).commit();
        receive("rtc_alarm_message", "", System.currentTimeMillis());
        prefs().edit().putBoolean("PushNotificationEnabled", true).putBoolean("LoggedIn", false).commit();
        receive("sos_alarm_message", "", System.currentTimeMillis());
        // A message with no notification_type posts nothing and sets no mode change.
        receive(null, "", System.currentTimeMillis());
        assertEquals(0, notifications.size());
        assertFalse(prefs().getBoolean("ChangeAppMode", false));
    }

    @Test
    public void deviceMessagesRefreshTheCurrentTracker() {
        prefs().edit().putString("CurrTracker", VAN).commit();
        // Adding a device forces a refresh and leaves a snackbar text made of the two parts
        // joined.
        receive("device_message", "add", System.currentTimeMillis());
        assertTrue(prefs().getBoolean("ForceRefresh", false));
        assertTrue(prefs().getBoolean("ShowSnackbarInfo", false));
        assertEquals(service.getString(R.string.message_device_add_text_part1) + service.getString(R.string.message_device_add_text_part2),
                prefs().getString("SnackbarInfoText", ""));

        prefs().edit().putBoolean("ForceRefresh", false).commit();
        receive("device_update_message", "", System.currentTimeMillis());
        assertTrue(prefs().getBoolean("ForceRefresh", false));
        // With another tracker current, an update for VAN forces no refresh.
        prefs().edit().putBoolean("ForceRefresh", false).putString("CurrTracker", "861234512345678").commit();
        receive("device_update_message", "", System.currentTimeMillis());
        assertFalse(prefs().getBoolean("ForceRefresh", false));
    }

    @Test
    public void newTokenIsStoredAndUploaded() throws Exception {
        // The token is stored at once and uploaded off the main thread, so the test polls the
        // server record.
        service.onNewToken("token-2");
        assertEquals("token-2", prefs().getString("fbToken", ""));
        waitUntil(() -> "token-2".equals(stub(() -> stubs.TrackerServer.user("10000001")).optString("token")));

        // An upload that fails is not recorded as done.
        waitUntil(() -> finished(service, "writeTokenTask"));
        // LastTokenUpdateTime is removed so its absence after the failing upload shows the failure
        // was not recorded.
        prefs().edit().remove("LastTokenUpdateTime").commit();
        // Stopping the stub server makes the next upload fail.
        stubs.TrackerServer.stop();
        service.onNewToken("token-3");
        waitUntil(() -> finished(service, "writeTokenTask"));
        assertFalse(prefs().contains("LastTokenUpdateTime"));
    }
}
