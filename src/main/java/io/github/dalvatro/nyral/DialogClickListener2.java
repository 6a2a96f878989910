/*
 * Reuses four untyped slots for three different dialog click handlers and casts them back
 * according to caseIndex. The general constructor takes an activity, two objects, a
 * KeyEvent.Callback and the index; it covers the appearance voice picker at 0 and the SSH key
 * action at any other value. The second constructor always sets caseIndex 1, for the guide dialog
 * confirm. The slot types differ by case, so the constructor arguments must match the casts in
 * onClick.
 */
package io.github.dalvatro.nyral;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public final class DialogClickListener2 implements View.OnClickListener {

    public final int caseIndex;
    public final Object owner;
    public final Object first;
    public final Object second;
    /**
     * Typed as KeyEvent.Callback because both Dialog and View implement it, so this slot can hold
     * a Dialog in cases 0 and 1 and a TextView in the default case.
     */
    public final KeyEvent.Callback dialog;

    public DialogClickListener2(Activity activity, Object first, Object second, KeyEvent.Callback dialog, int caseIndex) {
        this.caseIndex = caseIndex;
        this.owner = activity;
        this.first = first;
        this.second = second;
        this.dialog = dialog;
    }

    /**
     * Stores the bubble in second and the dialog in dialog, the reverse of their order in the
     * parameter list.
     */
    public DialogClickListener2(kotlin.jvm.internal.Ref.BooleanRef state, kotlin.jvm.internal.Ref.BooleanRef targetId, Dialog dialog, kotlin.jvm.functions.Function0 bubble) {
        this.caseIndex = 1;
        this.owner = state;
        this.first = targetId;
        this.dialog = dialog;
        this.second = bubble;
    }

    @Override
    public final void onClick(View v) {
        switch (caseIndex) {
            case 0: {
                final AppearanceActivity o = (AppearanceActivity) owner;
                final String tab = (String) first;
                final String t = (String) second;
                final Dialog dlg = (Dialog) dialog;
                AppearanceActivity.voicePickerClick(o, tab, t, dlg, v);
                return;
            }
            case 1: {
                final kotlin.jvm.internal.Ref.BooleanRef st = (kotlin.jvm.internal.Ref.BooleanRef) owner;
                final kotlin.jvm.internal.Ref.BooleanRef targetId1 = (kotlin.jvm.internal.Ref.BooleanRef) first;
                final Dialog dlg = (Dialog) dialog;
                final kotlin.jvm.functions.Function0 bubble = (kotlin.jvm.functions.Function0) second;
                GuideDialogsKt.onDialogConfirmClick(st, targetId1, dlg, bubble, v);
                return;
            }
            // Any index other than 0 and 1 lands here, so the slots must then hold an
            // SshConfigActivity, an EditText, a KeyFieldState and a TextView.
            default: {
                final SshConfigActivity o = (SshConfigActivity) owner;
                final EditText fingerprint = (EditText) first;
                final KeyFieldState pkState = (KeyFieldState) second;
                final TextView tvPublicKey = (TextView) dialog;
                SshConfigActivity.onKeyActionClick(o, fingerprint, pkState, tvPublicKey, v);
                return;
            }
        }
    }
}
