/*
 * Runnable that carries a single untyped target and a kind; run casts target to the type the
 * chosen handler needs and calls it. The handlers cover process records, views, the chat flow
 * controller, log entries and thumbnail jobs, so one class serves any one-argument task. The
 * target's type must match the kind chosen at construction, because nothing checks it before the
 * cast in run.
 */
package io.github.dalvatro.nyral;

import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import kotlin.jvm.internal.Ref;

/**
 * 带一个目标对象的 Runnable，按 kind 把 target 转给对应的处理函数。
 */
public final class TargetRunnable implements Runnable {
    public final int kind;
    /**
     * Depending on kind, this may be a record, a view, an activity, a controller, a String, a
     * LogStore entry or a ThumbJob.
     */
    public final Object target;

    public TargetRunnable(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ProcGuard.INSTANCE.killGroup(((ProcGuard.Rec) this.target).getPid(), ((ProcGuard.Rec) this.target).getRoot());
                return;
            case 1:
                AiBubbleInlineKt.hideView((TextView) this.target);
                return;
            case 2:
                BrowserPageInitWebKt.refreshWebView((WebView) this.target);
                return;
            case 3:
                ChatFlowController.resumeFlow((ChatFlowController) this.target);
                return;
            case 4:
                GuideStep3Kt.runRootCheck((GuideActivity) this.target);
                return;
            case 5:
                LocalEngine.runEngineTask((Ref.ObjectRef) this.target);
                return;
            // Kinds 6 and 7 both go to LogStore, one with a plain String and one with a
            // LogStore.Entry. Choosing the wrong kind of the pair fails at the cast.
            case 6:
                LogStore.appendLine((String) this.target);
                return;
            case 7:
                LogStore.appendEntry((LogStore.Entry) this.target);
                return;
            case 8:
                MainActivitySecuritySheetKt.clearHost((FrameLayout) this.target);
                return;
            case 9:
                ChatListScrollListener.hideKeyboard((NyralRecyclerView) this.target);
                return;
            case 10:
                MainUiModelPopupKt.animateModelListIn((ScrollView) this.target);
                return;
            case 11:
                PermissionsActivity.refreshPermissions((PermissionsActivity) this.target);
                return;
            case 12:
                TimerHealthActivity.runPermSubtitleCheck((TimerHealthActivity) this.target);
                return;
            // Kind 13 and every unassigned value expect a ThumbJob.
            default:
                UiThumbBgKt.runThumbJob((ThumbJob) this.target);
                return;
        }
    }
}
