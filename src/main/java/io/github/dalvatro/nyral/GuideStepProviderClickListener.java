/*
 * Handles provider-specific clicks in guide steps 1 and 2 by passing the activity, the captured
 * provider and the clicked view to a static handler chosen by caseIndex. Index 0 goes to
 * selectProviderCard, 1 goes to onGetKeyClick, and any other value goes to onTestConnectionClick.
 */
package io.github.dalvatro.nyral;

import android.view.View;

public final class GuideStepProviderClickListener implements View.OnClickListener {

    public final int caseIndex;
    public final GuideActivity activity;
    /**
     * Passed unchanged to every handler; the listener keeps no other per-click state.
     */
    public final ApiConfig.Provider provider;

    public GuideStepProviderClickListener(GuideActivity activity, ApiConfig.Provider provider, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
        this.provider = provider;
    }

    @Override
    public final void onClick(View v) {
        switch (caseIndex) {
            case 0: {
                final GuideActivity a = activity;
                final ApiConfig.Provider p = provider;
                GuideStep1Kt.selectProviderCard(a, p, v);
                return;
            }
            case 1: {
                final GuideActivity a = activity;
                final ApiConfig.Provider p = provider;
                GuideStep2Kt.onGetKeyClick(a, p, v);
                return;
            }
            default: {
                final GuideActivity a = activity;
                final ApiConfig.Provider p = provider;
                GuideStep2Kt.onTestConnectionClick(a, p, v);
                return;
            }
        }
    }
}
