/*
 * Checks, after the fact, whether each enabled timer task actually ran its most recent cron slot.
 * sweep reads tasks from TimerTaskDb and asks TimerScheduler for the latest due slot. It filters
 * that slot by a per-task first-seen baseline kept in SharedPreferences and by the grace period,
 * then hands it to judge. judge compares the slot with the task's lastRunTs, its lastSlotTs and
 * its ledger row, and reports each anomaly through ObsEvent with a ref tied to task, slot and
 * kind. U scrubs task names and results before they go into event fields.
 */
package io.github.dalvatro.nyral;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Locale;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * 定时任务对账器。
 * <p>
 * 为每条启用的定时任务按 cron 反推最近一个应触发的槽位，过了宽限期后对照台账判定该槽位是
 * 漏跑、已认领却无台账、卡在非终态、失败、还是结果异常，并通过 {@link ObsEvent} 产出对应事件。
 *
 * 阈值：
 * - GRACE_MS = 15min（宽限期，避免在正常延迟中误判）
 * - ZOMBIE_MS = 30min（非终态超过此时长视为卡住）
 */
public final class TimerReconciler {

    private static final String TAG = "TimerReconciler";
    /** 宽限期（15min） */
    public static final long GRACE_MS = 900_000L;
    /** 非终态判为卡住的时长（30min） */
    private static final long ZOMBIE_MS = 1_800_000L;
    /**
     * SharedPreferences file that, in this class, holds only the per-task first-seen baselines.
     */
    private static final String PREFS = "obs_recon";

    public static final TimerReconciler INSTANCE = new TimerReconciler();

    private TimerReconciler() {}
    /** 每条任务首次纳入对账时间的落盘键前缀。 */
    private static final String KEY_SEEN_PREFIX = "seen:";
    /** 槽位时刻的人类可读格式，用于日志与事件字段。 */
    private static final java.text.SimpleDateFormat slotFmt =
        new java.text.SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

    /**
     * 后台入口：在新线程中执行 {@link #sweep}，异常只记日志。
     */
    public void sweepAsync(@NonNull Context ctx, @NonNull String reason) {
        final Context app = ctx.getApplicationContext();
        // Each call starts its own thread, so overlapping calls can sweep at the same time.
        new Thread(() -> {
            try { INSTANCE.sweep(app, reason); }
            catch (Exception e) { Log.w(TAG, "对账异常(" + reason + "): " + e.getMessage()); }
        }, "obs-recon").start();
    }
    /**
     * 同步对账：逐条启用的任务找最近一个应触发的槽位，过了宽限期的进入判定。
     */
    public void sweep(@NonNull Context ctx, @NonNull String reason) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        io.github.dalvatro.nyral.TimerTaskDb db;
        // If the task database cannot be opened, the sweep ends with only a log line and emits or
        // flushes nothing.
        try { db = new io.github.dalvatro.nyral.TimerTaskDb(ctx); }
        catch (Exception e) { Log.w(TAG, "对账读不到任务库: " + e.getMessage()); return; }

        final java.util.List<io.github.dalvatro.nyral.TimerTaskDb.Task> tasks;
        try {
            tasks = db.all();
        } catch (Exception e) {
            Log.w(TAG, "对账读任务列表失败: " + e.getMessage()); return;
        }

