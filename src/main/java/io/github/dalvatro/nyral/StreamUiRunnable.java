/*
 * Defers one of two calls on the captured StreamUiBridge. Kind 0 prepares the streaming row and
 * any other kind refreshes the stream; nothing but the bridge is passed.
 */
package io.github.dalvatro.nyral;

/** Runs one of two deferred calls on a StreamUiBridge. */
public final class StreamUiRunnable implements Runnable {
    public final StreamUiBridge bridge;
    public final int kind;

    public StreamUiRunnable(StreamUiBridge bridge, int kind) {
        this.bridge = bridge;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                StreamUiBridge.prepareRow(bridge);
                break;
            default:
                StreamUiBridge.refreshStream(bridge);
                break;
        }
    }
}
