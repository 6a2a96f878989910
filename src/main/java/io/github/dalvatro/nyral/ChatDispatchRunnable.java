/*
 * Defers a call over an owner, a text, a timestamp and a payload, whose types depend on kind. For
 * 0 they must be a ChatFlowController and a List. For any other kind they must be a
 * MemoryListActivity and a Dialog.
 */
package io.github.dalvatro.nyral;

import android.app.Dialog;

import java.util.List;

/** Runnable over an owner, a text, a timestamp and a payload. */
public final class ChatDispatchRunnable implements Runnable {
    public final Object owner;
    public final String text;
    public final long timestamp;
    public final Object payload;
    public final int kind;

    public ChatDispatchRunnable(Object owner, String text, long timestamp, Object payload, int kind) {
        this.owner = owner;
        this.text = text;
        this.timestamp = timestamp;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // The List is passed as a raw type, so its element type is not checked here. A
                // wrong element type would surface only inside deliverItems.
                ChatFlowController.deliverItems((ChatFlowController) owner, text, timestamp, (List) payload);
                break;
            default:
                MemoryListDialogsKt.saveEditWorker((MemoryListActivity) owner, text, timestamp, (Dialog) payload);
                break;
        }
    }
}
