/*
 * Runnable that passes one LinearLayout to one of three static handlers. Kind 0 calls the gate
 * menu's animateGateMenuIn, kind 1 hides the token panel layout, and any other kind shows it.
 */
package io.github.dalvatro.nyral;

import android.widget.LinearLayout;

/**
 * 带一个 LinearLayout 的 Runnable：
 *   kind 0 = MainUiGateKt#animateGateMenuIn
 *   kind 1 = MainUiTokenKt#hideTokenPanelLayout
 *   其余   = MainUiTokenKt#showTokenPanelLayout
 */
public final class LayoutRunnable implements Runnable {
    public final int kind;
    /**
     * Passed unchanged to every branch, so its role depends on kind rather than on the field name.
     */
    public final LinearLayout formLayout;

    public LayoutRunnable(LinearLayout linearLayout, int i) {
        this.kind = i;
        this.formLayout = linearLayout;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainUiGateKt.animateGateMenuIn(this.formLayout);
                return;
            case 1:
                MainUiTokenKt.hideTokenPanelLayout(this.formLayout);
                return;
            // Kind 2 and all other values call showTokenPanelLayout, so a wrong kind shows the
            // panel instead of hiding it.
            default:
                MainUiTokenKt.showTokenPanelLayout(this.formLayout);
                return;
        }
    }
}
