/*
 * Drives ScanService, started from the Intent that MainActivity hands to startService, mostly
 * through shared-preference writes and broadcasts, then checks what it did to the media players,
 * vibrator, wake lock, web view, e-mail and restarts. The setup collects every ShadowMediaPlayer
 * in the order it is created, so a test can name the first or second alarm player by index. Each
 * test works on the same activity, controller and service. The last tests call
 * ServiceDestroyReceiver directly with ContextWrapper recorders to see which start method it
 * picks.
 */
package com.obrirex.carprotec4g;

import static com.obrirex.carprotec4g.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;
import android.webkit.WebView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** ScanService as MainActivity starts it, its alarm e-mail, and the receiver that restarts it. */
@RunWith(RobolectricTestRunner.class)
public class ScanServiceTest {

    /**
     * Filled by the create listener in creation order, so index 0 is the first player the service
     * makes after setup.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private MainActivity activity;
    private ServiceController<ScanService> controller;
    private ScanService service;

    @Before
    public void startService() throws Exception {
        loggedInAsDemo();
        // Every data source gets a 500 ms length and no preparation delay, so any sound the
        // service loads can be prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        userSynced();
        pass(2000);
        // The service is built from the very Intent MainActivity asked to start, so it runs with
        // the extras the app gives it; this needs the activity to have started it already, after
        // the user sync and the two seconds.
        Intent started = shadowOf(activity).getNextStartedService();
        controller = Robolectric.buildService(ScanService.class, started).create().startCommand(0, 1);
        service = controller.get();
    }

    @Test
    public void refreshTimerRaisesCheckRefreshWhenDue() {
        WebView webView = activity.findViewById(R.id.webview);
        webView.loadUrl("about:blank");
        // A last refresh 181000 ms ago is just over three minutes old, so within the next 10 s the
        // service has the web view run makeRefreshSilent().
        prefs().edit().putLong("LastLoadRefresh", System.currentTimeMillis() - 181000).commit();
        pass(10000);
        assertEquals("javascript:makeRefreshSilent()", lastUrl(activity));

        // ResetRefresh postpones it, and freealarm mode has none.
        webView.loadUrl("about:blank");
        prefs().edit().putLong("LastLoadRefresh", 0).putBoolean("ResetRefresh", true).commit();
        // The flag reads false straight after commit, so the service clears ResetRefresh as soon
        // as it sees it.
        assertFalse(prefs().getBoolean("ResetRefresh", true));
        pass(10000);
        prefs().edit().putLong("LastLoadRefresh", 0).putString("AppMode", "freealarm").commit();
        pass(10000);
        // The page is still about:blank after both 10 s spans, though LastLoadRefresh was 0 each
        // time: neither span produced a refresh.
        assertEquals("about:blank", lastUrl(activity));
    }

    @Test
    public void killServiceOnlyRightAfterAManualTurnOff() {
        prefs().edit().putLong("manualOffTime", System.currentTimeMillis() - 6000).putBoolean("killService", true).commit();
        // With the manual turn-off 6 s old, killService is still consumed (read back false) but
        // the service keeps running.
        assertFalse(prefs().getBoolean("killService", true));
        assertFalse(shadowOf(service).isStoppedBySelf());

        // A turn-off at the current time is inside the window, so the same flag now makes the
        // service stop itself.
        prefs().edit().putLong("manualOffTime", System.currentTimeMillis()).putBoolean("killService", true).commit();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void soundAndVibrationFlags() {
        prefs().edit().putBoolean("PlaySoundAlarm", true).commit();
        pass(1000);
        assertEquals(R.raw.short_alarm2, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        prefs().edit().putBoolean("StopSounds", true).commit();
        // StopSounds is cleared at once and the playing player goes back to IDLE, as after a
        // reset.
        assertFalse(prefs().getBoolean("StopSounds", true));
        assertEquals(ShadowMediaPlayer.State.IDLE, players.get(0).getState());

        Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
        // Cleared so the pattern read below comes only from the NewNotification write.
        shadowOf(vibrator).reset();
        prefs().edit().putBoolean("NewNotification", true).commit();
        // Patterns alternate off and on times starting with off: three pairs of 200 ms pulses,
        // with 200 ms inside a pair and 500 ms between pairs.
        assertArrayEquals(new long[] {0, 200, 200, 200, 500, 200, 200, 200, 500, 200, 200, 200}, shadowOf(vibrator).getPattern());

        // The next alarm's player replaces the old one, which is released, as is the last at the end.
        prefs().edit().putBoolean("PlaySoundAlarm", true).commit();
        pass(1000);
        // END is the state after release, so the first player was released when the second alarm
        // began.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }

    @Test
    public void wakeLockWhileTheScreenIsOff() {
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // pass(0) lets the broadcast reach the service before the wake lock is read.
        pass(0);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertTrue(prefs().getLong("screenOffTime", 0) > 0);
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        pass(0);
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void alarmBroadcastPlaysTheAlarmAndSendsTheEmail() throws Exception {
        // Later calls to start() empty the mailboxes, so the counts below start at zero in this
        // test.
        GreenMail mail = stubs.MailServer.start();
        prefs().edit().putString("NotificationMailValue", "alerts-demo@example.com").commit();
        service.sendBroadcast(new Intent("getting_data").putExtra("AppType", "freealarm")
                .putExtra("Content", "SOS alarm\nTracker: 67890123").putExtra("NewAlarm", true));
        pass(1000);
        assertEquals(R.raw.short_alarm2, players.get(0).getSourceResId());

        assertTrue(mail.waitForIncomingEmail(10000, 1));
        MimeMessage message = mail.getReceivedMessages()[0];
        assertEquals("alerts-demo@example.com", GreenMailUtil.getAddressList(message.getAllRecipients()));
        assertEquals(service.getString(R.string.mail_subject_freealarm), message.getSubject());
        // SMTP carries lines ending in CRLF, so the \n in Content comes back as \r\n.
        assertEquals("SOS alarm\r\nTracker: 67890123", GreenMailUtil.getBody(message).trim());

        service.sendBroadcast(new Intent("getting_data").putExtra("AppType", "easytracking").putExtra("Content", "Geofence"));
        pass(1000);
        assertTrue(mail.waitForIncomingEmail(10000, 2));
        assertEquals(service.getString(R.string.mail_subject_geofence), mail.getReceivedMessages()[1].getSubject());
        // The geofence message had no NewAlarm extra: it sent a second mail with its own subject,
        // but no second player was made.
        assertEquals(1, players.size());
    }

    @Test
    public void destroyedServiceIsRestartedUnlessTurnedOffByHand() {
        controller.destroy();
        pass(0);
        // The application context, not the service, records the restart, as a destroyed service
        // can no longer start anything.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScanService.class.getName(), restart.getComponent().getClassName());

        // With a manual turn-off just now, a fresh instance's destruction starts nothing.
        prefs().edit().putLong("manualOffTime", System.currentTimeMillis()).commit();
        Robolectric.buildService(ScanService.class).create().destroy();
        pass(0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void restartIsInTheForegroundInEmergencyOrFallSensorMode() {
        List<String> starts = new ArrayList<>();
        Context recorder = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public ComponentName startService(Intent service) {
                starts.add("service");
                return service.getComponent();
            }

            @Override
            public ComponentName startForegroundService(Intent service) {
                starts.add("foreground");
                return service.getComponent();
            }
        };
        ServiceDestroyReceiver receiver = new ServiceDestroyReceiver();
        receiver.onReceive(recorder, new Intent("ScanServiceKilled"));
        prefs().edit().putBoolean("EmergencyEnabled", true).commit();
        receiver.onReceive(recorder, new Intent("ScanServiceKilled"));
        prefs().edit().putBoolean("EmergencyEnabled", false).putBoolean("FallsensorEnabled", true).commit();
        receiver.onReceive(recorder, new Intent("ScanServiceKilled"));
        // No flag gives a plain start; either EmergencyEnabled or FallsensorEnabled gives a
        // foreground start.
        assertEquals(List.of("service", "foreground", "foreground"), starts);

        // Started so, the service goes to the foreground with its notification; otherwise not.
        ScanService restarted = Robolectric.buildService(ScanService.class).create().startCommand(0, 1).get();
        // FallsensorEnabled is still true here, and the new instance posts its foreground
        // notification with the running_in_background2 title, while the setup's service, started
        // with neither flag, never did.
        Notification notification = shadowOf(restarted).getLastForegroundNotification();
        assertEquals(service.getString(R.string.running_in_background2), notification.extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(service).getLastForegroundNotification());

        // In the background Android refuses a plain start; the receiver goes on.
        Context inBackground = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service " + service + ": app is in background");
            }
        };
        prefs().edit().putBoolean("FallsensorEnabled", false).commit();
        // This start throws; the test passes only because onReceive does not let the exception
        // out.
        receiver.onReceive(inBackground, new Intent("ScanServiceKilled"));
    }
}
