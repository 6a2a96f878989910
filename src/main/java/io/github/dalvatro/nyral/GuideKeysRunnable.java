/*
 * Defers a per-key callback from the guide's key flow. Provider, key and activity are captured,
 * and run hands them in that order to onKeyResult, onKeySaved or onKeyChecked. The two
 * constructors take their parameters in different orders; the three-argument one always fixes
 * caseIndex 0, while the four-argument one takes the index explicitly.
 */
package io.github.dalvatro.nyral;

public final class GuideKeysRunnable implements Runnable {

    public final int caseIndex;
    public final ApiConfig.Provider provider;
    public final String key;
    public final GuideActivity activity;

    public GuideKeysRunnable(GuideActivity activity, ApiConfig.Provider provider, String key, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
        this.provider = provider;
        this.key = key;
    }

    /**
     * Shortcut for the result callback; it behaves the same as the four-argument constructor with
     * caseIndex 0.
     */
    public GuideKeysRunnable(ApiConfig.Provider provider, String key, GuideActivity activity) {
        this.caseIndex = 0;
        this.provider = provider;
        this.key = key;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Values of 2 and above, and values below 0, all land on onKeyChecked.
        switch (caseIndex) {
            case 0: {
                final ApiConfig.Provider p = provider;
                final String k = key;
                final GuideActivity a = activity;
                GuideKeysKt.onKeyResult(p, k, a);
                return;
            }
            case 1: {
                final ApiConfig.Provider p = provider;
                final String k = key;
                final GuideActivity a = activity;
                GuideKeysKt.onKeySaved(p, k, a);
                return;
            }
            default: {
                final ApiConfig.Provider p = provider;
                final String k = key;
                final GuideActivity a = activity;
                GuideKeysKt.onKeyChecked(p, k, a);
                return;
            }
        }
    }
}
