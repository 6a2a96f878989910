/*
 * Defers one of several bubble alignment or posting steps as a Runnable. The constructor fixes
 * which step runs and for which holder, and run dispatches on caseIndex to the matching static
 * helper, passing the holder (or, for the alignment steps, its host) unchanged.
 */
package io.github.dalvatro.nyral;

public final class AiBubbleTask implements Runnable {

    public final int caseIndex;
    public final AiBubbleHolder holder;

    public AiBubbleTask(AiBubbleHolder holder, int caseIndex) {
        this.caseIndex = caseIndex;
        this.holder = holder;
    }

    @Override
    public final void run() {
        // Any index other than 0 to 3, negatives included, falls to the showTool alignment; for
        // example caseIndex 7 runs that branch.
        switch (caseIndex) {
            case 0:
                AiBubbleHolder.runPosted(holder);
                break;
            case 1:
                MainActivityScrollKt.alignTurnToViewport(holder.getHost$app_release());
                break;
            case 2:
                MainActivityScrollKt.alignTurnToViewport(holder.getHost$app_release());
                break;
            case 3:
                MainActivityScrollKt.alignTurnToViewport(holder.getHost$app_release());
                break;
            default:
                MainActivityScrollKt.alignTurnToViewport(holder.getHost$app_release());
                break;
        }
    }
}
