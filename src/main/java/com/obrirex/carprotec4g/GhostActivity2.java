/*
 * Same fullscreen hand-off to MainActivity as GhostActivity, without waking the screen or touching
 * the lock screen: after 300 ms it logs, starts MainActivity and finishes, while a 3000 ms
 * fallback finishes it if still open and is cancelled in onDestroy.
 */
package com.obrirex.carprotec4g;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

public class GhostActivity2 extends Activity {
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

        // Launch your app
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Logged at error level under the LaunchMain tag each time the hand-off runs.
                Log.e("LaunchMain", "true");
                Intent intent = getIntent(GhostActivity2.this.getApplicationContext(), MainActivity.class);
                // NEW_TASK has MainActivity started in its own task, or its existing task brought
                // forward; here the launch comes before finish(), the reverse of GhostActivity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }, 300);

        forceHandler = new Handler();
        forceRunnable = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };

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
     * CLEAR_TOP with SINGLE_TOP makes a running MainActivity receive the intent instead of a
     * second instance being created.
     */
    private static Intent getIntent(Context context, Class<?> cls) {
        Intent i = new Intent(context, cls);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }
}
