/*
 * Debug helpers that expose MainActivity's UI state as data. uiLayoutSnapshot collects the
 * activity's views and flags into one JSONObject, using snap to describe each view. uiTraceSet and
 * uiTraceDump share the activity's frame list, start time, on flag and posted flag. uiTraceSet
 * must be called with true to clear the list and queue the per-frame callback. uiTraceDump copies
 * whatever frames exist, whether tracing is still on or not.
 */
package io.github.dalvatro.nyral;

import android.os.SystemClock;
import android.view.Choreographer;
import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivityUiTraceKt {

    /**
     * 当前布局各关键视图的位置/尺寸/padding 快照，另附附件数、弹窗、键盘、输入长度与屏幕密度等状态。
     */
    public static final JSONObject uiLayoutSnapshot(MainActivity mainActivity) throws JSONException {
        // Throws before any view is read if mainActivity is null.
        Intrinsics.checkNotNullParameter(mainActivity, "<this>");
        JSONObject j = new JSONObject();
        j.put("root", snap(mainActivity.getRoot$app_release()));
        j.put("chatArea", snap(mainActivity.getChatArea$app_release()));
        j.put("chatRec", snap(mainActivity.getChatRec()));
        j.put("dockContent", snap(mainActivity.getDockContent$app_release()));
        j.put("inputBar", snap(mainActivity.getInputBar()));
        j.put("input", snap(mainActivity.getInput()));
        j.put("sendBtn", snap(mainActivity.getSendBtn$app_release()));
        j.put("stopBtn", snap(mainActivity.getStopBtn$app_release()));
        j.put("micBtn", snap(mainActivity.getMicBtn$app_release()));
        j.put("attachBtn", snap(mainActivity.getAttachBtn$app_release()));
        j.put("attachBtn2", snap(mainActivity.getAttachBtn2$app_release()));
        j.put("attachPreviewWrap", snap(mainActivity.getAttachPreviewWrap$app_release()));
        j.put("drawerPanel", snap(mainActivity.getDrawerPanel()));
        j.put("speakBar", snap(mainActivity.getSpeakBar$app_release()));
        j.put("memDot", snap(mainActivity.getMemDot$app_release()));
        // attachCount is the preview row's child count, a plain int rather than a view snapshot.
        j.put("attachCount", mainActivity.getAttachPreviewRow$app_release().getChildCount());
        j.put("attachRow", snap(mainActivity.getAttachRow()));
        j.put("gateMode", SecurityConfig.INSTANCE.dangerMode(mainActivity));
        PopupWindow gatePopup = mainActivity.getGatePopup$app_release();
        // A popup that was never created is reported as not showing rather than left out.
        boolean gpOpen = gatePopup != null && gatePopup.isShowing();
        j.put("gatePopupShowing", gpOpen);
        j.put("bodyWrapFullClean", mainActivity.getBodyWrapFullClean$app_release());
        j.put("bodyWrapFullH", mainActivity.getBodyWrapFullH$app_release());
        j.put("bodyWrapH", mainActivity.getBodyWrap$app_release().getHeight());
        j.put("imeShown", mainActivity.getImeShown$app_release());
        CharSequence inputText = mainActivity.getInput().getText();
        // A null text counts as length 0, so this key is always present.
        j.put("inputTextLen", inputText != null ? inputText.length() : 0);
        j.put("minInputBarH", mainActivity.dp$app_release(52));
        // The density is boxed, so it is stored through put(String, Object).
        j.put("density", Float.valueOf(mainActivity.getResources().getDisplayMetrics().density));
        return j;
    }

    /** 单个视图的可见性、尺寸、窗口内坐标与上下 padding；视图为 null 时只记 "null": true。 */
    private static JSONObject snap(View v) throws JSONException {
        JSONObject o = new JSONObject();
        // Readers must check the "null" key first, because a missing view has none of the other
        // fields.
        if (v == null) { o.put("null", true); return o; }
        o.put("vis", v.getVisibility());
        o.put("w", v.getWidth());
        o.put("h", v.getHeight());
        int[] ll = new int[2];
        // ll receives window-relative coordinates, x first and then y, not screen coordinates.
        v.getLocationInWindow(ll);
        o.put("x", ll[0]);
        o.put("y", ll[1]);
        o.put("padT", v.getPaddingTop());
        o.put("padB", v.getPaddingBottom());
        return o;
    }

    /**
     * 返回已记录 UI 帧的副本。
     */
    public static final List<String> uiTraceDump(MainActivity mainActivity) {
        Intrinsics.checkNotNullParameter(mainActivity, "<this>");
        // A fresh list is returned, so a later clear() in uiTraceSet does not empty what the
        // caller holds.
        return new ArrayList<>(mainActivity.getUiTraceFrames$app_release());
    }

    /**
     * 开/关 UI 追踪。
     * 开启：清空旧帧、记录起始时间，尚未投递时向 Choreographer 投递逐帧回调；
     * 关闭时已采集的帧保留，可由 uiTraceDump() 导出。
     */
    public static final void uiTraceSet(MainActivity mainActivity, boolean enable) {
        Intrinsics.checkNotNullParameter(mainActivity, "<this>");
        // Disabling only flips this flag: the frames stay and no callback is removed here.
        mainActivity.setUiTraceOn$app_release(enable);
        if (enable) {
            mainActivity.getUiTraceFrames$app_release().clear();
            mainActivity.setUiTraceStartAt$app_release(SystemClock.uptimeMillis());
            // The posted flag stops a second frame callback from being queued while it is still
            // true.
            if (!mainActivity.getUiTracePosted$app_release()) {
                mainActivity.setUiTracePosted$app_release(true);
                Choreographer.getInstance().postFrameCallback(mainActivity.getUiTraceTick$app_release());
            }
        }
    }
}
