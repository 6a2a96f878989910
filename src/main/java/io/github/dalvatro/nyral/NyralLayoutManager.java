/*
 * LinearLayoutManager that can be told to jump to the last item on the next real layout. Callers
 * set a flag, and this class clears it once the jump happens.
 */
package io.github.dalvatro.nyral;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class NyralLayoutManager extends LinearLayoutManager {

    /**
     * A one-shot request that stays set until a layout pass runs with more than one item.
     */
    private boolean pendingAnchorBottom = false;

    public NyralLayoutManager(Context context) {
        this(context, null, 0, 0);
    }

    public NyralLayoutManager(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0, 0);
    }

    public NyralLayoutManager(Context context, AttributeSet attributeSet, int defStyleAttr) {
        this(context, attributeSet, defStyleAttr, 0);
    }

    public NyralLayoutManager(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    public final boolean getPendingAnchorBottom() {
        return pendingAnchorBottom;
    }

    public final void setPendingAnchorBottom(boolean pendingAnchorBottom) {
        this.pendingAnchorBottom = pendingAnchorBottom;
    }

    /**
     * Pre-layout passes are skipped so the flag survives until the real pass. The flag is cleared
     * before scrolling so the jump happens only once, and scrollToPosition sets the position that
     * super.onLayoutChildren then anchors to.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // On the next real layout pass, jump once to the last item
        if (pendingAnchorBottom && !state.isPreLayout() && getItemCount() > 1) {
            pendingAnchorBottom = false;
            scrollToPosition(getItemCount() - 1);
        }
        super.onLayoutChildren(recycler, state);
    }

}
