/*
 * Captures three objects and a selector. On click it casts the objects to the types the chosen
 * handler expects and forwards them with the clicked view. Which field holds which object depends
 * on the constructor used, so kind and constructor must be chosen together. A mismatch between
 * kind and the stored types shows up only when the view is clicked, as a ClassCastException.
 */
package io.github.dalvatro.nyral;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/** General dispatch for the expression lambdas that close over two or more vals. */
public final class MultiClickListener2 implements View.OnClickListener {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    /**
     * Stores the arguments out of order: the dialog goes to third, the activity to first and the
     * value to second. This matches cases 0, 2, 3 and 8, which read the dialog from third and the
     * activity from first.
     */
    public MultiClickListener2(Dialog dialog, Activity activity, Object value, int kind) {
        this.third = dialog;
        this.first = activity;
        this.second = value;
        this.kind = kind;
    }

    /**
     * Stores the arguments in position order, for handlers whose own parameters are listed first,
     * second, third.
     */
    public MultiClickListener2(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Cases 0 to 9 each name one handler. Any other kind, including negatives, reaches the
        // SshConfigActivity field-row handler.
        switch (kind) {
            case 0:
                AppearanceActivity.onThemePicked((AppearanceActivity) first, (AppTheme) second, (Dialog) third, view);
                break;
            case 1:
                AttachmentSender.onAttachmentChipClick((AttachmentSender) first, (FrameLayout) second, (LocalEngine.Attachment) third, view);
                break;
            case 2:
                GenConfigActivity.onEntryDialogClick((Dialog) third, (GenConfigActivity) first, (GenConfig.Entry) second, view);
                break;
            case 3:
                GuideKeysKt.onKeyDialogClick((Dialog) third, (GuideActivity) first, (String) second, view);
                break;
            case 4:
                MainActivitySecurityRowsKt.onSecurityRowClick((TextView) first, (TextView) second, (MainActivity) third, view);
                break;
            case 5:
                // The String is read from third here, while case 3 reads its String from second,
                // so the constructor argument order differs between these two kinds.
                MainActivitySecuritySheetKt.decideWithOption((SecurityUi.PendingRequest) first, (MainActivity) second, (String) third,  view);
                break;
            case 6:
                MainActivitySecuritySheetKt.submitCustom((EditText) first, (MainActivity) second, (SecurityUi.PendingRequest) third, view);
                break;
            case 7:
                MainUiModelPopupKt.onModelChipClicked((ApiConfig.Provider) first, (String) second, (MainActivity) third, view);
                break;
            case 8:
                MainUiSearchKt.onSearchHitClick((Dialog) third, (MainActivity) first, (MemoryDb.SearchHit) second, view);
                break;
            case 9:
                MediaPreviewTextAudioKt.onPlayPauseClick((MediaPlayer) first, (Button) second, (Activity) third, view);
                break;
            default:
                SshConfigActivity.onFieldRowClick((SshConfigActivity) first, (EditText) second, (TextView) third, view);
                break;
        }
    }
}
