/*
 * Routes touch events, with the captured MainActivity, to the chat list, speak button or model
 * popup handler according to kind. It returns the handler's result so Android knows whether the
 * touch was consumed. Kind 2 and any value outside 0 and 1 reach the model popup.
 */
package io.github.dalvatro.nyral;

import android.view.MotionEvent;
import android.view.View;

/** Touch listener dispatching to one of several MainActivity handlers. */
public final class MainTouchListener implements View.OnTouchListener {
    public final MainActivity activity;
    public final int kind;

    public MainTouchListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (kind) {
            case 0:
                return MainActivitySetupChatKt.handleChatListTouch(activity, view, event);
            case 1:
                return MainActivitySetupInputKt.onSpeakTouch(activity, view, event);
            default:
                return MainUiModelPopupKt.handleModelPopupTouch(activity, view, event);
        }
    }
}
