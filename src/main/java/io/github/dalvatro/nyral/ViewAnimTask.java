/*
 * Defers a single-view step as a Runnable, calling releasePress, showBubble or ensureVisible on the
 * captured view according to caseIndex.
 */
package io.github.dalvatro.nyral;

import android.view.View;

public final class ViewAnimTask implements Runnable {

    public final int caseIndex;
    public final View view;

    public ViewAnimTask(View view, int caseIndex) {
        this.caseIndex = caseIndex;
        this.view = view;
    }

    @Override
    public final void run() {
        final int cs = caseIndex;
        final View v = view;
        // Index 2 and any other unlisted value select ensureVisible.
        switch (cs) {
            case 0:
                AiBubbleMotionKt.releasePress(v);
                break;
            case 1:
                MainActivityChatAppendKt.showBubble(v);
                break;
            default:
                UiDialogKt.ensureVisible(v);
                break;
        }
    }
}
