/*
 * Keeps a foreground service with an ongoing low-importance notification running while any timer
 * task is enabled and the keep_alive preference is on. Callers go through the companion. ensure
 * reads the task database and the preference, then picks start or stop. setKeepAlive saves the
 * switch before acting on it. start throttles repeated startForegroundService calls through the
 * shared lastStartAt stamp, which stop resets. Inside the service, onCreate and onStartCommand
 * both promote to foreground through startForegroundCompat. The stopping flag, set by onDestroy,
 * onTimeout or the self-stop path, makes later start commands stop the service instead of
 * promoting it again.
 */
package io.github.dalvatro.nyral

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * 前台保活服务: 以前台服务常驻, 降低后台定时任务被系统回收的概率。
 *
 *  - fgsType(): API 34+ 用 FOREGROUND_SERVICE_TYPE_SPECIAL_USE (1<<30), 更早的设备用 DATA_SYNC。
 *  - 带类型升前台失败时, 不带类型再试一次。
 *  - startForeground/stopForeground 都包 try-catch, 异常只记日志。
 */
class TimerKeepAliveService : Service() {

    companion object {
        private const val TAG = "TimerKeepAlive"
        private const val CHANNEL_ID = "timer_keepalive"
        private const val NOTIF_ID = 1003
        /** 两次 start 之间的最小间隔, 防短时间内反复 startForegroundService。 */
        private const val START_THROTTLE_MS = 5000L

        /**
         * Supplies the type for the three-argument startForeground call in startForegroundCompat
         * only; the retry there passes no type.
         */
        private fun fgsType(): Int =
            if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC

        /**
         * Elapsed-realtime stamp of the last accepted start call, where 0 means none; start and
         * stop both read or write it under the companion lock.
         */
        @Volatile private var lastStartAt: Long = 0L

        /**
         * 有启用的任务且保活开关开着就拉起服务, 否则 (含读库失败) 停掉服务。
         */
        fun ensure(context: Context) {
            val enabled = try {
                // An empty task list makes any return false, so with no tasks at all the service
                // is stopped even when keep_alive is on.
                TimerTaskDb(context).all().any { it.enabled }
            } catch (e: Exception) { false }
            if (enabled && keepAliveEnabled(context)) start(context) else stop(context)
        }

        /** 前台常驻保活通知是否开着（默认开）。 */
        fun keepAliveEnabled(context: Context): Boolean = try {
            // A missing key and any exception both resolve to true, so the notification stays on
            // unless false has actually been stored.
            context.getSharedPreferences("timer_health", Context.MODE_PRIVATE).getBoolean("keep_alive", true)
        } catch (e: Exception) { true }

        /** 开关前台保活通知：关了就停服务（撤通知），开了就按条件拉起。 */
        fun setKeepAlive(context: Context, enabled: Boolean) {
            try {
                // apply writes to disk in the background but updates the in-memory value at once,
                // so the keepAliveEnabled read inside ensure below already sees the new switch.
                context.getSharedPreferences("timer_health", Context.MODE_PRIVATE).edit().putBoolean("keep_alive", enabled).apply()
            } catch (_: Exception) {}
            if (enabled) ensure(context) else stop(context)
        }

        /** 加锁 + 5 秒节流: 间隔内的重复调用直接忽略。 */
        @Synchronized
        fun start(context: Context) {
            val now = SystemClock.elapsedRealtime()
            // Example: a call at 12000 ms after one accepted at 9000 ms sees a 3000 ms gap and
            // returns without sending an intent, while a call at 14000 ms passes; a stamp of 0
            // always passes.
            if (lastStartAt != 0L && now - lastStartAt < START_THROTTLE_MS) return
            // The stamp is taken before the launch, so a startForegroundService that throws still
            // counts as a start for the next five seconds.
            lastStartAt = now
            val i = Intent(context, TimerKeepAliveService::class.java)
            try { context.startForegroundService(i) }
            catch (e: Exception) { Log.w(TAG, "启动保活服务失败: ${e.message}") }
        }

        /** 跟 start 对应: 重置节流, 停服务并撤掉通知。 */
        @Synchronized
        fun stop(context: Context) {
            // Clearing the stamp first lets a start that follows right away go through without
            // waiting out the throttle.
            lastStartAt = 0L
            try { context.stopService(Intent(context, TimerKeepAliveService::class.java)) }
            catch (_: Exception) {}
            try {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Cancelling by ID removes the notification even when the service was not running
                // or stopService threw.
                nm.cancel(NOTIF_ID)
            } catch (_: Exception) {}
        }
    }

