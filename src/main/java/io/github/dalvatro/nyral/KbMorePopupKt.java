/*
 * Builds and controls the "more" dropdown on KnowledgeBaseActivity. The popup is stored in the
 * activity's popup field, which is the only record that a popup exists. toggleMorePopup either
 * closes a showing popup or builds a vertical list of two items, each starting another activity,
 * and shows it below the more button. A tapped item closes the popup before its action runs.
 * Touches outside the popup go through onMoreButtonTouch, which closes it unless the touch is on
 * the more button, whose own click then closes it.
 */
package io.github.dalvatro.nyral;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** 右上「更多 ⋯」菜单（回收站 / 修改记录）。 */
public final class KbMorePopupKt {

    /**
     * Public entry that forwards to dismissAndInvokeImpl.
     */
    public static void dismissAndInvoke(KnowledgeBaseActivity act, Function0 onClick, View view) {
        dismissAndInvokeImpl(act, onClick, view);
    }

    /**
     * Public entry that forwards to onMoreButtonTouchImpl. It is installed as the popup's touch
     * interceptor.
     */
    public static boolean onMoreButtonTouch(TextView btn, KnowledgeBaseActivity act, View view, MotionEvent ev) {
        return onMoreButtonTouchImpl(btn, act, view, ev);
    }

    public static final void dismissMorePopup(KnowledgeBaseActivity knowledgeBaseActivity) {
        PopupWindow popup = knowledgeBaseActivity.getPopup$app_release();
        if (popup == null) {
            return;
        }
        // The field is cleared before dismiss, so any call made during dismissal sees no popup and
        // returns early.
        knowledgeBaseActivity.setPopup$app_release(null);
        popup.dismiss();
    }

    public static final void toggleMorePopup(KnowledgeBaseActivity knowledgeBaseActivity) {
        PopupWindow popup = knowledgeBaseActivity.getPopup$app_release();
        if (popup != null && popup.isShowing()) {
            dismissMorePopup(knowledgeBaseActivity);
            return;
        }
        TextView moreBtn = knowledgeBaseActivity.getMoreBtn$app_release();
        if (moreBtn == null) {
            return;
        }
        LinearLayout linearLayout = new LinearLayout(knowledgeBaseActivity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(knowledgeBaseActivity.dp$app_release(6), knowledgeBaseActivity.dp$app_release(4),
                knowledgeBaseActivity.dp$app_release(6), knowledgeBaseActivity.dp$app_release(4));
        Ui ui = Ui.INSTANCE;
        linearLayout.setBackground(UiWidgetsKt.rounded(ui, ui.getSURFACE(), 14, knowledgeBaseActivity));
        linearLayout.setElevation((float) knowledgeBaseActivity.dp$app_release(10));
        String string = knowledgeBaseActivity.getString(R.string.kb_trash);
        addItem(linearLayout, knowledgeBaseActivity, string, () -> {
            knowledgeBaseActivity.startActivity(new Intent(knowledgeBaseActivity, KnowledgeTrashActivity.class));
            return Unit.INSTANCE;
        });
        String string2 = knowledgeBaseActivity.getString(R.string.kb_audit);
        addItem(linearLayout, knowledgeBaseActivity, string2, () -> {
            knowledgeBaseActivity.startActivity(new Intent(knowledgeBaseActivity, KnowledgeAuditActivity.class));
            return Unit.INSTANCE;
        });
        linearLayout.measure(-2, -2);
        // -2 is WRAP_CONTENT, so the window sizes to the list. The final false makes it
        // non-focusable.
        PopupWindow popupWindow = new PopupWindow(linearLayout, -2, -2, false);
        popupWindow.setElevation((float) knowledgeBaseActivity.dp$app_release(10));
        popupWindow.setTouchable(true);
        // Outside touches are delivered, and the interceptor below receives them as
        // ACTION_OUTSIDE.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new GradientDrawable());
        popupWindow.setTouchInterceptor((v, ev) -> onMoreButtonTouch(moreBtn, knowledgeBaseActivity, v, ev));
        knowledgeBaseActivity.setPopup$app_release(popupWindow);
        // Reads the window back from the activity field it was just stored in.
        PopupWindow popup2 = knowledgeBaseActivity.getPopup$app_release();
        popup2.showAsDropDown(moreBtn, 0, knowledgeBaseActivity.dp$app_release(6));
        // Leaves the list fully visible at full scale and alpha.
        linearLayout.setScaleX(1.0f);
        linearLayout.setScaleY(1.0f);
        linearLayout.setAlpha(1.0f);
    }

    private static final void addItem(LinearLayout linearLayout, KnowledgeBaseActivity knowledgeBaseActivity, String str, Function0 onClick) {
        TextView textView = new TextView(knowledgeBaseActivity);
        textView.setText(str);
        textView.setTextSize(14.0f);
        textView.setPadding(knowledgeBaseActivity.dp$app_release(18), knowledgeBaseActivity.dp$app_release(12),
                knowledgeBaseActivity.dp$app_release(18), knowledgeBaseActivity.dp$app_release(12));
        textView.setTextColor(Ui.INSTANCE.getTEXT());
        // Clicks go through dismissAndInvoke, so the popup closes before the item's action starts
        // another activity.
        textView.setOnClickListener(v -> dismissAndInvoke(knowledgeBaseActivity, onClick, v));
        linearLayout.addView(textView);
    }

    private static final void dismissAndInvokeImpl(KnowledgeBaseActivity activity, Function0 onClick, View view) {
        dismissMorePopup(activity);
        onClick.invoke();
    }

    // 外部触摸关菜单;落在「⋯」按钮上时消费该事件,由按钮的点击来关
    private static final boolean onMoreButtonTouchImpl(TextView btn, KnowledgeBaseActivity activity, View view, MotionEvent ev) {
        // Actions other than ACTION_OUTSIDE fall through and return false.
        if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
            int[] loc = new int[2];
            btn.getLocationOnScreen(loc);
            // Inclusive hit test in screen coordinates. A button at (900,100) sized 120x80 matches
            // raw x from 900 to 1020 and raw y from 100 to 180.
            if (ev.getRawX() >= loc[0]) {
                float rawX = ev.getRawX();
                int left = loc[0];
                if (rawX <= btn.getWidth() + left && ev.getRawY() >= loc[1]) {
                    float rawY = ev.getRawY();
                    int top = loc[1];
                    if (rawY <= btn.getHeight() + top) {
                        // The button's own click closes the popup, so it is left open here and
                        // the touch is reported as handled.
                        return true;
                    }
                }
            }
            // Outside touches that miss the button also close the popup but return false.
            dismissMorePopup(activity);
        }
        return false;
    }
}
