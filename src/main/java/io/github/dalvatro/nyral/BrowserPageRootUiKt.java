/*
 * Builds the browser page's root container once and stores it and its child views on the page, so
 * other code reaches them through page accessors. The container starts off-screen to the right and
 * holds the highlight view, a hidden takeover pill, a hidden dim mask and the hamburger panel,
 * added in that order so later views draw above earlier ones. A layout listener keeps a closed
 * page and a collapsed panel parked at their hidden positions whenever the container lays out
 * again.
 */
package io.github.dalvatro.nyral;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * BrowserPage 的根 UI 初始化。
 */
public final class BrowserPageRootUiKt {

    /**
     * 构造顶层 FrameLayout 容器: 高亮层、接管按钮、汉堡菜单遮罩与面板。
     */
    public static final void initRootUi(final BrowserPage page_) {
        FrameLayout frameLayout = new FrameLayout(page_.getAct$app_release());
        final FrameLayout fr = frameLayout;
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(-1);
        gradientDrawable.setCornerRadius((float) page_.getAct$app_release().dp$app_release(16));
        fr.setBackground(gradientDrawable);
        // Clipping to the outline makes child views follow the 16dp rounded corners of the white
        // background.
        fr.setClipToOutline(true);
        int screenW = page_.getAct$app_release().getResources().getDisplayMetrics().widthPixels;
        // 初始时移出屏幕右侧
        fr.setTranslationX((float) screenW);

        fr.setElevation(0.0f);
        fr.addView(page_.getHighlight$app_release(), new FrameLayout.LayoutParams(-1, -1));
        TextView takeoverText = new TextView(page_.getAct$app_release());
        TextView tx = takeoverText;
        tx.setText(page_.getAct$app_release().getString(R.string.br_takeover));
        tx.setTextSize(13.0f);
        tx.setTextColor(-1);
        tx.setGravity(Gravity.CENTER);
        TextView label = tx;
        label.setTypeface(label.getTypeface(), 1);
        GradientDrawable takeoverBg = new GradientDrawable();
        GradientDrawable bg = takeoverBg;
        bg.setColor(Ui.INSTANCE.getPRIMARY());
        bg.setCornerRadius((float) page_.getAct$app_release().dp$app_release(20));
        tx.setBackground(bg);
        tx.setElevation((float) page_.getAct$app_release().dp$app_release(4));
        tx.setPadding(page_.getAct$app_release().dp$app_release(16), page_.getAct$app_release().dp$app_release(9), page_.getAct$app_release().dp$app_release(16), page_.getAct$app_release().dp$app_release(9));
        // Tapping the pill calls toggleTakeover, and the pill is stored on the page before it is
        // hidden so other code can show it later.
        tx.setOnClickListener(v -> BrowserPageWindowKt.toggleTakeover(page_));
        UiAnimKt.press(Ui.INSTANCE, tx);
        page_.setTakeover$app_release(tx);
        page_.getTakeover$app_release().setVisibility(View.GONE);
        // Gravity 81 is bottom combined with center-horizontal, and the 66dp bottom margin lifts
        // the pill above the bottom edge.
        FrameLayout.LayoutParams takeoverLp = new FrameLayout.LayoutParams(-2, -2, 81);
        FrameLayout.LayoutParams lp = takeoverLp;
        lp.bottomMargin = page_.getAct$app_release().dp$app_release(66);
        fr.addView(page_.getTakeover$app_release(), lp);
        View maskView = new View(page_.getAct$app_release());
        View ha = maskView;
        ha.setBackgroundColor(Color.parseColor("#66000000"));
        ha.setVisibility(View.GONE);
        // Tapping the semi-transparent mask collapses the hamburger menu, so the mask works as an
        // outside-tap dismiss area.
        ha.setOnClickListener(v -> BrowserPageHamburgerKt.collapseHamburger(page_));
        page_.setHamburgerMask$app_release(ha);
        fr.addView(page_.getHamburgerMask$app_release(), new FrameLayout.LayoutParams(-1, -1));
        page_.setHamburgerPanel$app_release(BrowserPageHamburgerKt.buildHamburger(page_));
        // The panel is 300dp wide and 78% of the screen height, centered. For
        // example, a 2000px-tall screen gives 2000*78/100 = 1560px.
        fr.addView(page_.getHamburgerPanel$app_release(), new FrameLayout.LayoutParams(page_.getAct$app_release().dp$app_release(300), page_.getAct$app_release().getResources().getDisplayMetrics().heightPixels * 78 / 100, Gravity.CENTER));
        page_.getHamburgerPanel$app_release().setTranslationX(BrowserPageHamburgerKt.getBurgerHideX(page_));
        // 布局变化时, 关闭状态的页面与收起的汉堡面板保持在隐藏位置
        fr.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // The new right coordinate serves as the hidden offset, so a size change moves a
            // closed page fully off-screen again. The check is skipped during a slide so it does
            // not interfere with the running animation.
            float hiddenX = right;
            if (!page_.getOpen$app_release() && !page_.getSlideAnimating$app_release()
                    && fr.getTranslationX() != hiddenX) {
                fr.setTranslationX(hiddenX);
            }
            if (!page_.getHamburgerOpen$app_release()) {
                // Returns early when the collapsed panel already sits at the hide offset, which
                // avoids a redundant translation update.
                if (page_.getHamburgerPanel$app_release().getTranslationX()
                        == BrowserPageHamburgerKt.getBurgerHideX(page_)) {
                    return;
                }
                page_.getHamburgerPanel$app_release()
                        .setTranslationX(BrowserPageHamburgerKt.getBurgerHideX(page_));
            }
        });
        page_.setRoot$app_release(fr);
    }
}
