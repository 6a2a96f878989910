/*
 * Defers one of two ChatAdapter row calls, notify for kind 0 and refresh otherwise. Both use the
 * adapter and the row position fixed at construction, not a position looked up when the runnable
 * finally runs.
 */
package io.github.dalvatro.nyral;

/** Runs one of two deferred ChatAdapter calls for a row position. */
public final class ChatAdapterRunnable implements Runnable {
    public final ChatAdapter adapter;
    public final int position;
    public final int kind;

    public ChatAdapterRunnable(ChatAdapter adapter, int position, int kind) {
        this.adapter = adapter;
        this.position = position;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ChatAdapter.notifyRowAt(adapter, position);
                break;
            default:
                ChatAdapter.refreshRowAt(adapter, position);
                break;
        }
    }
}
