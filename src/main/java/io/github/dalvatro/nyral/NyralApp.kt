/*
 * The application. It initialises the configs that every entry point (the chat screen, the task
 * service after a cold start) reads, keeps a local copy of any crash for NyralCrashUploadKt to
 * upload or export on the next start, hands the model download its context, rebuilds timer
 * alarms and catches up missed slots (TimerRecovery) and releases video players when memory runs
 * low.
 */
package io.github.dalvatro.nyral

import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class NyralApp : Application() {

    private val prefs by lazy { getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }

    /** Crash report endpoint; the "crash_upload_url" setting points it at another server. */
    val UPLOAD_URL: String get() = prefs.getString("crash_upload_url", null) ?: "https://crash.nyral.example/upload"

    val CRASH_TOKEN: String get() = prefs.getString("crash_upload_token", null) ?: ""

    /** A random id made on first use and kept, so reports from one install can be grouped. */
    val installId: String by lazy {
        prefs.getString("install_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("install_id", it).apply()
        }
    }

    override fun onCreate() {
        super.onCreate()
        LogStore.init(this)
        ApiConfig.init(this)
        MemoryApiConfig.init(this)
        PersonaConfig.init(this)
        ModeConfig.init(this)
        MemoryKeeper.init(this)
        ModelUpdater.app = this
        com.tom_roush.pdfbox.android.PDFBoxResourceLoader.init(this)
        // 冷启动: 新开机或闹钟缺失时重排定时任务并补跑错过的 slot
        TimerRecovery.ensureAsync(this, "cold_start")
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                writeLocalCrash("time: ${now()}\nversion: ${versionName()} (${versionCode()})\nthread: ${t.name}\n\n" +
                    Log.getStackTraceString(e) + "\n\nlog:\n" + recentLogs())
            } catch (_: Throwable) {}
            previous?.uncaughtException(t, e)
        }
        exportPendingCrashes()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) MemGuard.INSTANCE.trimAll()
    }

    companion object {
        /**
         * Main-thread probe (ActivityRunnable kind 17): posted to the main looper, it stamps the
         * tick with the current uptime and marks the probe as answered, so a watcher can tell the
         * main thread is alive.
         */
        @JvmStatic
        fun stampTickAndMarkProbe(tick: AtomicLong, answered: AtomicBoolean) {
            tick.set(SystemClock.uptimeMillis())
            answered.set(true)
        }
    }
}
