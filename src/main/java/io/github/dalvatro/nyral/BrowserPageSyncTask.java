/*
 * Runs a page read or write with a CountDownLatch shared with the task's creator. caseIndex 0
 * calls readPageOnUi and any other value calls writePageOnUi, and both receive the page and the
 * same latch.
 */
package io.github.dalvatro.nyral;

import java.util.concurrent.CountDownLatch;

public final class BrowserPageSyncTask implements Runnable {

    public final int caseIndex;
    public final BrowserPage page;
    public final CountDownLatch latch;

    public BrowserPageSyncTask(BrowserPage page, CountDownLatch latch, int caseIndex) {
        this.caseIndex = caseIndex;
        this.page = page;
        this.latch = latch;
    }

    @Override
    public final void run() {
        switch (caseIndex) {
            case 0:
                BrowserPageSyncKt.readPageOnUi(page, latch);
                break;
            default:
                BrowserPageSyncKt.writePageOnUi(page, latch);
                break;
        }
    }
}
