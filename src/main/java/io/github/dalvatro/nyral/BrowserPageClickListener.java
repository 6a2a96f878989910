/*
 * Routes clicks from the browser page's controls to static handlers in three helper classes,
 * passing the BrowserPage and the clicked view. Kind 0 goes to the engines helper, kinds 1 to 6 go
 * to the hamburger-menu helper, kind 7 toggles takeover and everything else collapses the hamburger
 * menu, as the root UI's own takeover pill and mask do. The kind
 * is fixed per instance when a control is wired.
 */
package io.github.dalvatro.nyral;

import android.view.View;

/**
 * 浏览器页按钮点击监听：按 kind 转到引擎栏、汉堡菜单和根布局的处理函数。
 */
public final class BrowserPageClickListener implements View.OnClickListener {
    public final int kind;
    public final BrowserPage page;

    public BrowserPageClickListener(BrowserPage browserPage, int i) {
        this.kind = i;
        this.page = browserPage;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                BrowserPageEnginesKt.onEnginesToggleClick(this.page, v);
                return;
            case 1:
                BrowserPageHamburgerKt.onMenuBackClick(this.page, v);
                return;
            case 2:
                BrowserPageHamburgerKt.onMenuForwardClick(this.page, v);
                return;
            case 3:
                BrowserPageHamburgerKt.onMenuReloadClick(this.page, v);
                return;
            case 4:
                BrowserPageHamburgerKt.onMenuHomeClick(this.page, v);
                return;
            case 5:
                BrowserPageHamburgerKt.onMenuShareClick(this.page, v);
                return;
            case 6:
                BrowserPageHamburgerKt.onMenuCloseClick(this.page, v);
                return;
            case 7:
                BrowserPageWindowKt.toggleTakeover(this.page);
                return;
            // Kind 8 and any value outside 0 to 7 take this branch and call collapseHamburger.
            default:
                BrowserPageHamburgerKt.collapseHamburger(this.page);
                return;
        }
    }
}
