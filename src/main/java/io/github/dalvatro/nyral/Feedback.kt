/*
 * Sends a user's feedback (text and an optional contact) as a small JSON POST. The endpoint is a
 * setting: "feedback_url" in app_prefs, read by init; without it the default below is used. The
 * about screen calls init and then runs sendReport on a worker thread (ActivityRunnable kind 9).
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.os.Build
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object Feedback {
    private const val DEFAULT_URL = "https://feedback.nyral.example/report"

    @Volatile private var endpoint: String = DEFAULT_URL
    @Volatile private var appVersion: String = ""

    /** Reads the endpoint setting and the version sent along with each report. */
    fun init(ctx: Context) {
        val prefs = ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        endpoint = prefs.getString("feedback_url", null)?.takeIf { it.isNotBlank() } ?: DEFAULT_URL
        appVersion = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }
    }

    /** Blocking; true when the server answered 2xx. Failures are logged, not thrown. */
    @JvmStatic
    fun sendReport(text: String, contact: String?): Boolean {
        val body = JSONObject()
            .put("text", text)
            .put("contact", contact ?: "")
            .put("version", appVersion)
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("sdk", Build.VERSION.SDK_INT)
            .put("ts", System.currentTimeMillis())
        return try {
            val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
            val req = Request.Builder().url(endpoint)
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) LogStore.w("main", "feedback: HTTP ${resp.code}")
                resp.isSuccessful
            }
        } catch (e: Exception) {
            LogStore.w("main", "feedback failed: ${e.message}")
            false
        }
    }
}
