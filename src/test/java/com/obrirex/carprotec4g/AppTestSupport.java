package com.obrirex.carprotec4g;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the tests: the stand-in server, the stored login, waiting, and the screen. */
final class AppTestSupport {

    private AppTestSupport() {
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(GeneralFunctions.prefFileName, Context.MODE_PRIVATE);
    }

    /** The stand-in server, seeded afresh, with the data file's user "demo" stored as logged in. */
    static void loggedInAsDemo() throws Exception {
        stubs.TrackerServer.start();
        newSnackbarManager();
        prefs().edit().putString("Username", "demo").putString("UserID", "10000001")
                .putString("Email", "demo@example.com").putString("Name", "Miller")
                .putString("Prename", "Anna").putBoolean("LoggedIn", true)
                .putString("NotificationSMS2Value", "unread").commit();
    }

    /**
     * Material's SnackbarManager is static and outlives the test that showed a snackbar, while the
     * host drops that snackbar's timeout: a new one would wait behind it. Each test starts afresh.
     */
    static void newSnackbarManager() {
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AppTestSupport.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    }

    /** Waits until a started MainActivity has read the user's data from the server. */
    static void userSynced() throws InterruptedException {
        waitUntil(() -> prefs().getString("NotificationSMS2Value", "").isEmpty());
    }

    interface Lookup {
        JSONObject get() throws Exception;
    }

    /** The stand-in's state, read in a condition that can't throw. */
    static JSONObject stub(Lookup lookup) {
        try {
            return lookup.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper, letting background tasks finish, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Lets time pass on the main looper, as delayed steps need. */
    static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Whether the background task that the field holds has run to its end. */
    static boolean finished(Object owner, String taskField) {
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(owner, taskField);
        return task.getStatus() == AsyncTask.Status.FINISHED;
    }

    static WebAppInterface page(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        return (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    static String lastUrl(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        return shadowOf(webView).getLastLoadedUrl();
    }

    static String snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return newestSnackbar(activity.getWindow().getDecorView());
    }

    /** A snackbar that a dialog's button showed on the dialog's own window. */
    static String dialogSnackbar() {
        return newestSnackbar(dialog().getWindow().getDecorView());
    }

    /**
     * The newest snackbar's text in a window. The manager hands the screen from one snackbar to
     * the next through the old one's exit, and under the host that hand-off now and then lost the
     * next one: it is left empty after each read, so the next snackbar shows at once, after this one.
     */
    private static String newestSnackbar(View window) {
        TextView text = newestSnackbarText(window);
        newSnackbarManager();
        return text == null ? null : text.getText().toString();
    }

    private static TextView newestSnackbarText(View view) {
        TextView found = view.getId() == com.google.android.material.R.id.snackbar_text ? (TextView) view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView inChild = newestSnackbarText(((ViewGroup) view).getChildAt(i));
            found = inChild != null ? inChild : found;
        }
        return found;
    }

    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }
}
