/*
 * Started service that keeps the debug server running in the app process while it is switched
 * on: start launches it only when the server is enabled, and each start command (also a restart
 * by the system) starts the server if it is not running.
 */
package io.github.dalvatro.nyral

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class DebugService : Service() {

    companion object {
        fun start(context: Context) {
            if (!DebugServer.isEnabled(context)) return
            try {
                context.startService(Intent(context, DebugService::class.java))
            } catch (e: Exception) {
                // 后台时系统不允许启动服务: 由 DebugServer.init 已启动的线程继续提供服务
                LogStore.w("main", "DebugService 启动失败: ${e.message}")
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!DebugServer.isEnabled(this)) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        DebugServer.start(applicationContext)
        return START_STICKY
    }
}
