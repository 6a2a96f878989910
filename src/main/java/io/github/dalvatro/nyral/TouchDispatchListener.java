/*
 * Combines a captured view and activity with the touched view and its event, and returns the
 * chosen handler's boolean as the touch result. Kind 0 needs a TextView and a
 * KnowledgeBaseActivity. Any other kind needs a MainActivity and passes the captured view without
 * a cast.
 */
package io.github.dalvatro.nyral;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/** Touch listener over a view and an activity, dispatching to one of two handlers. */
public final class TouchDispatchListener implements View.OnTouchListener {
    public final View view;
    public final Activity activity;
    public final int kind;

    public TouchDispatchListener(View view, Activity activity, int kind) {
        this.view = view;
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final boolean onTouch(View touched, MotionEvent event) {
        switch (kind) {
            case 0:
                return KbMorePopupKt.onMoreButtonTouch((TextView) view, (KnowledgeBaseActivity) activity, touched, event);
            default:
                return MainUiGateKt.onGateTouchOutside(view, (MainActivity) activity, touched, event);
        }
    }
}
