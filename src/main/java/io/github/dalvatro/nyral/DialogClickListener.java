/*
 * Click listener for buttons inside dialogs. It keeps the Dialog it belongs to and, on click,
 * passes that dialog and the clicked view to one of eight handlers picked by kind. Holding the
 * dialog lets a button's handler reach the dialog that contains it.
 */
package io.github.dalvatro.nyral;

import android.app.Dialog;
import android.view.View;

/**
 * 弹窗按钮点击监听：按 kind 把弹窗和被点的按钮转给对应的处理函数。
 */
public final class DialogClickListener implements View.OnClickListener {
    public final int kind;
    public final Dialog dialog;

    /**
     * Kind comes first in this constructor's argument list.
     */
    public DialogClickListener(int i, Dialog dialog2) {
        this.kind = i;
        this.dialog = dialog2;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                Agreements.dismissAgreementDialog(this.dialog, v);
                return;
            case 1:
                BrowserPageEnginesKt.dismissEngineDialog(this.dialog, v);
                return;
            case 2:
                GuideDialogsKt.dismissGuideDialog(this.dialog, v);
                return;
            case 3:
                MediaPreviewGalleryKt.dismissGalleryDialog(this.dialog, v);
                return;
            case 4:
                MediaPreviewPdfKt.dismissPdfDialog(this.dialog, v);
                return;
            case 5:
                MediaPreviewTextAudioKt.dismissAudioDialog(this.dialog, v);
                return;
            case 6:
                MediaPreviewTextAudioKt.dismissTextDialogOnClick(this.dialog, v);
                return;
            // Kind 7 and any value outside 0 to 6 go to dismissTextDialog.
            default:
                MediaPreviewTextAudioKt.dismissTextDialog(this.dialog, v);
                return;
        }
    }
}
