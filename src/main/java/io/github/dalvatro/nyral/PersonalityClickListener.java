/*
 * Click listener for the personality screen that sends the activity and the clicked view to
 * PersonaEditorsKt.onEditorClick for kind 0 and to PersonaUiKt.onPersonaClick for every other
 * kind.
 */
package io.github.dalvatro.nyral;

import android.view.View;

/**
 * 人格页按钮点击监听：kind 0 转给 PersonaEditorsKt，其余转给 PersonaUiKt。
 */
public final class PersonalityClickListener implements View.OnClickListener {
    public final int kind;
    public final PersonalityActivity activity;

    public PersonalityClickListener(PersonalityActivity personalityActivity, int i) {
        this.kind = i;
        this.activity = personalityActivity;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                PersonaEditorsKt.onEditorClick(this.activity, v);
                return;
            // Any nonzero kind, including a negative one, ends up here.
            default:
                PersonaUiKt.onPersonaClick(this.activity, v);
                return;
        }
    }
}
