/*
 * Runs a dialog's entrance step when it is shown, handing the Ui, the payload and the dialog to
 * one of two UiDialogKt functions. The payload's type is tied to kind, and it is cast only in
 * onShow.
 */
package io.github.dalvatro.nyral;

import android.content.DialogInterface;
import android.widget.LinearLayout;

import kotlin.jvm.internal.Ref;

// 弹窗 onShow 入场处理，两支合一：
//   · showFadeScaleTarget — kind 0
//   · showFadeScaleRoot    — 其余 kind
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int kind;
    public final Ui ui;
    /**
     * Holds a Ref.ObjectRef for kind 0 and a LinearLayout for any other kind.
     */
    public final Object payload;

    public DialogShowListener(Ui ui, Object obj, int i) {
        this.kind = i;
        this.ui = ui;
        this.payload = obj;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                Ref.ObjectRef target = (Ref.ObjectRef) this.payload;
                UiDialogKt.showFadeScaleTarget(this.ui, target, dialogInterface);
                return;
            // A non-zero kind built with a Ref.ObjectRef payload throws ClassCastException here at
            // the moment the dialog appears.
            default:
                LinearLayout linearLayout = (LinearLayout) this.payload;
                UiDialogKt.showFadeScaleRoot(this.ui, linearLayout, dialogInterface);
                return;
        }
    }
}
