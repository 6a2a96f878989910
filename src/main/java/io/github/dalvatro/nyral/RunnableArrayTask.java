/*
 * Runnable that holds an array of Runnables and hands it to one of six UiThumbBgKt handlers by
 * kind. This class never runs the array's elements itself, so their order, threading and any
 * waiting are decided by the handler.
 */
package io.github.dalvatro.nyral;

/**
 * 带一组 Runnable 的任务，按 kind 转给 UiThumbBgKt 及其缩略图任务的处理函数。
 */
public final class RunnableArrayTask implements Runnable {
    public final int kind;
    /**
     * The array is kept as passed, not copied, so later writes to it by the caller are visible to
     * the handler.
     */
    public final Runnable[] tasks;

    public RunnableArrayTask(Runnable[] runnableArr, int i) {
        this.kind = i;
        this.tasks = runnableArr;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                UiThumbBgKt.runSerial(this.tasks);
                return;
            case 1:
                UiThumbBgKt.runParallel(this.tasks);
                return;
            case 2:
                UiThumbBgKt.runFirstPass(this.tasks);
                return;
            case 3:
                UiThumbBgKt.runSecondPass(this.tasks);
                return;
            case 4:
                UiThumbBgKt.runAfterLoad(this.tasks);
                return;
            // Kind 5 and any other value outside 0 to 4 call runAfterSave.
            default:
                UiThumbBgKt.runAfterSave(this.tasks);
                return;
        }
    }
}
