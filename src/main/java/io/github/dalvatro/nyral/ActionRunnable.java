/*
 * Three-argument Runnable that stores three untyped objects and a kind; run casts them back and
 * calls the handler for that kind. Connection tests, restores, image loads, remote task kills and
 * thumbnail saves can all be posted this way as plain Runnables. The handlers do not all take the
 * fields in the same order, so each branch reads first, second and third in the order its handler
 * wants. The three constructors fill the fields differently, so check how argument positions map
 * to fields when adding a kind.
 */
package io.github.dalvatro.nyral;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * 三个参数的 Runnable，按 kind 转给对应的处理函数。
 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * The middle arguments cross over: obj2 is stored in third and obj3 in second. For example,
     * new ActionRunnable(a, b, c, 0) runs runConnectionTest(a, b, c), because case 0 reads first,
     * third, second.
     */
    public ActionRunnable(Object obj, Object obj2, Object obj3, int i) {
        kind = i;
        first = obj;
        third = obj2;
        second = obj3;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                GenConfigActivity.runConnectionTest((GenConfig.Entry) this.first, (String) this.third, (GenConfigActivity) this.second);
                return;
            case 1:
                McpConfigActivity.runConnectionTest((McpConfigActivity) this.first, (String) this.third, (String) this.second);
                return;
            case 2:
                SettingsBackupKt.restoreBackup((SettingsActivity) this.first, (SettingsActivity) this.second, (String) this.third);
                return;
            // Case 3 casts both first and third to SettingsActivity and second to SwitchView. A
            // caller of the generic constructor therefore passes (activity, activity, switch, 3),
            // which stores the switch in second.
            case 3:
                SettingsRowsKt.invokeSlowBallLambda((SettingsActivity) this.first, (SettingsActivity) this.third, (SwitchView) this.second);
                return;
            case 4:
                AiBubbleTypewriterKt.applyBubbleWidth((View) this.first, (AiBubbleHolder.ContentBlock) this.third, (AiBubbleHolder) this.second);
                return;
            case 5:
                BrowserPageEnginesKt.saveEngine((BrowserPage) this.first, (String) this.third, (String) this.second);
                return;
            case 6:
                ChatFlowController.deliverMessages((List) this.first, (String) this.third, (ChatFlowController) this.second);
                return;
            case 7:
                DebugInputKt.runAndCountDown((Function0) this.first, (AtomicBoolean) this.third, (CountDownLatch) this.second);
                return;
            case 8:
                GenConfigEditActivity.runConnectionTest((GenConfig.Entry) this.first, (String) this.third, (GenConfigEditActivity) this.second);
                return;
            case 9:
                GuideKeysKt.applyKeyCheck((Ref.BooleanRef) this.first, (GuideActivity) this.third, (Ref.ObjectRef) this.second);
                return;
            case 10:
                MainActivityVideoBubblesKt.runDelayedReconcile((MainActivity) this.first, (Integer) this.third, (RecyclerView) this.second);
                return;
            case 11:
                MediaPreviewGalleryKt.loadGalleryImage((Activity) this.first, (File) this.third, (ImageView) this.second);
                return;
            case 12:
                MemModelConfigActivity.runMemModelCheck((MemModelConfigActivity) this.first, (String) this.third, (String) this.second);
                return;
            case 13:
                ModelEditFetchKt.runFetchModels((ModelEditActivity) this.first, (String) this.third, (String) this.second);
                return;
            // Case 14 reads second before third. With the Context constructor, second holds the
            // config object and third the string, so the handler gets them in the order given.
            case 14:
                SshExecKt.killRemoteTask((Context) this.first, (SshConfigStore.SshConfig) this.second, (String) this.third);
                return;
            // Kind 15 and any unlisted kind arrive here, reading third as a String, first as a
            // Context and second as a File.
            default:
                UiThumbBgKt.saveThumb((String) this.third, (Context) this.first, (File) this.second);
                return;
        }
    }

    /**
     * Unlike the generic constructor, this one keeps arguments in field order: obj goes to second
     * and str goes to third.
     */
    public ActionRunnable(Context context, Object obj, String str, int i) {
        this.kind = i;
        this.first = context;
        this.second = obj;
        this.third = str;
    }

    /**
     * This constructor fixes kind 15, so the default branch calls saveThumb(str, context, file)
     * with the arguments in the order given.
     */
    public ActionRunnable(String str, Context context, File file) {
        this.kind = 15;
        this.third = str;
        this.first = context;
        this.second = file;
    }
}
