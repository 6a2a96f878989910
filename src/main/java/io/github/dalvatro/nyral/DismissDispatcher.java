/*
 * Routes a dialog's dismiss event to one of three handlers, chosen by the integer kind fixed at
 * construction. The three Object fields carry that handler's arguments and are cast back to
 * concrete types only when the dialog closes. Kinds 0 and 1 pick specific handlers, and every
 * other kind falls through to the audio branch.
 */
package io.github.dalvatro.nyral;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

// 弹窗关闭回调，按 kind 转给对应的处理函数
public final class DismissDispatcher implements DialogInterface.OnDismissListener {
    /**
     * Kind selects the branch in onDismiss. For any value other than 0 or 1, the caller must
     * supply a Handler, the ticker object and a MediaPlayer, in that order, or the casts throw
     * ClassCastException at dismiss time.
     */
    public final int kind;
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;

    public DismissDispatcher(Object obj, Object obj2, Object obj3, int i) {
        kind = i;
        primary = obj;
        secondary = obj2;
        tertiary = obj3;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (kind) {
            case 0:
                MainActivityChatAppendKt.onAskUserDismiss((AtomicBoolean) primary, (Function1) secondary, (MainActivity) tertiary, dialogInterface);
                return;
            case 1:
                MediaPreviewPdfKt.onPdfDismiss((Ref.ObjectRef) primary, (Ref.ObjectRef) secondary, (Ref.ObjectRef) tertiary, dialogInterface);
                return;
            default:
                MediaPreviewTextAudioKt.handleAudioDismiss((Handler) primary, (MediaPreviewTextAudioKt$showAudioPreviewDialog$ticker$1) secondary, (MediaPlayer) tertiary, dialogInterface);
                return;
        }
    }
}
