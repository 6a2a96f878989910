/*
 * Receives the cancel action of TaskService's ongoing notification. It asks LocalEngine to stop the
 * current request, as the chat screen's stop button does, and stops the service; a timer run then
 * closes through its own error path.
 */
package io.github.dalvatro.nyral

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** 前台任务通知的「取消」动作。 */
class TaskControlReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ACTION_CANCEL_TASK) return
        Log.i("TaskService", "通知取消任务")
        try { LocalEngine.requestCancel(LocalEngine.CancelReason.USER_STOP) } catch (e: Exception) {
            Log.w("TaskService", "取消引擎失败: ${e.message}")
        }
        TaskService.stop(context)
    }

    companion object {
        const val ACTION_CANCEL_TASK = "io.github.dalvatro.nyral.action.CANCEL_TASK"
    }
}
