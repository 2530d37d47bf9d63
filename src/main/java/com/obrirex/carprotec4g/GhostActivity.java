/*
 * Short-lived fullscreen activity that turns the screen on, shows over the lock screen and then
 * hands off to MainActivity. onCreate sets up the window, schedules the MainActivity launch after
 * 300 ms and a fallback finish after 3000 ms; onDestroy cancels that fallback.
 */
package com.obrirex.carprotec4g;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

public class GhostActivity extends Activity {
    private SharedPreferences prefs;

    private Handler forceHandler;
    private Runnable forceRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setNavigationBarColor(getResources().getColor(android.R.color.transparent));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        //try to wake up
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            // Before API 27 showing over the keyguard and waking the screen are window flags; from
            // API 27 the activity methods in the else branch take their place.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            setShowWhenLocked(true);
            setTurnScreenOn(true);

            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                // On a secure lock screen the user still has to authenticate; the null callback
                // ignores the result.
                keyguardManager.requestDismissKeyguard(this, null);
            }
        }

        // Launch your app
        new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // finish() runs before the launch, and NO_ANIMATION keeps the switch to
                    // MainActivity from showing a transition.
                    finish();
                    Intent intent = getIntent(GhostActivity.this.getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
            }, 300);

        forceHandler = new Handler();
        forceRunnable = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };

        // Closes the activity after 3 s if it is still open.
        forceHandler.postDelayed(forceRunnable, 3000);
    }

    @Override
    protected void onDestroy() {
        if (forceHandler != null) {
            forceHandler.removeCallbacks(forceRunnable);
            forceHandler = null;
        }
        super.onDestroy();
    }

    private void wakeUpTheScreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses a running MainActivity in the task, delivering the intent
     * through onNewIntent and clearing activities above it.
     */
    private static Intent getIntent(Context context, Class<?> cls) {
        Intent i = new Intent(context, cls);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }
}
