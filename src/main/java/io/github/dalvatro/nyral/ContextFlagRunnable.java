/*
 * Defers a call that applies two boolean flags to a context. Kind chooses between the
 * GuideActivity root state, the PermissionsActivity flags, or SlowBall.
 */
package io.github.dalvatro.nyral;

import android.app.Activity;
import android.content.Context;

/** Runs one of several deferred calls over a context and two flags. */
public final class ContextFlagRunnable implements Runnable {
    public final Context context;
    public final boolean enabled;
    public final boolean animated;
    public final int kind;

    /**
     * The activity is kept only as a Context, so kinds 0 and 1 cast it back at run time. Kind 0
     * needs a GuideActivity and kind 1 a PermissionsActivity.
     */
    public ContextFlagRunnable(Activity activity, boolean enabled, boolean animated, int kind) {
        this.context = activity;
        this.enabled = enabled;
        this.animated = animated;
        this.kind = kind;
    }

    // Used for the SlowBall call.
    public ContextFlagRunnable(boolean enabled, boolean animated, Context context) {
        this.enabled = enabled;
        this.animated = animated;
        this.context = context;
        // Fixed at 2 so run() reaches the default branch, the only one that passes the context
        // without a cast.
        this.kind = 2;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                GuideStep3Kt.applyRootState((GuideActivity) context, enabled, animated);
                break;
            case 1:
                PermissionsActivity.applyPermissionFlags((PermissionsActivity) context, enabled, animated);
                break;
            default:
                SlowBall.applyState(enabled, animated, context);
                break;
        }
    }
}
