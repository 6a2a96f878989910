/*
 * Receives VoiceState's speaking updates and applies them to the voice toggle icon on the view's
 * UI thread. While speech runs with auto-voice enabled, the icon pulses in the primary color.
 * Otherwise the pulse is stopped, the tint is reset to the text color and the on or off image is
 * restored.
 */
package io.github.dalvatro.nyral;

import android.widget.ImageView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class VoiceIconObserver extends Lambda implements Function1 {
    final MainActivity activity;
    final ImageView voiceToggle;

    public VoiceIconObserver(ImageView imageView, MainActivity mainActivity) {
        super(1);
        this.voiceToggle = imageView;
        this.activity = mainActivity;
    }

    /**
     * Unboxes the Boolean from the generic Function1 call and forwards it to the typed overload.
     */
    public Object invoke(Object obj) {
        invoke(((Boolean) obj).booleanValue());
        return Unit.INSTANCE;
    }

    public final void invoke(boolean speaking) {
        ImageView imageView = this.voiceToggle;
        // Posting to the icon moves the update onto its UI thread, whichever thread the observer
        // is called on.
        imageView.post(() -> applyVoicePulse(speaking, this.activity, imageView));
    }

    private static final void applyVoicePulse(boolean speaking, MainActivity activity, ImageView voiceToggle) {
        // Both must hold for the pulse; if auto-voice was turned off while speaking, the icon is
        // reset anyway.
        if (!speaking || !VoiceConfig.INSTANCE.enabled(activity)) {
            VoicePulse.INSTANCE.stop(voiceToggle);
            Ui ui = Ui.INSTANCE;
            voiceToggle.setColorFilter(ui.getTEXT());
            voiceToggle.setImageResource(VoiceConfig.INSTANCE.enabled(activity) ? R.drawable.ic_voice_on : R.drawable.ic_voice_off);
            return;
        }
        VoicePulse.INSTANCE.start(voiceToggle, Ui.INSTANCE.getPRIMARY());
    }
}
