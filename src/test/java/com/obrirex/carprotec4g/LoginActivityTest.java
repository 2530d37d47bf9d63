package com.obrirex.carprotec4g;

import static com.obrirex.carprotec4g.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void server() throws Exception {
        stubs.TrackerServer.start();
    }

    private LoginActivity login(String user, String password) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.usernameInput)).setText(user);
        ((EditText) activity.findViewById(R.id.passwordInput)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        pass(1200);
        return activity;
    }

    @Test
    public void loginOpensMainActivityWithLoginSnackbar() throws Exception {
        LoginActivity activity = login("Demo@Example.com", "secret1");
        waitUntil(activity::isFinishing);
        assertEquals("10000001", prefs().getString("UserID", ""));
        assertTrue(prefs().getBoolean("LoggedIn", false));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(main.getString(R.string.login_success_text), snackbar(main));
    }

    @Test
    public void loginWithEmptyFieldShowsSnackbar() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.loginButton).performClick();
        assertEquals(activity.getString(R.string.login_empty_text), snackbar(activity));
    }
}
