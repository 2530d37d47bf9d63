/*
 * Drives LoginActivity against the TrackerServer test server under Robolectric. A shared helper
 * fills in the two fields, clicks login and lets 1200 ms of looper time pass, and each test then
 * waits for the visible outcome. That outcome is the stored login and the start of MainActivity, a
 * toast for each kind of refusal, a snackbar for empty input or no network, a permission request
 * and welcome notification on the first start, or a browser intent for a forgotten password. Each
 * test gets a freshly seeded server and a cleared snackbar manager, so results from one test do
 * not carry over to the next.
 */
package com.obrirex.carprotec4g;

import static com.obrirex.carprotec4g.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Runs before every test, so each one starts with the server's data seeded afresh and no
     * snackbar left over from an earlier test.
     */
    @Before
    public void server() throws Exception {
        stubs.TrackerServer.start();
        newSnackbarManager();
    }

    /**
     * Lets 1200 ms of delayed main-thread steps run after the click. The server call may still be
     * running, so callers wait for its result themselves.
     */
    private LoginActivity login(String user, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.usernameInput)).setText(user);
        ((EditText) activity.findViewById(R.id.passwordInput)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        pass(1200);
        return activity;
    }

    /**
     * Polls the looper until the newest toast carries the text, because the login result arrives
     * from a background task.
     */
    private void waitForToast(String text) throws InterruptedException {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginOpensMainActivityWithLoginSnackbar() throws Exception {
        // Logging in with the mixed-case e-mail reaches the same account as the user demo, with id
        // 10000001. The server's notification mail value is stored as well.
        LoginActivity activity = login("Demo@Example.com", "secret1");
        waitUntil(activity::isFinishing);
        assertEquals("10000001", prefs().getString("UserID", ""));
        assertEquals("alerts-demo@example.com", prefs().getString("NotificationMailValue", ""));
        assertTrue(prefs().getBoolean("LoggedIn", false));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is built from the exact intent that login started, so it shows the login
        // success snackbar.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(main.getString(R.string.login_success_text), snackbar(main));
    }

    @Test
    public void loginErrorsKeepTheUserLoggedOut() throws Exception {
        // Covers three refusals in turn: a wrong password, an account without a tracker (which
        // must leave LoggedIn false), and a stopped server, each with its own toast.
        LoginActivity activity = login("demo", "wrong");
        waitForToast(activity.getString(R.string.login_error_text));

        login("10000002", "secret2");
        waitForToast(activity.getString(R.string.login_error_no_tracker_text));
        assertFalse(prefs().getBoolean("LoggedIn", true));

        stubs.TrackerServer.stop();
        login("demo", "secret1");
        waitForToast(activity.getString(R.string.login_error_text2));

        // A fresh activity with both fields empty gets the empty-input snackbar straight away.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.loginButton).performClick();
        assertEquals(activity.getString(R.string.login_empty_text), snackbar(activity));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, AppStatus.isOnline returns false, so the click shows the offline
        // snackbar even though both fields are filled in.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((EditText) activity.findViewById(R.id.usernameInput)).setText("demo");
        ((EditText) activity.findViewById(R.id.passwordInput)).setText("secret1");
        activity.findViewById(R.id.loginButton).performClick();
        assertEquals(activity.getString(R.string.login_offlne_text), snackbar(activity));
    }

    @Test
    public void firstStartAsksForPermissionsAndWelcomes() {
        // On a first start, the permission request includes fine location, a welcome notification
        // with id 0 is posted, and WelcomeNotificationShown is stored.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(activity.getString(R.string.welcome_notify_title),
                shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(prefs().getBoolean("WelcomeNotificationShown", false));
    }

    @Test
    public void loggedInUserGoesStraightToMainActivity() {
        // With both flags already stored, create() alone finishes the activity and starts
        // MainActivity, and no views are set up.
        prefs().edit().putBoolean("SingleLoginResetDone", true).putBoolean("LoggedIn", true).commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgotPasswordOpensTheServersPageInABrowser() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.forgotPasswordButton).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The page address is built from the server's address, so it follows wherever
        // TrackerServer is listening.
        assertEquals(stubs.TrackerServer.address() + "/web/forgotpassword.php?isapp=true", browser.getDataString());
    }
}
