/*
 * Forwards every audio focus change code unchanged to VoiceSpeaker.onFocusChanged; the listener
 * holds no state of its own.
 */
package io.github.dalvatro.nyral;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    @Override
    public final void onAudioFocusChange(int focusChange) {
        VoiceSpeaker.INSTANCE.onFocusChanged(focusChange);
    }
}
