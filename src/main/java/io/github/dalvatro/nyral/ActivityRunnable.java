/*
 * General two-argument Runnable: it stores two untyped objects plus a kind, and run casts them to
 * the types the chosen handler expects before calling it. The handlers range over activity
 * updates, sockets, feedback, update checks and layout work. Whether run executes on the UI thread
 * or a worker depends only on where the caller posts it. Each kind has fixed types for first and
 * second, and a mismatch shows up only when run throws ClassCastException.
 */
package io.github.dalvatro.nyral;

import android.app.job.JobParameters;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

// 两个参数的 Runnable，按 kind 转给对应的处理函数
public final class ActivityRunnable implements Runnable {
    /**
     * Kinds 0 to 21 map to distinct handlers. Kind 22 and any other value fall to the
     * update-callback branch.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * In this generic constructor, obj becomes first and obj2 second, matching the argument order
     * in run for every kind except 9.
     */
    public ActivityRunnable(Object obj, Object obj2, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                GenConfigActivity.showTestResult((GenConfigActivity) this.first, (String) this.second);
                return;
            case 1:
                MainActivitySecurityRowsKt.syncSecurityRows((MainActivity) this.first, (List) this.second);
                return;
            case 2:
                AttachmentSender.sendUri((AttachmentSender) this.first, (Uri) this.second);
                return;
            case 3:
                AvatarCropActivity.onCropSaved((AvatarCropActivity) this.first, (File) this.second);
                return;
            case 4:
                AvatarCropActivity.onCropFailed((AvatarCropActivity) this.first, (Exception) this.second);
                return;
            case 5:
                AvatarCropActivity.onBitmapLoaded((AvatarCropActivity) this.first, (Bitmap) this.second);
                return;
            case 6:
                BrowserPageWindowKt.runOnPage((BrowserPage) this.first, (Function0) this.second);
                return;
            case 7:
                DebugServer.acceptLoop((ServerSocket) this.first, (Context) this.second);
                return;
            case 8:
                DebugServer.handleClient((Socket) this.first, (Context) this.second);
                return;
            case 9:
                // Kind 9 is the one branch that passes second before first to its handler.
                Feedback.sendReport((String) this.second, (String) this.first);
                return;
            case 10:
                GenConfigEditActivity.showTestResult((GenConfigEditActivity) this.first, (String) this.second);
                return;
            case 11:
                GuideKeysKt.applyProvider((GuideActivity) this.first, (ApiConfig.Provider) this.second);
                return;
            case 12:
                KnowledgeEntryActivity.refreshMdWidths((TextView) this.first, (KnowledgeEntryActivity) this.second);
                return;
            case 13:
                MainActivity.deleteContentUri((MainActivity) this.first, (Uri) this.second);
                return;
            case 14:
                MainActivityChatAppendKt.autoHideJumpFab((MainActivity) this.first, (TextView) this.second);
                return;
            case 15:
                MainActivitySetupChatKt.syncVoiceIcon((ImageView) this.first, (MainActivity) this.second);
                return;
            case 16:
                MainRootLayout.dismissInputOnTouch((InputMethodManager) this.first, (MainActivity) this.second);
                return;
            case 17:
                NyralApp.stampTickAndMarkProbe((AtomicLong) this.first, (AtomicBoolean) this.second);
                return;
            case 18:
                TimerBootJobService.runStartJob((TimerBootJobService) this.first, (JobParameters) this.second);
                return;
            case 19:
                TimerHealthActivity.setPermSubtitle((TimerHealthActivity) this.first, (String) this.second);
                return;
            case 20:
                UiDialogKt.registerFocusScroll((LinearLayout) this.first, (ScrollView) this.second);
                return;
            case 21:
                UpdateChecker.raceAndDeliver((Context) this.first, (Function1) this.second);
                return;
            // This default branch catches kind 22 and every unassigned value, casting first to
            // Function1 and second to UpdateChecker.Snapshot.
            default:
                UpdateChecker.invokeCallback((Function1) this.first, (UpdateChecker.Snapshot) this.second);
                return;
        }
    }

    /**
     * Builds kind 9 with parameters named after the fields. A call with (a, b) stores a in second
     * and b in first, so run calls Feedback.sendReport(a, b) in the order the caller gave.
     */
    public ActivityRunnable(String second, String first) {
        this.kind = 9;
        this.second = second;
        this.first = first;
    }
}
