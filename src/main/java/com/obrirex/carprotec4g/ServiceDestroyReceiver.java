/*
 * Restarts ScanService whenever this broadcast arrives, unless the manualOffTime preference was
 * set within the last 5 seconds. On Android 8 and later it uses a foreground start when emergency
 * or fall-sensor mode is on, and otherwise a plain start whose IllegalStateException is caught.
 */
package com.obrirex.carprotec4g;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class ServiceDestroyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent intentThis = new Intent(context,ScanService.class);
        SharedPreferences prefs = context.getSharedPreferences("Carprotec4G_Prefs", Context.MODE_PRIVATE);

        long manualOffTime = prefs.getLong("manualOffTime", 0);
        long curOffTime = System.currentTimeMillis() - manualOffTime;

        boolean isInEmergency = prefs.getBoolean("EmergencyEnabled", false);
        boolean isInFallsensor = prefs.getBoolean("FallsensorEnabled", false);

        // With manualOffTime at its default of 0, the difference is the full current time, so the
        // service restarts. A manual stop at t followed by this broadcast at t+3000 gives 3000,
        // which is not above 5000, so no restart happens.
        if ((curOffTime > 5000)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Oreo
                if (isInEmergency || isInFallsensor) {
                    // After a foreground start, the service must call startForeground within a few
                    // seconds.
                    context.startForegroundService(intentThis);
                }
                else {
                    // In the background Android refuses a plain start; the app's next start
                    // starts the service again.
                    try {
                        context.startService(intentThis);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
            else context.startService(intentThis);

        }


    }
}
