/*
 * Click listener shared by rows of similar buttons, where index tells the handler which button in
 * the row fired. Two typed constructors fix kind 0 (browser page and engine) and kind 1 (activity
 * and string array). The four-argument constructor takes kind explicitly and is the only way to
 * reach kind 2 or the settings branch. The fields first and second are untyped and are cast per
 * kind in onClick.
 */
package io.github.dalvatro.nyral;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 多个按钮共用的点击监听，按钮序号由 index 带入：
 *   kind 0 = 浏览器引擎按钮
 *   kind 1 = 聊天背景模式卡
 *   kind 2 = 记忆模型配置分段
 *   其余   = 设置页朗读选项
 */
public final class MultiClickListener implements View.OnClickListener {
    public final int kind;
    public final int index;
    public final Object first;
    public final Object second;

    public MultiClickListener(int i, BrowserPage browserPage, Engine engine) {
        this.kind = 0;
        this.index = i;
        this.first = browserPage;
        this.second = engine;
    }

    public MultiClickListener(ChatBackgroundActivity chatBackgroundActivity, String[] strArr, int i) {
        this.kind = 1;
        this.first = chatBackgroundActivity;
        this.second = strArr;
        this.index = i;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                BrowserPageEnginesKt.onEngineClick(this.index, (BrowserPage) this.first, (Engine) this.second, v);
                return;
            case 1:
                ChatBgCardsKt.onBarModeClick((ChatBackgroundActivity) this.first, (String[]) this.second, this.index, v);
                return;
            // Kind 2 expects a boolean[] in first and a TextView in second, which only the generic
            // constructor can supply.
            case 2:
                MemModelConfigActivity.onSegmentClick((boolean[]) this.first, this.index, (TextView) this.second, v);
                return;
            default:
                SettingsActivity settingsActivity = (SettingsActivity) this.first;
                ArrayList arrayList = (ArrayList) this.second;
                VoiceUiKt.onReadLimitChipClicked(settingsActivity, this.index, arrayList, v);
                return;
        }
    }

    /**
     * The parameter order is index, first, second, kind. Because index and kind are both int,
     * swapping them still compiles.
     */
    public MultiClickListener(int i, Object obj, Object obj2, int i2) {
        this.kind = i2;
        this.first = obj;
        this.index = i;
        this.second = obj2;
    }
}
