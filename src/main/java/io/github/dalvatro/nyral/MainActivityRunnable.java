/*
 * Runnable that carries only a MainActivity and a kind, and calls one of twenty static handlers
 * with that activity when run. The posting code decides the thread and any delay. Every branch
 * receives only the activity, so any state a handler needs must already be on MainActivity when
 * the Runnable runs.
 */
package io.github.dalvatro.nyral;

/**
 * 只带 MainActivity 的 Runnable，按 kind 转给对应的处理函数。
 */
public final class MainActivityRunnable implements Runnable {
    public final int kind;
    /**
     * The activity is held strongly until the Runnable is run or discarded, so a long delayed post
     * keeps it reachable in the meantime.
     */
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivityScrollKt.alignTurnToViewport(this.activity);
                return;
            case 1:
                MainActivityScrollKt.alignTurnToViewport(this.activity);
                return;
            case 2:
                MainActivityChatAppendKt.alignWelcomeTurn(this.activity);
                return;
            // Kinds 3, 4 and 5 call three separate methods on the same buildRowsFromMessages
            // helper class. Posting one of them does not cause the others to run.
            case 3:
                MainActivityHistoryKt.finishBatchLoad(this.activity);
                return;
            case 4:
                MainActivityHistoryKt.reconcileVideoBubblesIfIdle(this.activity);
                return;
            case 5:
                MainActivityHistoryKt.postRowsRefresh(this.activity);
                return;
            case 6:
                MainActivitySetupGesturesKt.runCloseBrowser(this.activity);
                return;
            case 7:
                MainActivityVideoBubblesKt.reconcileVideoBubbles(this.activity, this.activity.getChatRec());
                return;
            case 8:
                MainActivityInputBarKt.refreshGateButtons(this.activity);
                return;
            case 9:
                MainActivity.flushBottomPadding(this.activity);
                return;
            case 10:
                MainActivity.startPermissionGuide(this.activity);
                return;
            case 11:
                MainActivityBrowserPanelKt.expandBrowserHamburger(this.activity);
                return;
            case 12:
                MainActivityScrollKt.runRevealClippedShortReply(this.activity);
                return;
            case 13:
                MainActivityScrollKt.imeLiftToBottom$lambda$0(this.activity);
                return;
            case 14:
                ChatListScrollListener.dismissStatusDropIfShown(this.activity);
                return;
            case 15:
                MainActivitySetupGesturesKt.ensureBrowserLoad(this.activity);
                return;
            case 16:
                WorkDir.INSTANCE.rescan(this.activity);
                return;
            case 17:
                MainActivitySetupPanelsKt.refreshSecurityRows(this.activity);
                return;
            case 18:
                MainActivityStylesKt.refreshVisibleAvatars(this.activity);
                return;
            // Kind 19 and every unlisted value call onVoiceFinished, so an out-of-range kind runs
            // that handler rather than doing nothing.
            default:
                MainActivityVoiceKt.onVoiceFinished(this.activity);
                return;
        }
    }
}
