/*
 * Defers a debug browser call with the MainActivity, a text and a CountDownLatch. Kind 0 opens the
 * text as a URL and any other kind evaluates it. The latch is only passed along and never counted
 * down here, so a thread waiting on it depends entirely on the called function.
 */
package io.github.dalvatro.nyral;

import java.util.concurrent.CountDownLatch;

/** Runnable over an activity, a text and a latch, dispatching to one of two browser calls. */
public final class LatchDispatchRunnable implements Runnable {
    public final MainActivity activity;
    public final String text;
    public final CountDownLatch latch;
    public final int kind;

    public LatchDispatchRunnable(MainActivity activity, String text, CountDownLatch latch, int kind) {
        this.activity = activity;
        this.text = text;
        this.latch = latch;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                DebugBrowserKt.openUrlOnUi(activity, text, latch);
                break;
            default:
                DebugBrowserKt.evaluateOnUi(activity, text, latch);
                break;
        }
    }
}
