/*
 * Decides when timer alarms must be rebuilt and missed runs replayed. ensure compares the stored
 * boot_count or elapsed-realtime record with the current values and checks each enabled task's
 * alarm. On a new boot, a missing alarm or a forced call, it cancels every task's alarm,
 * reschedules the enabled ones, runs catchUpMissed, saves the current boot record and starts the
 * keep-alive service. catchUpMissed keeps its own state in a separate preferences file: a one-time
 * baseline timestamp and per-task throttle stamps keyed t:<id>. ensureAsync and sweepCatchUpAsync
 * run this work on new threads, and the sweep leaves alarms untouched.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

/**
 * 定时任务恢复: 判断是否新开机 / 闹钟缺失, 必要时重排全部闹钟并补跑错过的 slot。
 *
 *  - 新开机判断: boot_count 可读时比较 boot_count, 否则看 elapsedRealtime 是否变小 (或没有记录)。
 *  - 补跑只针对水位线 (首次补跑时记录的时间) 之后的 slot, 同一任务 24 小时内最多补跑一次。
 *  - 已认领 (lastSlotTs >= slot) 但既没运行记录也没终态台账、且已过去 10 分钟的, 视为僵尸认领, 同样补跑。
 */
object TimerRecovery {
    private const val TAG = "TimerBoot"
    private const val PREFS = "timer_boot_state"
    private const val KEY_BOOT_COUNT = "last_boot_count"
    private const val KEY_BOOT_ELAPSED = "last_boot_elapsed"
    private const val KEY_LAST_REASON = "last_reason"

    // 补跑状态: 水位线和每个任务的节流时间戳
    private const val CATCHUP_PREFS = "timer_catchup_state"
    private const val KEY_BASELINED = "baselined"
    private const val KEY_BASELINE_TS = "baseline_ts"
    /**
     * Equals 24 × 3600 × 1000 = 86,400,000 ms.
     */
    private const val CATCHUP_THROTTLE_MS = 24L * 3600L * 1000L

