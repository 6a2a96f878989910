/*
 * Defers a call that takes two captured objects and a long. Kind picks a scroll restore on
 * MainActivity, a text delivery on ChatFlowController, or a bubble bind on StreamUiBridge.
 */
package io.github.dalvatro.nyral;

/** Runnable over two captured objects and a long. */
public final class StreamDispatchRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final long time;
    public final int kind;

    public StreamDispatchRunnable(Object first, Object second, long time, int kind) {
        this.first = first;
        this.second = second;
        this.time = time;
        this.kind = kind;
    }

    // Used for the StreamUiBridge call.
    public StreamDispatchRunnable(StreamUiBridge obj, long time, AiBubbleHolder holder) {
        this.first = obj;
        this.time = time;
        this.second = holder;
        this.kind = 2;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // For kind 0, first must hold an Integer and second a MainActivity, the reverse of
                // the owner-first layout of kind 1.
                MainActivitySessionKt.restoreAndScrollToSeq((Integer) first, (MainActivity) second, time);
                break;
            case 1:
                ChatFlowController.deliverText((ChatFlowController) first, (String) second, time);
                break;
            default:
                StreamUiBridge.bindBubble((StreamUiBridge) first, time, (AiBubbleHolder) second);
                break;
        }
    }
}
