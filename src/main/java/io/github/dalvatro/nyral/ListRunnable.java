/*
 * Runnable that carries one List and passes it to ProcGuard.killAllSnapshot for kind 0, or to
 * UiThumbBgKt.processThumbList for any other kind.
 */
package io.github.dalvatro.nyral;

import java.util.List;

/**
 * 带一个 List 的 Runnable：
 *   kind 0 = ProcGuard#killAllSnapshot
 *   其余   = UiThumbBgKt#processThumbList
 */
public final class ListRunnable implements Runnable {
    public final int kind;
    /**
     * The reference is stored as given, so changes the caller makes to the list before run are
     * visible to the handler.
     */
    public final List list;

    public ListRunnable(List list, int i) {
        this.kind = i;
        this.list = list;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ProcGuard.killAllSnapshot(this.list);
                return;
            default:
                UiThumbBgKt.processThumbList(this.list);
                return;
        }
    }
}
