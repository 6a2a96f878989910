/*
 * Forwards an editor action from a TextView to KnowledgeBaseActivity's handler for kind 0, or to
 * MainActivity's input handler otherwise. It returns that handler's boolean as whether the action
 * was handled. The stored activity must match the branch's cast, or the action throws
 * ClassCastException.
 */
package io.github.dalvatro.nyral;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.TextView;

/** Editor action listener dispatching to one of two activity handlers. */
public final class EditorActionDispatchListener implements TextView.OnEditorActionListener {
    public final Activity activity;
    public final int kind;

    public EditorActionDispatchListener(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        switch (kind) {
            case 0:
                return KnowledgeBaseActivity.handleEditorAction((KnowledgeBaseActivity) activity, textView, actionId, event);
            default:
                return MainActivitySetupInputKt.onEditorAction((MainActivity) activity, textView, actionId, event);
        }
    }
}
