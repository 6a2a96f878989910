/*
 * Routes touch events from several screens through one listener class. caseIndex picks the
 * handler, target is cast to the type that handler expects, and the handler's boolean is returned
 * as the consumed flag.
 */
package io.github.dalvatro.nyral;

import android.view.MotionEvent;
import android.view.View;

public final class ActionTouchListener implements View.OnTouchListener {

    public final int caseIndex;
    public final Object target;

    public ActionTouchListener(int caseIndex, Object target) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        final int cs = caseIndex;
        final Object t = target;
        // The cast must match the index chosen at construction, or the first touch throws
        // ClassCastException; any index outside 0 to 2 treats target as a View for pressTouch.
        switch (cs) {
            case 0:
                return BrowserPageInitWebKt.onPageTouch((BrowserPage) t, v, e);
            case 1:
                return MemoryMultiKt.onListTouch((MemoryListActivity) t, v, e);
            case 2:
                return ModelEditSaveKt.onEditTouch((ModelEditActivity) t, v, e);
            default:
                return UiAnimKt.pressTouch((View) t, v, e);
        }
    }
}
