/*
 * Routes guide-step clicks that need only the activity and the clicked view. caseIndex 0 calls
 * showMoreProviderDialog, 1 calls onHelpClick and 2 calls onSkipClick, while 3 or any other value
 * outside 0 to 2 reaches onEnterClick.
 */
package io.github.dalvatro.nyral;

import android.view.View;

public final class GuideStepClickListener implements View.OnClickListener {

    public final int caseIndex;
    public final GuideActivity activity;

    public GuideStepClickListener(GuideActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        final int cs = caseIndex;
        final GuideActivity a = activity;
        switch (cs) {
            case 0:
                GuideStep1Kt.showMoreProviderDialog(a, v);
                break;
            case 1:
                GuideStep2Kt.onHelpClick(a, v);
                break;
            case 2:
                GuideStep2Kt.onSkipClick(a, v);
                break;
            default:
                GuideStep3Kt.onEnterClick(a, v);
                break;
        }
    }
}