    /**
     * 对启用的任务检查最近一个到期 slot, 错过的或僵尸认领的拉起补跑。
     */
    @Synchronized
    private fun catchUpMissed(context: Context, enabled: List<TimerTaskDb.Task>, reason: String) {
        TimerTrace.INSTANCE.write(context, "catchUpMissed 进入 reason=$reason tasks=${enabled.size}")
        // Returning before the baseline check means a first call with no enabled tasks leaves the
        // baseline unset.
        if (enabled.isEmpty()) return
        val prefs = context.getSharedPreferences(CATCHUP_PREFS, Context.MODE_PRIVATE)
        val db = try { TimerTaskDb(context) } catch (e: Exception) {
            Log.e(TAG, "$reason: 补跑读取任务库失败 ${e.message}"); return
        }
        // Wall-clock now is passed to latestDueSlot and also becomes the baseline and the throttle
        // stamps.
        val now = System.currentTimeMillis()
        // 第一次补跑只记水位线
        if (!prefs.getBoolean(KEY_BASELINED, false)) {
            seedBaseline(context, prefs, now, reason); return
        }
        val baseline = prefs.getLong(KEY_BASELINE_TS, 0L)

        for (t in enabled) {
            val dueSlot = TimerScheduler.latestDueSlot(t.cronDesc, now)
            // Example: with a baseline at 08:00, a due slot at 07:30 is skipped, while a slot at
            // 09:00 goes on to the checks below.
            if (dueSlot <= 0L || dueSlot <= baseline) continue // 没有到期 slot / 水位线之前的不补跑
            // A claimed slot is settled by either a run timestamp at or past it or a finished
            // ledger entry; an unclaimed slot is settled only by the run timestamp.
            val alreadyDispatched = t.lastSlotTs >= dueSlot
            val zombie: Boolean
            if (alreadyDispatched) {
                if (t.lastRunTs >= dueSlot) continue
                if (TimerRunsDbKt.hasFinishedRun(db, t.id, dueSlot)) continue
                // 认领不到 10 分钟的可能还在跑, 先不动
                val tooYoung = now - dueSlot < 10L * 60L * 1000L
                // Example: a slot at 10:00 checked at 10:06 is six minutes old and skipped;
                // checked at 10:12 it counts as a zombie claim.
                if (tooYoung) continue
                zombie = true
            } else {
                if (t.lastRunTs >= dueSlot) continue
                zombie = false
            }
            TimerTrace.INSTANCE.write(context, "任务 ${t.id} slot=${TimerScheduler.fmtSlot(dueSlot)} " +
                    "lastSlot=${TimerScheduler.fmtSlot(t.lastSlotTs)} " +
                    "lastRun=${TimerScheduler.fmtSlot(t.lastRunTs)} zombie=$zombie")
            // 同一任务 24 小时内最多补跑一次
            val lastTs = prefs.getLong("t:${t.id}", 0L)
            // A missing stamp reads as 0, which makes the gap far larger than 24 h, so a task's
            // first catch-up is not throttled.
            if (now - lastTs < CATCHUP_THROTTLE_MS) {
                TimerTrace.INSTANCE.write(context, "任务 ${t.id} 24h 节流中, 跳过"); continue
            }
            // The stamp is written before the launch, so a sweep running in parallel on another
            // thread skips this task.
            prefs.edit().putLong("t:${t.id}", now).apply()
            val slotText = TimerScheduler.fmtSlot(dueSlot)
            Log.i(TAG, "$reason: 任务 ${t.id}(${t.name}) " +
                    (if (zombie) "slot=$slotText 已认领但无终态台账(僵尸认领)" else "错过 slot=$slotText") +
                    ", 触发补跑")
            try {
                TimerTrace.INSTANCE.write(context, "补跑拉起 task=${t.id}")
                TaskService.startTimerTask(context, t.id, true)
            } catch (e: Exception) {
                // 拉起失败: 清掉节流时间戳, 下次还能再补
                prefs.edit().remove("t:${t.id}").apply()
                TimerTrace.INSTANCE.write(context, "补跑拉起失败 task=${t.id}: $e")
                Log.e(TAG, "$reason: 任务 ${t.id} 补跑拉起失败 ${e.message}")
            }
        }
    }

    private fun readBootCount(context: Context): Int =
        try { Settings.Global.getInt(context.contentResolver, "boot_count", -1) } catch (_: Exception) { -1 }

    /** 初始化水位线 = 现在; 本次不补跑。 */
    private fun seedBaseline(context: Context, prefs: SharedPreferences, now: Long, reason: String) {
        // KEY_BASELINED stays true after this, so the baseline is set once per preferences file,
        // and slots due at or before it are never replayed.
        prefs.edit().putLong(KEY_BASELINE_TS, now).putBoolean(KEY_BASELINED, true).apply()
        TimerTrace.INSTANCE.write(context, "补跑基线初始化(水位线): ${TimerScheduler.fmtSlot(now)}, 早于此的 slot 不补跑")
        Log.i(TAG, "$reason: 补跑基线初始化(只记水位线 ${TimerScheduler.fmtSlot(now)}, 本次不补跑, 不写台账)")
    }