        // One timestamp is used for every task in the sweep, so all grace, lag and baseline values
        // compare against the same instant.
        long now = System.currentTimeMillis();
        int judged = 0;
        for (io.github.dalvatro.nyral.TimerTaskDb.Task t : tasks) {
            // The per-task try means a task that throws is logged and skipped while the rest are
            // still judged.
            try {
                if (!t.getEnabled()) continue;
                String key = KEY_SEEN_PREFIX + t.getId();

                /* 首次见到该任务：回写当前时间作基线，本轮只登记不判。 */
                long seenUpTo = sp.getLong(key, 0L);
                // A stored value of 0 or less means the task has no baseline yet; writing now
                // means slots before this sweep are never judged for it.
                if (seenUpTo <= 0) {
                    sp.edit().putLong(key, now).apply();
                    Log.i(TAG, "任务 " + t.getId() + " 首次纳入对账, 本轮只登记");
                    continue;
                }

                // 找最近一个应触发的槽位。
                long slot = io.github.dalvatro.nyral.TimerScheduler.INSTANCE.latestDueSlot(t.getCronDesc(), now);
                // A non-positive slot is treated as an unparseable cron; the event ref includes
                // the cron text, so each distinct expression gets its own ref.
                if (slot <= 0) {
                    // cron 无法解析：发 timer_cron_invalid
                    ObsEvent.INSTANCE.emit(ctx, "timer_cron_invalid", "unknown",
                        MapsKt.mapOf(new Pair[] {
                            new Pair("task", String.valueOf(t.getId())),
                            new Pair("task_name", StringsKt.take(U.INSTANCE.redact(t.getName()), 32)),
                            new Pair("cron", t.getCronDesc()),
                            new Pair("reason", reason)}),
                        "timer:"+t.getId()+":cron:"+t.getCronDesc());
                    continue;
                }

                // 槽位早于纳入对账的基线：不判。
                if (slot < seenUpTo) continue;

                // 未过宽限期：不判。
                if (now - slot < GRACE_MS) continue;

                // Example: with slot 10:00 and now 10:10 the lag is 600000 ms, below GRACE_MS, so
                // the task waits; from 10:15 on it reaches here.
                judged++;
                judge(ctx, db, t, slot, now, reason);
            } catch (Exception e) {
                Log.w(TAG, "任务 " + t.getId() + " 判定失败: " + e.getMessage());
            }
        }
        Log.i(TAG, "对账完成 reason=" + reason + " 任务=" + tasks.size() + " 判定=" + judged);
        // Events are flushed once per sweep, after every task, even when nothing was judged.
        ObsEvent.INSTANCE.flushAsync(ctx);
    }
    /** 单任务单槽位判定。 */
    private synchronized void judge(@NonNull Context ctx, @NonNull io.github.dalvatro.nyral.TimerTaskDb db,
        @NonNull io.github.dalvatro.nyral.TimerTaskDb.Task t, long slot, long now, @NonNull String reason) {
        // lagMs feeds lag_s and is the fallback stuck time when the run has no start time.
        long lagMs = now - slot;
        java.util.Map<String,String> base = new java.util.HashMap<>();
        base.put("task", String.valueOf(t.getId()));
        base.put("task_name", StringsKt.take(U.INSTANCE.redact(t.getName()), 32));
        base.put("cron", t.getCronDesc());
        base.put("slot", slotFmt.format(new java.util.Date(slot)));
        base.put("lag_s", String.valueOf(lagMs/1000));
        base.put("last_slot", t.getLastSlotTs() > 0
            ? slotFmt.format(new java.util.Date(t.getLastSlotTs())) : "none");
        // gap_h counts whole hours since the last run by integer division: 7,200,000 ms gives 2
        // and 7,199,999 ms gives 1.
        base.put("gap_h",
            t.getLastRunTs() > 0 ? String.valueOf((now - t.getLastRunTs()) / 3600_000L) : "none");
        base.put("reason", reason);
        // p is the same map as base, not a copy; each branch adds its own keys before emitting.
        java.util.Map<String,String> p = base;

        io.github.dalvatro.nyral.TimerTaskDb.SlotRun run;
        try {
            // A ledger read failure skips the task without an event, so the slot is looked at
            // again on a later sweep while it is still the latest due slot.
            run = TimerRunsDbKt.runOfSlot(db, t.getId(), slot);
        } catch (Exception e) {
            Log.w(TAG, "读台账失败 task=" + t.getId() + ": " + e.getMessage()); return;
        }

        if (run == null) {
            // With no ledger row, a lastRunTs at or after the slot shows the run happened and its
            // row is gone, so nothing is reported.
            if (t.getLastRunTs() >= slot) {
                // 无台账行，但 lastRunTs 已覆盖该槽位：不判
                Log.i(TAG, "任务 " + t.getId() + " slot=" + slotFmt.format(new java.util.Date(slot))
                    + " 台账已裁, lastRunTs 覆盖, 不判");
                return;
            }
            // A lastSlotTs at or after the slot means the slot was claimed but left no row;
            // otherwise it was never claimed, and the permission flags are recorded to explain the
            // miss.
            if (t.getLastSlotTs() >= slot) {
                // 槽位已被认领，但没有台账行
                p.put("lane", "claimed_no_row");
                emit(ctx, t, slot, "timer_run_absent", "unknown", p);
            } else {
                // 槽位从未被认领
                p.put("lane", "never_claimed");
                p.put("exact_alarm", canExactAlarm(ctx) ? "1" : "0");
                p.put("notify_perm", canNotify(ctx) ? "1" : "0");
                emit(ctx, t, slot, "timer_missed", whyOfMissed(ctx), p);
            }
            return;
        }

        p.put("run_ok", String.valueOf(run.getOkInt()));
        p.put("run_start", run.getStartTs()>0?slotFmt.format(new java.util.Date(run.getStartTs())):"0");
        p.put("run_end", run.getEndTs()>0?slotFmt.format(new java.util.Date(run.getEndTs())):"0");
        // A null result is treated as an empty string so that redaction and the emptiness check
        // below can work on it.
        String result = run.getResult() == null ? "" : run.getResult();
        String redacted = U.INSTANCE.redact(result);
        p.put("run_result", StringsKt.take(redacted, 120));
        p.put("catch_up", run.getCatchUp() ? "1" : "0");
        // okInt sorts the run: a negative value means not yet terminal, 0 means failed, and a
        // positive value means succeeded.
        if (run.getOkInt() < 0) {
            // 未到终态：未超过 ZOMBIE_MS 视为仍在执行
            long active = run.getStartTs() > 0 ? now - run.getStartTs() : lagMs;
            if (active < ZOMBIE_MS) {
                Log.i(TAG, "任务 " + t.getId() + " slot=" + slotFmt.format(new java.util.Date(slot)) + " 执行中, 暂不判");
                return;
            }
            p.put("lane", "no_terminal");
            p.put("stuck_s", String.valueOf(active / 1000));
            emit(ctx, t, slot, "timer_stuck", "blocked", p);
        } else if (run.getOkInt() == 0) {
            p.put("lane", "failed");
            emit(ctx, t, slot, "timer_failed", whyOfFailed(redacted), p);
        } else {
            // 成功，但结果为空或含“失败”字样
            String trimmed = StringsKt.trim(redacted).toString();
            // Results whose processed form has fewer than two characters are reported as empty.
            if (trimmed.length() == 0 || trimmed.length() < 2) {
                p.put("lane", "empty_result");
                emit(ctx, t, slot, "timer_result_empty", "unknown", p);
            } else if (StringsKt.startsWith(trimmed, "失败", false)) {
                p.put("lane", "mismatch");
                emit(ctx, t, slot, "timer_result_mismatch", "unknown", p);
            } else {
                Log.i(TAG, "任务 " + t.getId()
            + " slot=" + slotFmt.format(new java.util.Date(slot)) +" 正常");
            }
        }
    }
    /** 漏跑 why：精确闹钟与通知权限都在时为 alarm_absent，否则 perm_missing。 */
    private String whyOfMissed(@NonNull Context ctx) {
        // A miss is blamed on permissions if either probe reports one missing; only with both
        // granted is the alarm itself assumed absent.
        if (!canExactAlarm(ctx) || !canNotify(ctx)) return "perm_missing";
        return "alarm_absent";
    }
    /** 失败 why：结果含中断类字样时为 blocked，否则 unknown。 */
    private String whyOfFailed(@NonNull String result) {
        String[] killed = {"超时", "中断", "被杀", "kill", "中断执行", "任务被"};
        // The first marker found returns blocked; results that contain none stay unknown.
        for (String k : killed) if (StringsKt.contains(result, k, true)) return "blocked";
        return "unknown";
    }

    /**
     * 精确闹钟权限探测。本类只探，不申请。
     */
    private boolean canExactAlarm(@NonNull Context ctx) {
        android.app.AlarmManager am = (android.app.AlarmManager) (ctx.getSystemService(android.content.Context.ALARM_SERVICE) instanceof android.app.AlarmManager ? (android.app.AlarmManager) ctx.getSystemService(android.content.Context.ALARM_SERVICE) : null);
        // Each unclear case counts as granted (no AlarmManager, API below 31, or a throwing call),
        // which steers a miss toward alarm_absent.
        if (am == null) return true;
        if (android.os.Build.VERSION.SDK_INT < 31) return true; // API<31 无需授权
        try {
            return am.canScheduleExactAlarms();
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * 通知权限探测：Android 13+ 需 POST_NOTIFICATIONS。本类只查，不申请。
     */
    private boolean canNotify(@NonNull Context ctx) {
        // Below API 33 there is no runtime notification permission, so this returns true; a
        // throwing check also counts as granted.
        if (android.os.Build.VERSION.SDK_INT < 33) return true;
        try {
            return ctx.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                   == android.content.pm.PackageManager.PERMISSION_GRANTED;
        } catch (Exception ignored) { return true; }
    }
    /** 发射事件并记日志，ref=timer:{id}:{slot}:{kind}。 */
    private synchronized void emit(@NonNull Context ctx, @NonNull io.github.dalvatro.nyral.TimerTaskDb.Task t, long slot, @NonNull String kind,
        @NonNull String why, @NonNull java.util.Map<String,String> p){
        // The ref depends only on task, slot and kind, so judging the same slot again on a later
        // sweep produces the same ref.
        String ref = "timer:" + t.getId() + ":" + slot + ":" + kind;
        ObsEvent.INSTANCE.emit(ctx, kind, why, p, ref);
        Log.w(TAG, "对账事件 " + kind + " why=" + why +
            " task=" + t.getId() + " slot=" + slotFmt.format(new java.util.Date(slot)));
    }

    /**
     * 脱敏：邮箱、user@host、URL 参数值、多级路径。
     */
    public static final class U {
        /**
         * The patterns run in order: email before the looser user@host pattern, then query values,
         * then paths.
         */
        public static final U INSTANCE = new U();
        private static final Regex email = new Regex(
            "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
        private static final Regex userhost = new Regex(
            "\\b\\w+@[\\w.-]+\\b");
        private static final Regex query = new Regex(
            "([?&][^=\\s&]+)=([^&\\s]+)");
        /**
         * Two or more path segments are needed, so "/tmp" stays but "/data/app" becomes [path].
         */
        private static final Regex absPath = new Regex("(/[A-Za-z0-9._-]+){2,}");

        private U() {}

        public String redact(@NonNull String s) {
            String r = email.replace(s,"[redacted]");
            r = userhost.replace(r,"[redacted]");
            // The query replacement keeps group 1, the ? or & plus the key, so "?id=42&x=y"
            // becomes "?id=[redacted]&x=[redacted]".
            r = query.replace(r,m->((MatchResult) m).getGroupValues().get(1)+"=[redacted]");
            return absPath.replace(r,"[path]");
        }
    }
}
