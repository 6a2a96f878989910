/*
 * Holds two views and a selector. When run, it passes both views, unchanged and in the same order,
 * to one of two sheet-entry animations in MainActivitySecuritySheetKt.
 */
package io.github.dalvatro.nyral;

import android.view.View;

/** Runs one of two deferred security sheet calls on a pair of views. */
public final class ViewPairRunnable implements Runnable {
    public final View firstView;
    public final View secondView;
    public final int kind;

    public ViewPairRunnable(View firstView, View secondView, int kind) {
        this.firstView = firstView;
        this.secondView = secondView;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Only kind 0 picks the security sheet. Every other value, including negatives and not
        // just 1, falls through to the viewer sheet.
        switch (kind) {
            case 0:
                MainActivitySecuritySheetKt.animateSecuritySheetIn(firstView, secondView);
                break;
            default:
                MainActivitySecuritySheetKt.animateViewerSheetIn(firstView, secondView);
                break;
        }
    }
}
