/*
 * Runs a four-step guide. showStep stores the step, recolours the tab bars and replaces the
 * content and bottom-bar children with the builder for that step. buildTabBar creates four bar
 * views and appends them to the activity's tabBars list. updateTabs only recolours the views
 * already in that list, so it has nothing to colour until buildTabBar has run.
 */
package io.github.dalvatro.nyral;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class GuideStepsKt {
    public static final void showStep(GuideActivity guideActivity, int step) {
        Intrinsics.checkNotNullParameter(guideActivity, "<this>");
        // The step is stored and the tabs recoloured before the container null checks, so both
        // change even when the containers are missing.
        guideActivity.setStep$app_release(step);
        updateTabs(guideActivity, step);
        LinearLayout rootContent = guideActivity.getRootContent$app_release();
        if (rootContent != null) {
            LinearLayout bottomBar = guideActivity.getBottomBar$app_release();
            if (bottomBar != null) {
                // The containers are cleared only when both exist; a step outside 0 to 3 leaves
                // them cleared and empty.
                rootContent.removeAllViews();
                bottomBar.removeAllViews();
                if (step == 0) {
                    GuideStep0Kt.buildStep0(guideActivity, rootContent, bottomBar);
                } else if (step == 1) {
                    GuideStep1Kt.buildStep1(guideActivity, rootContent, bottomBar);
                } else if (step == 2) {
                    GuideStep2Kt.buildStep2(guideActivity, rootContent, bottomBar);
                } else if (step == 3) {
                    GuideStep3Kt.buildStep3(guideActivity, rootContent, bottomBar);
                }
            }
        }
    }

    public static final LinearLayout buildTabBar(GuideActivity guideActivity) {
        Intrinsics.checkNotNullParameter(guideActivity, "<this>");
        LinearLayout linearLayout = new LinearLayout(guideActivity);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setBackgroundColor(0);
        int dp = GuideWidgetsKt.dp(guideActivity, 30);
        int dp2 = GuideWidgetsKt.dp(guideActivity, 4);
        // tabBars is never cleared here, so a second call appends four more views and updateTabs
        // then colours all eight.
        for (int index = 0; index < 4; index++) {
            View view = new View(guideActivity);
            view.setBackground(UiWidgetsKt.rounded(Ui.INSTANCE, Ui.INSTANCE.getINPUT_BG(), 2, guideActivity));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp, dp2);
            if (index > 0) {
                layoutParams.leftMargin = GuideWidgetsKt.dp(guideActivity, 6);
            }
            view.setLayoutParams(layoutParams);
            guideActivity.getTabBars$app_release().add(view);
            linearLayout.addView(view);
        }
        return linearLayout;
    }

    public static final void updateTabs(GuideActivity guideActivity, int step) {
        Intrinsics.checkNotNullParameter(guideActivity, "<this>");
        int index = 0;
        for (Object bar : guideActivity.getTabBars$app_release()) {
            int nextIndex = index + 1;
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            View view = (View) bar;
            // Bars with an index up to and including the step get PRIMARY and later ones get
            // INPUT_BG; for example, step 1 lights bars 0 and 1.
            view.setBackground(UiWidgetsKt.rounded(Ui.INSTANCE, index <= step ? Ui.INSTANCE.getPRIMARY() : Ui.INSTANCE.getINPUT_BG(), 2, guideActivity));
            index = nextIndex;
        }
    }
}
