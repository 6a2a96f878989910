/*
 * Click listener with two argument shapes, chosen by constructor. Kind 0 carries an AtomicBoolean,
 * a Dialog, a Function1 callback, the activity and a string for
 * MainActivityChatAppendKt.onOptionClick. Kind 1 carries two strings, a List and a Ref.ObjectRef
 * for MainUiModelPopupKt.onThinkEffortClicked. The fields cx, items and callback are reused across
 * both shapes, so their real type depends on kind.
 */
package io.github.dalvatro.nyral;

import android.app.Dialog;
import android.view.View;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * MainActivity 相关的点击监听：
 *   kind 0 = 弹窗选项（onOptionClick）
 *   kind 1 = 模型弹窗选项（onThinkEffortClicked）
 */
public final class MainClickListener implements View.OnClickListener {
    public final int kind;
    public final String modelId;
    /**
     * Declared Serializable because it must hold either an AtomicBoolean for kind 0 or a String
     * for kind 1, and both types implement Serializable.
     */
    public final Serializable cx;
    public final MainActivity activity;
    public final Object items;
    public final Object callback;

    /**
     * For kind 0, the dialog goes into items, the callback into callback, and the string into
     * modelId.
     */
    public MainClickListener(AtomicBoolean atomicBoolean, Dialog dialog, Function1 actionCallback, MainActivity mainActivity, String str) {
        this.kind = 0;
        this.cx = atomicBoolean;
        this.items = dialog;
        this.callback = actionCallback;
        this.activity = mainActivity;
        this.modelId = str;
    }

    /**
     * For kind 1, the second string goes into cx, the list into items and the Ref.ObjectRef into
     * callback.
     */
    public MainClickListener(String str, String str2, MainActivity mainActivity, List list, Ref.ObjectRef configSource) {
        this.kind = 1;
        this.modelId = str;
        this.cx = str2;
        this.activity = mainActivity;
        this.items = list;
        this.callback = configSource;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                MainActivityChatAppendKt.onOptionClick((AtomicBoolean) this.cx, (Dialog) this.items, (Function1) this.callback, this.activity, this.modelId, view);
                return;
            // Only the two constructors set kind, so this branch always sees the kind 1 layout.
            default:
                String str = this.modelId;
                String str2 = (String) this.cx;
                List list = (List) this.items;
                Ref.ObjectRef configSource = (Ref.ObjectRef) this.callback;
                MainUiModelPopupKt.onThinkEffortClicked(str, str2, this.activity, list, configSource, view);
                return;
        }
    }
}
