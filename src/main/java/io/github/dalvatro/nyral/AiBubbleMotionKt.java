/*
 * Shared view animations for bubble actions, with their timings kept as constants. One is a 180 ms
 * decelerating fade-in from fully transparent. The other is a tap response that fires haptic
 * feedback, shrinks the view to 0.985 scale over 70 ms, and hands the end of that animation to a
 * ViewAnimTask.
 */
package io.github.dalvatro.nyral;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

public final class AiBubbleMotionKt {
    public static final long ACT_IN_MS = 180;
    public static final long ACT_PRESS_DOWN_MS = 70;
    public static final long ACT_PRESS_UP_MS = 130;
    public static final float ACT_PRESS_SCALE = 0.985f;
    public static final float ACT_FLASH_ALPHA = 0.45f;

    /**
     * Returns the scale to 1.0 over 130 ms, undoing the press shrink.
     */
    public static void releasePress(View $this_tapPress) {
        tapPress$lambda$0($this_tapPress);
    }

    private static final void tapPress$lambda$0(View $this_tapPress) {
        $this_tapPress.animate().scaleX(1.0f).scaleY(1.0f).setDuration(ACT_PRESS_UP_MS).start();
    }

    public static final void fadeUpIn(View $this$fadeUpIn) {
        $this$fadeUpIn.setAlpha(0.0f);
        $this$fadeUpIn.animate().alpha(1.0f).setDuration(ACT_IN_MS).setInterpolator(new DecelerateInterpolator()).start();
    }

    public static final void tapFeel(View $this$tapFeel) {
        $this$tapFeel.performHapticFeedback(3);
        tapPress($this$tapFeel);
    }

    private static final void tapPress(final View $this_tapPress) {
        $this_tapPress.animate().scaleX(ACT_PRESS_SCALE).scaleY(ACT_PRESS_SCALE).setDuration(ACT_PRESS_DOWN_MS).withEndAction(new ViewAnimTask($this_tapPress, 0)).start();
    }
}
