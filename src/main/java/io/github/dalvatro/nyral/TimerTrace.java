/*
 * Appends timestamped diagnostic lines to timer_trace.log in the app's files directory, and
 * deletes the file first once it grows past 131072 bytes.
 */
package io.github.dalvatro.nyral;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

/**
 * 定时诊断轨迹：每条消息带时间戳追加一行到 filesDir/timer_trace.log。超过 128KB 先清空再写。
 */
public final class TimerTrace {
    public static final TimerTrace INSTANCE = new TimerTrace();

    private TimerTrace() {
    }

    public final void write(Context ctx, String msg) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(msg, "msg");

        // Every exception is swallowed, so a tracing failure never reaches the caller.
        try {
            File f = new File(ctx.getFilesDir(), "timer_trace.log");
            // Deleting the whole file drops all earlier lines at once instead of trimming the
            // oldest ones.
            if (f.exists() && f.length() > 131072L) {
                f.delete();
            }
            // The stamp has no year, and Locale.US keeps its digits unlocalized.
            String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
                    .format(new Date()) + " " + msg + "\n";
            FilesKt.appendText(f, line, Charsets.UTF_8);
        } catch (Exception ignored) {
        }
    }
}
