/*
 * Defers one of three debug browser page calls. Each receives the MainActivity, the captured Ref.ObjectRef
 * value, an int count and a CountDownLatch. Kind 0 reads the page, 1 scrolls it, and anything else
 * captures it.
 */
package io.github.dalvatro.nyral;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;

/** Runnable over an activity, a captured value, an int and a latch, dispatching to one of three browser calls. */
public final class LatchDispatchRunnable2 implements Runnable {
    public final MainActivity activity;
    public final Ref.ObjectRef state;
    public final int count;
    public final CountDownLatch latch;
    public final int kind;

    /**
     * kind comes before latch in this parameter list, right after count. Swapping the two int
     * arguments still compiles and silently changes both the action and the count.
     */
    public LatchDispatchRunnable2(MainActivity activity, Ref.ObjectRef state, int count, int kind, CountDownLatch latch) {
        this.activity = activity;
        this.state = state;
        this.count = count;
        this.kind = kind;
        this.latch = latch;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                DebugBrowserKt.readPageOnUi(activity, state, count, latch);
                break;
            case 1:
                DebugBrowserKt.scrollPageOnUi(activity, state, count, latch);
                break;
            default:
                DebugBrowserKt.capturePageOnUi(activity, state, count, latch);
                break;
        }
    }
}
