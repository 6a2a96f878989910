/*
 * Runs a result read on a bridge while another thread holds the same AtomicReference and
 * CountDownLatch. The chosen static method on BrowserPageJsBridge receives both: caseIndex 0
 * selects readResultOnUi and any other value selects captureResultOnUi.
 */
package io.github.dalvatro.nyral;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class BrowserJsResultTask implements Runnable {

    public final int caseIndex;
    public final BrowserPageJsBridge bridge;
    /**
     * This is the same instance the creator holds, so a value the handler sets in it can be read
     * there.
     */
    public final AtomicReference result;
    public final CountDownLatch latch;

    public BrowserJsResultTask(BrowserPageJsBridge bridge, AtomicReference result, CountDownLatch latch, int caseIndex) {
        this.caseIndex = caseIndex;
        this.bridge = bridge;
        this.result = result;
        this.latch = latch;
    }

    @Override
    public final void run() {
        switch (caseIndex) {
            case 0: {
                BrowserPageJsBridge.readResultOnUi(bridge, result, latch);
                return;
            }
            default: {
                BrowserPageJsBridge.captureResultOnUi(bridge, result, latch);
                return;
            }
        }
    }
}
