/*
 * Forwards each animator frame to a captured target whose type follows kind. Kind 0 expects a
 * SwitchView and updates its progress; anything else expects a WaveformDrawable. Because target is
 * an Object, a mismatched pair fails only on the first frame, with a ClassCastException.
 */
package io.github.dalvatro.nyral;

import android.animation.ValueAnimator;

/** Animator update listener for a SwitchView or a WaveformDrawable. */
public final class AnimatorDispatchListener2 implements ValueAnimator.AnimatorUpdateListener {
    public final Object target;
    public final int kind;

    public AnimatorDispatchListener2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator anim) {
        switch (kind) {
            case 0:
                SwitchView.updateProgressFromAnimator((SwitchView) target, anim);
                break;
            default:
                ((WaveformDrawable) target).invalidateSelf();
                break;
        }
    }
}
