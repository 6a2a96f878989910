/*
 * Carries a key list, the guide activity and a provider into a deferred call to one of two
 * key-list callbacks. Both branches pass the same three references in the same order, so only
 * caseIndex decides whether onKeyListReady or onKeyListUpdated runs.
 */
package io.github.dalvatro.nyral;

import java.util.List;

public final class GuideKeysTask implements Runnable {

    public final int caseIndex;
    /**
     * Raw List, so the element type is not checked here; the callbacks receive the list exactly as
     * captured.
     */
    public final List items;
    public final GuideActivity activity;
    public final ApiConfig.Provider provider;

    public GuideKeysTask(List items, GuideActivity activity, ApiConfig.Provider provider, int caseIndex) {
        this.caseIndex = caseIndex;
        this.items = items;
        this.activity = activity;
        this.provider = provider;
    }

    @Override
    public final void run() {
        // Only 0 selects the ready callback; 1 and every other value go to the update callback.
        switch (caseIndex) {
            case 0: {
                final List it = items;
                final GuideActivity a = activity;
                final ApiConfig.Provider p = provider;
                GuideKeysKt.onKeyListReady(it, a, p);
                return;
            }
            default: {
                final List it = items;
                final GuideActivity a = activity;
                final ApiConfig.Provider p = provider;
                GuideKeysKt.onKeyListUpdated(it, a, p);
                return;
            }
        }
    }
}
