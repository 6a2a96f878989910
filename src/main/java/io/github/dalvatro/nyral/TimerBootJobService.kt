/*
 * Keeps a persisted periodic job whose every run calls TimerRecovery.ensure on a worker thread to
 * rearrange timer tasks.
 */
package io.github.dalvatro.nyral

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.util.Log

/**
 * 持久化周期兜底 job: 每次触发在后台线程执行 TimerRecovery.ensure 重排定时任务.
 */
class TimerBootJobService : JobService() {

    companion object {
        private const val TAG = "TimerBoot"
        private const val JOB_ID = 20057

        /** 幂等注册兜底周期 job (周期 15 分钟, flex 5 分钟). 已注册则跳过. */
        fun ensureScheduled(context: Context) {
            val appContext = context.applicationContext
            val js = appContext.getSystemService("jobscheduler") as? JobScheduler
            try {
                // An existing pending job under this id returns early, so changed period or flex
                // values do not apply until that job is cancelled.
                if (js == null || js.getPendingJob(JOB_ID) != null) return   // 已注册不重复 schedule
                val component = ComponentName(context, TimerBootJobService::class.java)
                // 900,000 ms and 300,000 ms give a 15-minute period and a 5-minute flex.
                // Persisting across reboot needs RECEIVE_BOOT_COMPLETED, and a refusal lands in
                // the catch.
                val job = JobInfo.Builder(JOB_ID, component)
                    .setPersisted(true)
                    .setPeriodic(900_000L, 300_000L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .build()
                js.schedule(job)
                Log.i(TAG, "persisted 兜底 job 已注册(15min)")
            } catch (e: Exception) {
                Log.e(TAG, "注册兜底 job 失败 ${e.message}")
            }
        }

        /** onStartJob 的后台线程体: 重排定时任务, 完成后 jobFinished. */
        @JvmStatic
        fun runStartJob(svc: TimerBootJobService, params: JobParameters?) {
            try {
                TimerRecovery.ensure(svc, "job_tick")
            } catch (e: Exception) {
                Log.e(TAG, "job_tick: 重排异常 ${e.message}")
            }
            // This runs even after a failure, and false requests no retry.
            svc.jobFinished(params, false)
        }
    }

    /**
     * Returning true keeps the job open until jobFinished. The work runs off the main thread,
     * where onStartJob is called.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        // 在后台线程重排, 完成后 jobFinished
        Thread(ActivityRunnable(this, params, 18)).start()
        return true   // 异步执行, 由 jobFinished 收尾
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        return false   // 不需重试
    }
}
