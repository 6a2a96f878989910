/*
 * Scroll listener for the chat list that keeps the jump button, the status drop panel, inline
 * video players and the keyboard in step with scrolling. onScrolled reacts to each scroll step: it
 * clears the jump button's auto-hide, dismisses the drop panel and resumes the typewriter on
 * reaching the bottom. onScrollStateChanged reacts to drag start and to idle. Several steps are
 * posted so they run after the current layout or animation frame.
 */
package io.github.dalvatro.nyral;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.collections.CollectionsKt;

public final class ChatListScrollListener extends RecyclerView.OnScrollListener {
    final MainActivity activity;
    final NyralRecyclerView recycler;

    public ChatListScrollListener(MainActivity mainActivity, NyralRecyclerView nyralRecyclerView) {
        this.activity = mainActivity;
        this.recycler = nyralRecyclerView;
    }

    public void onScrolled(RecyclerView rv, int dx, int dy) {
        // Any vertical scroll step clears an earlier auto-hide of the jump button and re-evaluates
        // it; horizontal-only steps leave the auto-hide in place.
        if (!(dy == 0 || !this.activity.getJumpFabAutoHidden$app_release())) {
            this.activity.setJumpFabAutoHidden$app_release(false);
            MainActivityChatAppendKt.updateJumpFab(this.activity);
        }
        if (this.activity.getStatusDropPanel$app_release() != null) {
            // The dismissal is posted and checks the panel again when it runs, because the panel
            // may already have been closed by then.
            this.activity.getChatArea$app_release().post(() -> dismissStatusDropIfShown(this.activity));
        }
        View jf = this.activity.getJumpFab$app_release();
        // The button should be visible when no AI reply is running, the list can still scroll
        // down, and it is not auto-hidden. It is updated only when its actual visibility differs
        // from that.
        if (jf != null && (jf.getVisibility() == View.VISIBLE) != (!this.activity.getSession$app_release().getAiBusy() && rv.canScrollVertically(1) && !this.activity.getJumpFabAutoHidden$app_release())) {
            MainActivityChatAppendKt.updateJumpFab(this.activity);
        }
        if (this.activity.getScrollUserScrolled$app_release() && !rv.canScrollVertically(1)) {
            // The bottom check runs again on the next animation frame, so a scroll that lands at
            // the bottom mid-fling is confirmed before the flag is cleared.
            rv.postOnAnimation(() -> updateJumpFabIfBottom(rv, this.activity));
        }
    }

    public static final void dismissStatusDropIfShown(MainActivity activity) {
        if (activity.getStatusDropPanel$app_release() != null) {
            MainActivityStatusDropKt.dismissStatusDrop(activity, false);
        }
    }

    private static final void reconcileVideos(MainActivity activity, RecyclerView rv) {
        MainActivityVideoBubblesKt.reconcileVideoBubbles(activity, rv);
    }

    /**
     * Hides the keyboard only when the recycler's context is an Activity with a focused view.
     * Focus is cleared even if no InputMethodManager is available.
     */
    public static final void hideKeyboard(NyralRecyclerView recycler) {
        Activity host;
        Context ctx = recycler.getContext();
        if (ctx instanceof Activity) {
            host = (Activity) ctx;
        } else {
            host = null;
        }
        InputMethodManager imm = recycler.getContext().getSystemService(InputMethodManager.class);
        View focused = host == null ? null : host.getCurrentFocus();
        if (focused != null) {
            if (imm != null) {
                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
            focused.clearFocus();
        }
    }

    private static final void updateJumpFabIfBottom(RecyclerView rv, MainActivity activity) {
        if (!rv.canScrollVertically(1)) {
            activity.setScrollUserScrolled$app_release(false);
            AiBubbleHolder holder = activity.getActiveAiHolder$app_release();
            if (holder != null) {
                AiBubbleTypewriterKt.resumeTypewriter(holder);
            }
            MainActivityChatAppendKt.updateJumpFab(activity);
        }
    }

    public void onScrollStateChanged(RecyclerView rv, int newState) {
        boolean prev = UiThumbKt.getSScrolling();
        // States are 0 idle, 1 dragging and 2 settling; the shared scrolling flag is true in both
        // dragging and settling.
        UiThumbKt.setSScrolling(newState != 0);
        // Pause inline video players as soon as scrolling starts.
        if (UiThumbKt.getSScrolling() && !prev) {
            // Players are paused only on the change from idle to scrolling. Iterating over a copy
            // of the list, with each pause failure caught, means one player cannot stop the others
            // from pausing.
            for (ExoPlayer p : CollectionsKt.toList(UiExoKt.getSBubblePlayers())) {
                try {
                    p.pause();
                } catch (Exception e) {
                }
            }
        }
        if (newState == 0 && prev) {
            // When scrolling settles back to idle, video bubbles are reconciled after the pending
            // layout pass.
            rv.post(() -> reconcileVideos(this.activity, rv));
        }
        // Only a finger drag, not a programmatic scroll or settle, dismisses the keyboard.
        if (newState == 1) {
            MainActivityChatAppendKt.updateJumpFab(this.activity);
            NyralRecyclerView target = this.recycler;
            rv.post(() -> hideKeyboard(target));
        }
        if (newState == 0) {
            MainActivityChatAppendKt.updateJumpFab(this.activity);
        }
    }
}
