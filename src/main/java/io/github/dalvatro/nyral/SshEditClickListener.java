/*
 * Pairs a captured Function1 value with an EditText. On click it hands both, plus the clicked view, to
 * SshConfigActivity's confirm handler for kind 0 or its cancel handler for any other kind.
 */
package io.github.dalvatro.nyral;

import android.view.View;
import android.widget.EditText;

import kotlin.jvm.functions.Function1;

/** Click listener over a captured SSH config value and an input field. */
public final class SshEditClickListener implements View.OnClickListener {
    public final Function1 ownerConfig;
    public final EditText input;
    public final int kind;

    public SshEditClickListener(Function1 ownerConfig, EditText input, int kind) {
        this.ownerConfig = ownerConfig;
        this.input = input;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                SshConfigActivity.onEditConfirm(ownerConfig, input, view);
                break;
            default:
                SshConfigActivity.onEditCancel(ownerConfig, input, view);
                break;
        }
    }
}
