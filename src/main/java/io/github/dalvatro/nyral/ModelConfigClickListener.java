/*
 * Sends a click on the MemModelConfigActivity screen to its back handler for kind 0 or its save
 * handler for any other kind. Both receive the captured activity and the clicked view.
 */
package io.github.dalvatro.nyral;

import android.view.View;

/** Click listener dispatching to one of two MemModelConfigActivity handlers. */
public final class ModelConfigClickListener implements View.OnClickListener {
    public final MemModelConfigActivity activity;
    public final int kind;

    public ModelConfigClickListener(MemModelConfigActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                MemModelConfigActivity.onBackClick(activity, view);
                break;
            default:
                MemModelConfigActivity.onSaveClick(activity, view);
                break;
        }
    }
}