    /**
     * 新开机、闹钟缺失或强制时: 取消并重排全部闹钟, 然后补跑。
     * 不需要重排时返回 false。
     */
    @Synchronized
    fun ensure(context: Context, reason: String, logToDisk: Boolean = false): Boolean {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val curBootCount = readBootCount(app)
        val curElapsed = SystemClock.elapsedRealtime()

        val lastBootCount = prefs.getInt(KEY_BOOT_COUNT, -1)
        val lastElapsed = prefs.getLong(KEY_BOOT_ELAPSED, 0L)

        // 新开机判断: boot_count 可用就比 boot_count, 否则看 elapsed 变小或没有记录
        val newBoot = if (curBootCount >= 0 && lastBootCount >= 0) {
            // Example: stored boot_count 12 and current 13 mean a reboot. If either count is -1, a
            // stored elapsed of 500000 ms against a current 40000 ms also means a reboot, because
            // elapsedRealtime restarts from zero at boot.
            curBootCount != lastBootCount
        } else {
            lastElapsed <= 0L || curElapsed < lastElapsed
        }

        val all = try { TimerTaskDb(app).all() } catch (e: Exception) {
            // Returning here leaves alarms and the stored boot record untouched, so the next call
            // repeats the new-boot check.
            Log.e(TAG, "$reason: 读取任务失败 ${e.message}"); return false
        }
        val enabled = all.filter { it.enabled }

        // 闹钟缺失的启用任务 (查询异常也算缺失)
        val alarmMissing = enabled.filter {
            try { !TimerScheduler.hasAlarm(app, it.id) } catch (_: Exception) { true }
        }

        TimerTrace.INSTANCE.write(app, "ensure 进入 reason=$reason force=$logToDisk " +
                "rebooted=$newBoot enabled=${enabled.size} missing=${alarmMissing.size}")

        // logToDisk acts as a force flag here: when true, the rebuild runs even with every alarm
        // present and no reboot.
        if (!logToDisk && !newBoot && alarmMissing.isEmpty()) {
            Log.i(TAG, "$reason: 无需重排(启用 ${enabled.size} 个, 闹钟齐全)")
            TimerTrace.INSTANCE.write(app, "ensure 早退: 闹钟齐全且非冷启动, 不补跑")
            return false
        }

        // 先取消全部任务的闹钟, 再给启用的任务重排
        for (t in all) {
            try { TimerScheduler.cancel(app, t.id) } catch (_: Exception) {}
        }
        var rescheduled = 0
        for (t in enabled) {
            try {
                TimerScheduler.schedule(app, t.id, t.cronDesc)
                rescheduled++
            } catch (e: Exception) {
                Log.e(TAG, "$reason: 任务 ${t.id} 重排失败 ${e.message}")
            }
        }
        // Receives the full enabled list, including tasks whose schedule call just failed.
        catchUpMissed(app, enabled, reason)

        // The boot record is saved only after rescheduling, so if the code stops before this
        // point, the next call still sees a new boot.
        prefs.edit()
            .putInt(KEY_BOOT_COUNT, curBootCount)
            .putLong(KEY_BOOT_ELAPSED, curElapsed)
            .putString(KEY_LAST_REASON, reason)
            .apply()

        Log.i(TAG, "$reason: 重排 $rescheduled 个启用任务(新开机=$newBoot, 闹钟缺失=${alarmMissing.size})")

        // When nothing was rescheduled (no enabled tasks, or every schedule failed), the
        // keep-alive service is left as it is.
        if (rescheduled > 0) {
            try { TimerKeepAliveService.start(app) } catch (e: Exception) {
                Log.e(TAG, "$reason: 保活服务拉起失败 ${e.message}")
            }
        }
        TimerBootJobService.ensureScheduled(app)
        return true
    }

    /** 在后台线程执行 ensure, 异常只记录。 */
    fun ensureAsync(context: Context, reason: String, logToDisk: Boolean = false) {
        val app = context.applicationContext
        // ensure is @Synchronized on the object, so threads started here run their rebuilds one at
        // a time.
        Thread {
            try { ensure(app, reason, logToDisk) }
            catch (e: Exception) {
                TimerTrace.INSTANCE.write(app, "ensure 异常 reason=$reason: $e")
                Log.e(TAG, "$reason: 重排异常 ${e.message}")
            }
        }.start()
    }

    /** 在后台线程只对启用的任务做补跑检查, 不重排闹钟。 */
    fun sweepCatchUpAsync(ctx: Context, reason: String) {
        val app = ctx.applicationContext
        Thread {
            try {
                // catchUpMissed takes the object lock, so the catch-up here waits for one
                // inside ensure to finish.
                val enabled = TimerTaskDb(app).all().filter { it.enabled }
                catchUpMissed(app, enabled, reason)
            } catch (e: Exception) {
                Log.e(TAG, "$reason: 补跑巡检异常 ${e.message}")
            }
        }.start()
    }
}
