/*
 * Routes clicks, with the captured MainActivity and ImageView, to the voice toggle, the send
 * button, or one of two gate menu handlers. Every handler also receives the clicked view.
 */
package io.github.dalvatro.nyral;

import android.view.View;
import android.widget.ImageView;

/** Click listener over MainActivity and an ImageView, dispatching to one of several handlers. */
public final class MainClickListener2 implements View.OnClickListener {
    public final MainActivity activity;
    public final ImageView image;
    public final int kind;

    public MainClickListener2(MainActivity activity, ImageView image, int kind) {
        this.activity = activity;
        this.image = image;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 2 and 3 both go to the gate menu. Kind 2 calls onGateMenuTap, while 3 and any
        // value outside 0 to 2 call onGateMenuClick.
        switch (kind) {
            case 0:
                MainActivitySetupChatKt.toggleVoiceAuto(activity, image, view);
                break;
            case 1:
                MainActivitySetupInputKt.onSendButtonClick(activity, image, view);
                break;
            case 2:
                MainActivitySetupInputKt.onGateMenuTap(activity, image, view);
                break;
            default:
                MainActivitySetupInputKt.onGateMenuClick(activity, image, view);
                break;
        }
    }
}
