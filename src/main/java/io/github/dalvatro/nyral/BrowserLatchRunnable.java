/*
 * Defers one of two browser page actions. It hands the captured Ref.ObjectRef value, the BrowserPage and a
 * CountDownLatch to BrowserPage.captureOnUi for kind 0, or to BrowserPageClickKt.clickOnUi
 * otherwise. The latch is only passed along; whether it reaches zero is up to the called function.
 */
package io.github.dalvatro.nyral;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;

/** Runnable over a captured value, a BrowserPage and a latch, dispatching to one of two page calls. */
public final class BrowserLatchRunnable implements Runnable {
    public final Ref.ObjectRef callback;
    public final BrowserPage page;
    public final CountDownLatch latch;
    public final int kind;

    public BrowserLatchRunnable(Ref.ObjectRef callback, BrowserPage page, CountDownLatch latch, int kind) {
        this.callback = callback;
        this.page = page;
        this.latch = latch;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                BrowserPage.captureOnUi(callback, page, latch);
                break;
            default:
                BrowserPageClickKt.clickOnUi(callback, page, latch);
                break;
        }
    }
}
