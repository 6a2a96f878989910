/*
 * Defers a call on an activity with an int. It either highlights a MainActivity row or scrolls an
 * UpdateActivity to an offset.
 */
package io.github.dalvatro.nyral;

import android.app.Activity;

/** Runnable over an activity and an int, dispatching to one of three calls. */
public final class ActivityDispatchRunnable implements Runnable {
    public final Activity activity;
    public final int index;
    public final int kind;

    public ActivityDispatchRunnable(Activity activity, int index, int kind) {
        this.activity = activity;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Kinds 0 and 1 both need a MainActivity and highlight the row at index through the same
        // highlightRowAt. Any other kind needs an UpdateActivity and treats index as a scroll
        // offset.
        switch (kind) {
            case 0:
                MainActivitySessionKt.highlightRowAt((MainActivity) activity, index);
                break;
            case 1:
                MainActivitySessionKt.highlightRowAt((MainActivity) activity, index);
                break;
            default:
                UpdateActivity.scrollToOffset((UpdateActivity) activity, index);
                break;
        }
    }
}
