/*
 * A ScrollView whose height is capped at 200 dp unless its parent fixes the height exactly. It
 * keeps touch gestures from its parent only while it has content to scroll.
 */
package io.github.dalvatro.nyral;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

public final class MaxHeightScrollView extends ScrollView {
    private final int maxHeightPx;

    public MaxHeightScrollView(Context context) {
        super(context);
        // Example: density 2.5 gives 500 px; the int cast drops any fraction.
        this.maxHeightPx = (int) (200 * getResources().getDisplayMetrics().density);
    }

    @Override // android.view.View
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An exact height is kept; otherwise the height is capped at maxHeightPx
        if (View.MeasureSpec.getMode(heightMeasureSpec) == 1073741824) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // The parent's AT_MOST or UNSPECIFIED limit is replaced rather than combined with the
            // cap.
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(this.maxHeightPx, Integer.MIN_VALUE));
        }
    }

    @Override // android.view.View
    public boolean onTouchEvent(MotionEvent ev) {
        // On ACTION_DOWN (0), the parent is told not to intercept when scrolling is possible in
        // either direction, and is allowed to intercept otherwise.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            boolean z = true;
            if (!canScrollVertically(1) && !canScrollVertically(-1)) {
                z = false;
            }
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(z);
            }
        }
        return super.onTouchEvent(ev);
    }
}
