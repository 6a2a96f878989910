/*
 * Click listener for one engine entry on the browser page. It keeps the engine's index and calls
 * onEngineRowClick for kind 0 or onEngineActionClick for any other kind, so two controls for the
 * same entry can share one class.
 */
package io.github.dalvatro.nyral;

import android.view.View;

/**
 * 单个引擎按钮的点击监听，带引擎序号 index，按 kind 转给 BrowserPageEnginesKt 的处理函数。
 */
public final class EngineClickListener implements View.OnClickListener {
    public final int kind;
    public final BrowserPage page;
    public final int index;

    /**
     * The index comes before kind, and both are int, so swapping them is not caught at compile
     * time.
     */
    public EngineClickListener(BrowserPage browserPage, int i, int i2) {
        this.kind = i2;
        this.page = browserPage;
        this.index = i;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                BrowserPageEnginesKt.onEngineRowClick(this.page, this.index, v);
                return;
            default:
                BrowserPageEnginesKt.onEngineActionClick(this.page, this.index, v);
                return;
        }
    }
}