    /** 进入停止流程 (onDestroy/onTimeout/自停) 后置位, onStartCommand 据此不再升前台。 */
    @Volatile private var stopping = false

    private fun createChannel() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose ID already exists updates its name and description rather than
        // failing, so this can run on every onCreate.
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.tk_channel_name), NotificationManager.IMPORTANCE_LOW).apply {
            description = getString(R.string.tk_channel_desc)
        }
        nm.createNotificationChannel(channel)
    }

    private fun buildNotification(): NotificationCompat.Builder {
        val openIntent = Intent(this, TimerTaskActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later; FLAG_UPDATE_CURRENT
        // refreshes an existing PendingIntent with request code 0 for this activity.
        val contentPI = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.tk_running))
            .setContentText(getString(R.string.tk_content))
            .setOngoing(true)
            .setContentIntent(contentPI)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setGroup("nyral_services")
    }

    /**
     * 先按 fgsType() 升前台, 失败再不带类型重试。
     * 已在停止中或两次都失败时返回 false, 由 onStartCommand 自停。
     */
    private fun startForegroundCompat(): Boolean {
        if (stopping) return false
        try {
            val n = buildNotification().build()
            // Any exception from the typed call, whatever its cause, falls through to the untyped
            // two-argument call in the catch.
            startForeground(NOTIF_ID, n, fgsType())
            return true
        } catch (e: Exception) {
            return try { startForeground(NOTIF_ID, buildNotification().build()); true }
                catch (e2: Exception) { Log.e(TAG, "startForeground 失败: ${e2.message}"); false }
        }
    }

    /** stopForeground 包 try-catch, 失败只记日志。 */
    private fun stopForegroundCompat() {
        try { stopForeground(Service.STOP_FOREGROUND_REMOVE) }
        catch (e: Exception) { Log.v(TAG, "stopForeground 失败: ${e.message}") }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        stopping = false
        createChannel()
        // The result is ignored here; onStartCommand calls startForegroundCompat again and stops
        // the service if promotion fails.
        startForegroundCompat()
        ServiceNotifGroup.register(this)
    }

    override fun onDestroy() {
        // Set first, so a start command delivered during teardown makes the service stop itself
        // instead of promoting it again.
        stopping = true
        stopForegroundCompat()
        // stopForeground 之外再直接撤一次通知。
        try { (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF_ID) } catch (_: Exception) {}
        ServiceNotifGroup.unregister(this)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 已在停止中或升前台失败: 自停, 并用 START_NOT_STICKY 让系统别再重建。
        if (stopping) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Promotion runs on every start command, not only in onCreate, so each
        // startForegroundService call is answered with startForeground within the system deadline.
        if (!startForegroundCompat()) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        ServiceNotifGroup.publishSummary(this)

        // 系统重建服务时 intent 为 null: 没有启用的任务 (或读库失败) 就自停。
        if (intent == null) {
            val hasEnabled = try { TimerTaskDb(this).all().any { it.enabled } } catch (_: Exception) { false }
            if (!hasEnabled) {
                Log.i(TAG, "无启用任务, 保活服务自停")
                // Marking stopping here makes any start command that arrives before onDestroy stop
                // the service as well.
                stopping = true
                stopSelf(startId)
                return START_NOT_STICKY
            }
            return START_STICKY
        }
        return START_STICKY
    }

    /** 前台服务超时回调: 撤前台并自停。 */
    override fun onTimeout(startId: Int) {
        Log.w(TAG, "前台服务超时, 主动自停(startId=$startId)")
        stopping = true
        stopForegroundCompat()
        // stopSelf without a startId stops the service even if newer start commands are pending,
        // unlike the stopSelf(startId) calls in onStartCommand.
        stopSelf()
    }
}
