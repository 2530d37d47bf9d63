/*
 * Static pass-throughs to platform calls found only on newer Android releases (receiver flags,
 * lock-screen window options, notification channels), applied to the object passed in.
 */
package com.obrirex.carprotec4g;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.RequiresApi;

public final class NotificationApiHelper {

    public static Intent registerReceiver(ScanService context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }

    public static void setTurnScreenOn(GhostActivity activity, boolean enabled) { activity.setTurnScreenOn(enabled); }

    public static void setShowWhenLocked(GhostActivity activity, boolean enabled) { activity.setShowWhenLocked(enabled); }

    /**
     * Marked as needing API 26, so callers such as MyFBService reach it only behind an SDK version
     * check.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
