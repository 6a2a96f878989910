/*
 * Forwards layout-change callbacks for the main screen to one of five setup helpers, chosen by
 * caseIndex. The view, the activity and all ten bounds values (the new left, top, right and
 * bottom, then the old four) pass through unchanged, so each helper can compare the old and new
 * bounds itself.
 */
package io.github.dalvatro.nyral;

import android.view.View;

public final class MainLayoutChangeListener implements View.OnLayoutChangeListener {

    public final int caseIndex;
    public final MainActivity activity;

    public MainLayoutChangeListener(MainActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        final int cs = caseIndex;
        final MainActivity a = activity;
        // Indices 0 to 3 map one to one; every other value, for example 4 or -1, reaches
        // onAttachPanelLayoutChange.
        switch (cs) {
            case 0:
                MainActivityKeyboardInsetsKt.captureBodyWrapHeight(a, v, l, t, r, b, ol, ot, or, ob);
                break;
            case 1:
                MainActivitySetupGesturesKt.applyGestureExclusion(a, v, l, t, r, b, ol, ot, or, ob);
                break;
            case 2:
                MainActivitySetupPanelsKt.onHamburgerLayoutChange(a, v, l, t, r, b, ol, ot, or, ob);
                break;
            case 3:
                MainActivitySetupPanelsKt.onBrowserRootLayoutChange(a, v, l, t, r, b, ol, ot, or, ob);
                break;
            default:
                MainActivitySetupPanelsKt.onAttachPanelLayoutChange(a, v, l, t, r, b, ol, ot, or, ob);
                break;
        }
    }
}
