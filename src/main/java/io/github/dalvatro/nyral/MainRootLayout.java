/*
 * Root frame of the main screen, which routes every touch before its children see it. On touch
 * down it closes the gate popup when the touch falls outside it. Every event that gets past that
 * check is fed to the swipe detector. On release it hides the keyboard when the touch is away from
 * the input area. The browser slide and drawer drag handlers get the first chance to intercept and
 * consume gestures, with the browser slide checked before the drawer.
 */
package io.github.dalvatro.nyral;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public final class MainRootLayout extends FrameLayout {
    final MainActivity activity;

    public MainRootLayout(MainActivity activity) {
        super(activity);
        this.activity = activity;
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            PopupWindow pw = this.activity.getGatePopup$app_release();
            // If the popup has no content view, popupRect stays empty, so any touch counts as
            // outside and closes it.
            if (pw != null && pw.isShowing()) {
                Rect popupRect = new Rect();
                View contentView = pw.getContentView();
                if (contentView != null) {
                    contentView.getGlobalVisibleRect(popupRect);
                }
                int x = (int) ev.getRawX();
                int y = (int) ev.getRawY();
                // A touch outside the popup closes it; a touch on the attach button is consumed.
                if (!popupRect.contains(x, y)) {
                    Rect attachRect = new Rect();
                    // Whichever attach button is visible is measured before the popup is
                    // dismissed, so the touch can be tested against it.
                    View btn = this.activity.getAttachBtn2$app_release().getVisibility() == View.VISIBLE ? this.activity.getAttachBtn2$app_release() : this.activity.getAttachBtn$app_release();
                    btn.getGlobalVisibleRect(attachRect);
                    MainUiGateKt.dismissGatePopup(this.activity);
                    // Consuming this touch keeps the attach button from also acting on the same
                    // tap that just closed the popup.
                    if (attachRect.contains(x, y)) {
                        return true;
                    }
                }
            }
        }
        this.activity.getSwipeDetector$app_release().onTouchEvent(ev);
        // On touch up (action 1), the keyboard may be dismissed only when the input bar exists and
        // the touch is outside the attach preview.
        if (ev.getAction() == MotionEvent.ACTION_UP && this.activity.inputBarOrNull$app_release() != null && !AttachPanelKt.isTouchInsideAttachPreview(this.activity, ev.getRawX(), ev.getRawY())) {
            Object systemService = this.activity.getSystemService("input_method");
            InputMethodManager imm;
            if (systemService instanceof InputMethodManager) {
                imm = (InputMethodManager) systemService;
            } else {
                imm = null;
            }
            if (imm != null && imm.isActive()) {
                int[] barLoc = new int[2];
                this.activity.getInputBar().getLocationInWindow(barLoc);
                // Touches at or below 8dp above the top of the input bar count as being on the
                // input bar.
                boolean tc = ((int) ev.getRawY()) >= barLoc[1] - this.activity.dp$app_release(8);
                Rect sv = new Rect();
                boolean safe = this.activity.getSearchWrap$app_release().getGlobalVisibleRect(sv) && sv.contains((int) ev.getRawX(), (int) ev.getRawY());
                int rx = (int) ev.getRawX();
                int ry = (int) ev.getRawY();
                // The keyboard stays open for touches on the input bar, on the visible search
                // area, or inside the floating IME's visible content.
                if (!(tc || safe || FloatingIme.isInsideVisibleContent(rx, ry))) {
                    // The hide is posted, so the child views still receive this event before focus
                    // is cleared.
                    post(() -> dismissInputOnTouch(imm, this.activity));
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public static final void dismissInputOnTouch(InputMethodManager imm, MainActivity activity) {
        imm.hideSoftInputFromWindow(activity.getInput().getWindowToken(), 0);
        if (activity.getInput().isFocused()) {
            activity.getInput().clearFocus();
        }
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Checks the browser slide first; the drawer drag is consulted only if the browser slide
        // does not claim the gesture.
        if (this.activity.getBrowserSlide$app_release().onIntercept(ev) || this.activity.getDrawerDrag$app_release().onIntercept(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (this.activity.getBrowserSlide$app_release().onTouch(ev) || this.activity.getDrawerDrag$app_release().onTouch(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
