/*
 * Switches media output between forced loudspeaker use and the default route with one static call.
 * The hidden platform method is looked up by name on every call, and a missing or refused method
 * is only logged, so callers never see an error.
 */
package com.obrirex.carprotec4g;

import android.util.Log;

/**
 * Routes media playback to the loudspeaker through the platform's hidden
 * android.media.AudioSystem.setForceUse, reached by reflection.
 */
public class AudioSystem {

    private static final int FOR_MEDIA = 1;
    private static final int FORCE_NONE = 0;
    private static final int FORCE_SPEAKER = 1;

    public static void setSpeakerOn(boolean on) {
        try {
            Class<?> audioSystem = Class.forName("android.media.AudioSystem");
            // The null target works because setForceUse is static, and the int constants are boxed
            // into the invoke arguments.
            audioSystem.getMethod("setForceUse", int.class, int.class)
                    .invoke(null, FOR_MEDIA, on ? FORCE_SPEAKER : FORCE_NONE);
        } catch (Exception e) {
            Log.e("AudioSystem", "setForceUse not available", e);
        }
    }
}
