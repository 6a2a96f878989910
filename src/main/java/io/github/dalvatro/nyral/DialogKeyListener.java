/*
 * Forwards key events received by a dialog, together with the dialog captured at construction, to
 * the PDF handler for kind 0 or the text preview handler otherwise. It returns that handler's
 * boolean, which tells Android whether the key was consumed.
 */
package io.github.dalvatro.nyral;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

/** The OnKeyListener lambdas in MediaPreviewTextAudio.kt and MediaPreviewPdf.kt. */
public final class DialogKeyListener implements DialogInterface.OnKeyListener {
    public final Dialog dialog;
    public final int kind;

    public DialogKeyListener(int kind, Dialog dialog) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        switch (kind) {
            case 0:
                return MediaPreviewPdfKt.onPdfDialogKey(dialog, dialogInterface, keyCode, event);
            default:
                return MediaPreviewTextAudioKt.onTextDialogKey(dialog, dialogInterface, keyCode, event);
        }
    }
}
