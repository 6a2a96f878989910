/*
 * Keeps the chat RecyclerView's scroll position in step with new messages and with the soft
 * keyboard opening or closing. Each routine measures "overflow": how far the last item's bottom
 * sits below the list's height minus its bottom padding. Each then scrolls by that amount, or
 * scrolls by an offset that puts the latest user message at the top. The routines share flags on
 * the activity. scrollUserScrolled stops automatic scrolling after the user has scrolled by hand,
 * and chatAlignPending makes sure only one keyboard-lift runnable is queued at a time. Most work
 * is posted, or deferred to a pre-draw callback, so it measures the layout after the pending pass
 * has finished.
 */
package io.github.dalvatro.nyral;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.ListIterator;

public final class MainActivityScrollKt {
    /**
     * Runs once per queued lift. It clears the pending flag first, so the next keyboard change can
     * queue another lift. It acts only while the list is idle (scroll state 0) and the last item
     * is laid out. It snaps when the last item is within 16dp of the bottom, or when
     * imeFollowBottom is set. For example, at density 3 (16dp = 48px) in a 2000px list with 100px
     * bottom padding, a last bottom at 1950 gives overflow 50. That does not snap unless
     * imeFollowBottom is set.
     */
    public static final void imeLiftToBottom$lambda$0(MainActivity $this_imeLiftToBottom) {
        $this_imeLiftToBottom.setChatAlignPending$app_release(false);
        if ($this_imeLiftToBottom.getChatRec().getScrollState() == 0) {
            RecyclerView.LayoutManager layoutManager = $this_imeLiftToBottom.getChatRec().getLayoutManager();
            LinearLayoutManager lm = layoutManager instanceof LinearLayoutManager ? (LinearLayoutManager) layoutManager : null;
            if (lm != null) {
                int itemCount = $this_imeLiftToBottom.getChatAdapter$app_release().getItemCount();
                if (itemCount != 0) {
                    View last = lm.findViewByPosition(itemCount - 1);
                    if (last != null) {
                        int overflow = last.getBottom() - ($this_imeLiftToBottom.getChatRec().getHeight() - $this_imeLiftToBottom.getChatRec().getPaddingBottom());
                        if (overflow <= $this_imeLiftToBottom.dp$app_release(16) || $this_imeLiftToBottom.getImeFollowBottom$app_release()) {
                            // A negative overflow is applied as well, which pulls the content down
                            // until the last item's bottom meets the padded bottom edge.
                            if (overflow != 0) {
                                $this_imeLiftToBottom.getChatRec().scrollBy(0, overflow);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * After a reply, either shows the whole exchange from the last user message down, or puts that
     * message at the top when the exchange is too tall to fit. Indices in chatRows are used
     * directly as adapter positions. Nothing happens while the user has scrolled away, while the
     * list is empty, or while it is moving.
     */
    public static final void alignTurnToViewport(final MainActivity mainActivity) {
        if (mainActivity.getScrollUserScrolled$app_release() || mainActivity.getChatAdapter$app_release().getItemCount() == 0 || mainActivity.getChatRec().getScrollState() != 0) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = mainActivity.getChatRec().getLayoutManager();
        LinearLayoutManager lm = layoutManager instanceof LinearLayoutManager ? (LinearLayoutManager) layoutManager : null;
        if (lm == null) {
            return;
        }
        // Index of the most recent user row
        List<ChatRow> rows = mainActivity.getChatRows$app_release();
        ListIterator<ChatRow> iterator = rows.listIterator(rows.size());
        int idx = -1;
        while (iterator.hasPrevious()) {
            if (iterator.previous() instanceof ChatRow.User) {
                idx = iterator.nextIndex();
                break;
            }
        }
        View lastView = lm.findViewByPosition(mainActivity.getChatAdapter$app_release().getItemCount() - 1);
        if (idx >= 0 && lastView != null) {
            View userView = lm.findViewByPosition(idx);
            if (userView == null) {
                return;
            }
            int viewportH = mainActivity.getChatRec().getHeight() - mainActivity.getChatRec().getPaddingTop() - mainActivity.getChatRec().getPaddingBottom();
            if (viewportH <= 0) {
                return;
            }
            // The turn does not fit: bring the user message to the top instead of the bottom
            if (lastView.getBottom() - userView.getTop() > viewportH) {
                int offset = userView.getTop() - mainActivity.getChatRec().getPaddingTop();
                if (offset != 0) {
                    mainActivity.getChatRec().smoothScrollBy(0, offset);
                }
                return;
            }
            // Only a positive overflow is scrolled here, so a short exchange that already fits
            // stays where it is.
            int lastFull = lastView.getBottom() - (mainActivity.getChatRec().getHeight() - mainActivity.getChatRec().getPaddingBottom());
            if (lastFull > 0) {
                mainActivity.getChatRec().scrollBy(0, lastFull);
            }
            return;
        }
        // Also reached when a user row exists but the last item is not laid out. A plain jump to
        // the last position is done then, with no alignment.
        if (lastView == null) {
            lm.scrollToPosition(mainActivity.getChatAdapter$app_release().getItemCount() - 1);
            return;
        }
        int overflow = lastView.getBottom() - (mainActivity.getChatRec().getHeight() - mainActivity.getChatRec().getPaddingBottom());
        if (overflow > 0) {
            mainActivity.getChatRec().scrollBy(0, overflow);
        }
    }

    /**
     * Called on keyboard changes, and skipped while the AI is busy or the list is empty.
     * revealClippedShortReply is queued on every call, even when a lift is already pending. The
     * pending flag then keeps more than one lift runnable from being queued before the first one
     * runs.
     */
    public static final void imeLiftToBottom(final MainActivity mainActivity) {
        if (mainActivity.getSession$app_release().getAiBusy() || mainActivity.getChatAdapter$app_release().getItemCount() == 0) {
            return;
        }
        revealClippedShortReply(mainActivity);
        if (mainActivity.getChatAlignPending$app_release()) {
            return;
        }
        mainActivity.setChatAlignPending$app_release(true);
        mainActivity.getChatRec().post(new Runnable() {
            @Override
            public final void run() {
                MainActivityScrollKt.imeLiftToBottom$lambda$0(mainActivity);
            }
        });
    }

    /**
     * Reports whether the list counts as being at the bottom: within 16dp. It also returns true
     * when the list is empty, has no LinearLayoutManager, or the last item is not laid out.
     */
    public static final boolean imeWasAtBottom(MainActivity mainActivity) {
        if (mainActivity.getChatAdapter$app_release().getItemCount() == 0) {
            return true;
        }
        RecyclerView.LayoutManager layoutManager = mainActivity.getChatRec().getLayoutManager();
        LinearLayoutManager lm = layoutManager instanceof LinearLayoutManager ? (LinearLayoutManager) layoutManager : null;
        if (lm == null) {
            return true;
        }
        View last = lm.findViewByPosition(mainActivity.getChatAdapter$app_release().getItemCount() - 1);
        if (last == null) {
            return true;
        }
        int overflow = last.getBottom() - (mainActivity.getChatRec().getHeight() - mainActivity.getChatRec().getPaddingBottom());
        return overflow <= mainActivity.dp$app_release(16);
    }

    /**
     * Clears the manual-scroll flag and stops any fling before jumping. scrollToPosition only
     * makes the last item visible, possibly cut off. The one-shot pre-draw listener then lines its
     * bottom up exactly once the new layout is measured.
     */
    public static final void jumpToBottom(final MainActivity mainActivity) {
        mainActivity.setScrollUserScrolled$app_release(false);
        if (mainActivity.getChatAdapter$app_release().getItemCount() == 0) {
            return;
        }
        mainActivity.getChatRec().stopScroll();
        mainActivity.getChatRec().scrollToPosition(mainActivity.getChatAdapter$app_release().getItemCount() - 1);
        mainActivity.getChatRec().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself at once so it runs for only one frame. It always
                // returns true, so that frame is still drawn.
                mainActivity.getChatRec().getViewTreeObserver().removeOnPreDrawListener(this);
                // If the user scrolled again between the jump and this frame, their position is
                // kept.
                if (mainActivity.getScrollUserScrolled$app_release()) {
                    return true;
                }
                RecyclerView.LayoutManager layoutManager = mainActivity.getChatRec().getLayoutManager();
                LinearLayoutManager lm = layoutManager instanceof LinearLayoutManager ? (LinearLayoutManager) layoutManager : null;
                if (lm == null) {
                    return true;
                }
                View last = lm.findViewByPosition(mainActivity.getChatAdapter$app_release().getItemCount() - 1);
                if (last == null) {
                    return true;
                }
                int overflow = last.getBottom() - (mainActivity.getChatRec().getHeight() - mainActivity.getChatRec().getPaddingBottom());
                if (overflow != 0) {
                    mainActivity.getChatRec().scrollBy(0, overflow);
                    return true;
                }
                return true;
            }
        });
    }

    /**
     * Posted, so the measurements below see the layout that follows the current change.
     */
    public static final void revealClippedShortReply(final MainActivity mainActivity) {
        mainActivity.getChatRec().post(new Runnable() {
            @Override
            public final void run() {
                MainActivityScrollKt.runRevealClippedShortReply(mainActivity);
            }
        });
    }

    /**
     * Scrolls the last item fully into view only when it is clipped at the bottom, it belongs to a
     * short exchange, and its top edge is already inside the visible area. For example, with a
     * height of 2000, 100px of padding on each side, and a last item at 1700–2050, the overflow is
     * 150 and the top is on screen, so the list scrolls by 150.
     */
    public static final void runRevealClippedShortReply(MainActivity mainActivity) {
        if (mainActivity.getScrollUserScrolled$app_release()) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = mainActivity.getChatRec().getLayoutManager();
        LinearLayoutManager lm = layoutManager instanceof LinearLayoutManager ? (LinearLayoutManager) layoutManager : null;
        if (lm == null || mainActivity.getChatAdapter$app_release().getItemCount() == 0) {
            return;
        }
        int last = mainActivity.getChatAdapter$app_release().getItemCount() - 1;
        View lastView = lm.findViewByPosition(last);
        if (lastView == null) {
            return;
        }
        int viewportBottom = mainActivity.getChatRec().getHeight() - mainActivity.getChatRec().getPaddingBottom();
        int overflow = lastView.getBottom() - viewportBottom;
        if (overflow <= 0) {
            return;
        }
        int viewportH = mainActivity.getChatRec().getHeight() - mainActivity.getChatRec().getPaddingTop() - mainActivity.getChatRec().getPaddingBottom();
        List<ChatRow> rows = mainActivity.getChatRows$app_release();
        ListIterator<ChatRow> iterator = rows.listIterator(rows.size());
        int uIdx = -1;
        while (iterator.hasPrevious()) {
            if (iterator.previous() instanceof ChatRow.User) {
                uIdx = iterator.nextIndex();
                break;
            }
        }
        // Leave long turns alone; only nudge short replies that are clipped at the bottom
        if (uIdx >= 0) {
            View userView = lm.findViewByPosition(uIdx);
            if (userView != null && (lastView.getBottom() - userView.getTop()) > viewportH) {
                return;
            }
        }
        boolean onScreen = lastView.getTop() >= mainActivity.getChatRec().getPaddingTop() && lastView.getTop() <= viewportBottom;
        if (onScreen) {
            mainActivity.getChatRec().scrollBy(0, overflow);
        }
    }

    /**
     * True only while an active AI bubble holder exists and its content reports a running
     * typewriter effect.
     */
    public static final boolean aiTypewriting(MainActivity mainActivity) {
        AiBubbleHolder h = mainActivity.getActiveAiHolder$app_release();
        return h != null && AiBubbleContentViewKt.hasActiveTypewriter(h);
    }
}
