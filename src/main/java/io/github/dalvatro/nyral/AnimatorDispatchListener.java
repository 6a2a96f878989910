/*
 * Forwards every frame of a ValueAnimator, together with the MainActivity captured at
 * construction, to one of five update handlers. These cover the memory-dot alpha, the hamburger
 * sink, the voice animation, and the search show and hide animations.
 */
package io.github.dalvatro.nyral;

import android.animation.ValueAnimator;

/** Animator update listener dispatching to one of several MainActivity handlers. */
public final class AnimatorDispatchListener implements ValueAnimator.AnimatorUpdateListener {
    public final MainActivity activity;
    public final int kind;

    public AnimatorDispatchListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator anim) {
        // Kinds 3 and 4 pair with the search show and hide animations. Any value other than 0 to 3
        // takes the hide path, so a show animator must be built with exactly 3.
        switch (kind) {
            case 0:
                InputBarMemDotKt.updateMemDotAlpha(activity, anim);
                break;
            case 1:
                MainActivityDrawerAnimKt.setMainSink(activity, (Float) anim.getAnimatedValue());
                break;
            case 2:
                MainActivityVoiceKt.onVoiceAnimUpdate(activity, anim);
                break;
            case 3:
                MainUiSearchKt.onSearchShowUpdate(activity, anim);
                break;
            default:
                MainUiSearchKt.onSearchHideUpdate(activity, anim);
                break;
        }
    }
}
