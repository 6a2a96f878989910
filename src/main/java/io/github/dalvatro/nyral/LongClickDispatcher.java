/*
 * Long-press listener that routes to one of four handlers by kind and returns the handler's
 * boolean, which tells Android whether the long press was consumed. Its two stored objects are
 * cast to different types for each kind.
 */
package io.github.dalvatro.nyral;

import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * 长按分发，按 kind 转给对应的处理函数：
 *   kind 0 = 气泡内容段长按
 *   kind 1 = 原文复制长按
 *   kind 2 = 会话行长按
 *   其余   = 定时任务卡片长按
 */
public final class LongClickDispatcher implements View.OnLongClickListener {
    public final int kind;
    public final Object first;
    public final Object second;

    public LongClickDispatcher(Object obj, Object obj2, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (this.kind) {
            case 0:
                // Kind 0 stores the holder as first and the content block as second, but the
                // handler takes the view first and the two objects in reverse order.
                return AiBubbleContentViewKt.onSegLongClick(view, (AiBubbleHolder.ContentBlock) this.second, (AiBubbleHolder) this.first);
            case 1:
                return MainActivityRawTextKt.onCopyLongClick((MainActivity) this.first, (Function0) this.second, view);
            case 2:
                return MainActivitySessionKt.onSessionRowLongClick((MainActivity) this.first, (MemoryDb.SessionInfo) this.second, view);
            // Any kind above 2, or below 0, expects a TimerTaskActivity and a TimerTaskDb.Task.
            default:
                return TimerTaskActivity.onTaskCardLongClick((TimerTaskActivity) this.first, (TimerTaskDb.Task) this.second, view);
        }
    }
}
