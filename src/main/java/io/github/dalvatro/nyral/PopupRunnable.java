/*
 * Runnable that finishes closing a PopupWindow. It passes the activity and popup to the gate
 * handler for kind 0, or to the model-popup handler for any other kind.
 */
package io.github.dalvatro.nyral;

import android.widget.PopupWindow;

/**
 * PopupWindow 退场收尾共用的 Runnable：
 *   kind 0 = MainUiGateKt#finishGateDismiss
 *   其余   = MainUiModelPopupKt#finishDismissModelPopup
 */
public final class PopupRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    /**
     * The popup is held by this Runnable until it runs, so the handler receives the same instance
     * the caller was closing.
     */
    public final PopupWindow popup;

    public PopupRunnable(MainActivity mainActivity, PopupWindow popupWindow, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.popup = popupWindow;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainUiGateKt.finishGateDismiss(this.activity, this.popup);
                return;
            default:
                MainUiModelPopupKt.finishDismissModelPopup(this.activity, this.popup);
                return;
        }
    }
}
