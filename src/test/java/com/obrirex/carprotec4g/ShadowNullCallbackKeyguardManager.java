package com.obrirex.carprotec4g;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * The host's KeyguardManager calls the dismiss callback without a null check, while Android
 * accepts a null callback, as GhostActivity passes; here a null callback is an empty one.
 */
@Implements(KeyguardManager.class)
public class ShadowNullCallbackKeyguardManager extends ShadowKeyguardManager {

    @Implementation(minSdk = Build.VERSION_CODES.O)
    @Override
    protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
        super.requestDismissKeyguard(activity, callback != null ? callback : new KeyguardManager.KeyguardDismissCallback() {
        });
    }
}
