/*
 * Carries a boolean and three untyped slots to one of three deferred actions. The four-argument
 * constructor always sets caseIndex 0, for invokeAnimLambda. The five-argument one takes the
 * index, and it is the only way to reach case 1 or the default browser-page branch. run casts the
 * slots back according to the case, so the objects supplied must match that layout.
 */
package io.github.dalvatro.nyral;

import java.util.concurrent.CountDownLatch;

public final class SettingsRowRunnable implements Runnable {

    public final int caseIndex;
    public final Object ctxA;
    public final boolean flag;
    public final Object ctxC;
    public final Object ctxB;

    public SettingsRowRunnable(SettingsActivity ctxA, boolean flag, SwitchView ctxC, SettingsActivity ctxB) {
        this.caseIndex = 0;
        this.ctxA = ctxA;
        this.flag = flag;
        this.ctxC = ctxC;
        this.ctxB = ctxB;
    }

    /**
     * Its parameter order is ctxA, ctxB, ctxC, unlike the first constructor's ctxA, ctxC, ctxB.
     * For the default branch, ctxA must be a BrowserPage, ctxB a String array and ctxC a
     * CountDownLatch.
     */
    public SettingsRowRunnable(boolean flag, Object ctxA, Object ctxB, Object ctxC, int caseIndex) {
        this.caseIndex = caseIndex;
        this.flag = flag;
        this.ctxA = ctxA;
        this.ctxB = ctxB;
        this.ctxC = ctxC;
    }

    @Override
    public final void run() {
        switch (caseIndex) {
            case 0: {
                SettingsActivity a = (SettingsActivity) ctxA;
                final SwitchView sv = (SwitchView) ctxC;
                SettingsActivity b = (SettingsActivity) ctxB;
                SettingsRowsKt.invokeAnimLambda(a, flag, sv, b);
                return;
            }
            case 1: {
                SettingsActivity a = (SettingsActivity) ctxA;
                SettingsActivity b = (SettingsActivity) ctxB;
                final SwitchView sv = (SwitchView) ctxC;
                SettingsRowsKt.invokeSlowBallResult(a, flag, sv, b);
                return;
            }
            // Reached for any index other than 0 and 1. Here the boolean is passed first, unlike
            // the settings branches, where it follows the first activity.
            default: {
                final BrowserPage p = (BrowserPage) ctxA;
                final String[] br = (String[]) ctxB;
                CountDownLatch l = (CountDownLatch) ctxC;
                BrowserPageActionsKt.runPageActionOnUi(flag, p, br, l);
                return;
            }
        }
    }
}
