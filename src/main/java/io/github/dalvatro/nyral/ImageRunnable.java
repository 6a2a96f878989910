/*
 * Defers an icon update on a captured ImageView: the menu icon for kind 0 and the gauge icon for
 * any other kind. The icon changes only when run() executes, not when the runnable is built.
 */
package io.github.dalvatro.nyral;

import android.widget.ImageView;

/** Runs one of two deferred icon updates on an ImageView. */
public final class ImageRunnable implements Runnable {
    public final ImageView image;
    public final int kind;

    public ImageRunnable(ImageView image, int kind) {
        this.image = image;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivitySetupChatKt.setMenuIconImage(image);
                break;
            default:
                MainActivitySetupChatKt.setGaugeIconImage(image);
                break;
        }
    }
}
