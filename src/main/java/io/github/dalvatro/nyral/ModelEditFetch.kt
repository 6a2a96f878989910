/*
 * Fetches the model list for the model edit screen: GET <base URL>/models with the auth headers
 * the screen's auth type gives (ModelEditRenderKt.authHeaders), run on a worker thread through
 * ActionRunnable 13 (runFetchModels). The ids of an OpenAI-style answer ({"data":[{"id":…}]}, or a
 * bare array) are offered in a dialog with a check per model; the chosen ones are added to the
 * screen's model list.
 */
package io.github.dalvatro.nyral

import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

private val fetchClient by lazy {
    OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
}

/** "获取模型列表" 按钮：检查地址与密钥后在后台请求。 */
fun startFetchModels(act: ModelEditActivity) {
    val base = act.baseInput.text.toString().trim()
    val key = act.keyInput.text.toString().trim()
    if (base.isEmpty() || key.isEmpty()) {
        Toast.makeText(act, act.getString(R.string.toast_fill_base_and_key), Toast.LENGTH_SHORT).show()
        return
    }
    act.selectedAuthHeader = act.headerInput.text.toString().trim()
    Toast.makeText(act, act.getString(R.string.toast_fetching_models), Toast.LENGTH_SHORT).show()
    // The Context constructor keeps (second, third) = (key, base); case 13 reads third, then second.
    Thread(ActionRunnable(act, key, base, 13)).start()
}

/** "https://x/v1" 或 "https://x/v1/chat/completions" → "https://x/v1/models"。 */
private fun modelsUrl(base: String): String {
    val b = base.trim().trimEnd('/').removeSuffix("/chat/completions").trimEnd('/')
    return if (b.endsWith("/models")) b else "$b/models"
}

/** 模型 id 列表，按名称排序。 */
private fun parseModelIds(body: String): List<String> {
    val t = body.trim()
    val arr: JSONArray = if (t.startsWith("[")) JSONArray(t)
    else JSONObject(t).let { it.optJSONArray("data") ?: it.optJSONArray("models") } ?: throw IOException("no data")
    val ids = (0 until arr.length()).mapNotNull { i ->
        val o = arr.opt(i)
        when (o) {
            is JSONObject -> o.optString("id").ifBlank { o.optString("name") }
            is String -> o
            else -> null
        }?.takeIf { it.isNotBlank() }
    }
    return ids.distinct().sorted()
}

/** ActionRunnable 13 (worker thread)：请求模型列表，结果回到界面线程。 */
fun runFetchModels(act: ModelEditActivity, base: String, key: String) {
    val result = runCatching {
        val req = Request.Builder().url(modelsUrl(base)).get()
            .apply { for ((k, v) in ModelEditRenderKt.authHeaders(act, key)) header(k, v) }
            .build()
        val body = fetchClient.newCall(req).execute().use { r ->
            val s = r.body?.string() ?: ""
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}: ${s.take(200)}")
            s
        }
        parseModelIds(body)
    }
    act.runOnUiThread {
        if (act.isFinishing) return@runOnUiThread
        result.fold(
            onSuccess = { ids ->
                if (ids.isEmpty()) Toast.makeText(act, act.getString(R.string.toast_empty_models), Toast.LENGTH_SHORT).show()
                else showFetchedModelPicker(act, ids)
            },
            onFailure = { e ->
                Toast.makeText(act, act.getString(R.string.toast_fetch_fail, e.message ?: e.javaClass.simpleName), Toast.LENGTH_LONG).show()
            },
        )
    }
}

/** 勾选要加入的模型；已在列表中的默认勾上。 */
private fun showFetchedModelPicker(act: ModelEditActivity, ids: List<String>) {
    val (dlg, content, footer) = Ui.dialogFixed(act, act.getString(R.string.dialog_pick_models), 0.7)
    val chosen = LinkedHashSet(ids.filter { it in act.selectedModels })
    for (id in ids) {
        val check = Ui.check(act, id in chosen)
        content.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(act.dp(4), act.dp(10), act.dp(4), act.dp(10))
            addView(check)
            addView(TextView(act).apply {
                text = id; textSize = 14f; setTextColor(Ui.TEXT); setPadding(act.dp(10), 0, 0, 0)
            }, LinearLayout.LayoutParams(0, -2, 1f))
            setOnClickListener {
                val on = chosen.add(id) || run { chosen.remove(id); false }
                Ui.applyCheck(check, on)
            }
        })
    }
    footer.addView(LinearLayout(act).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, act.dp(12), 0, 0)
        addView(Ui.dialogCancelBtn(act, act.getString(R.string.btn_cancel)) { dlg.dismiss() },
            LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = act.dp(8) })
        addView(Ui.primaryBtn(act, act.getString(R.string.btn_ok)) {
            dlg.dismiss()
            val added = chosen.filter { it !in act.selectedModels }
            act.selectedModels += added
            ModelEditRenderKt.renderSelectedModels(act)
            Toast.makeText(act, act.getString(R.string.toast_models_selected, added.size), Toast.LENGTH_SHORT).show()
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = act.dp(8) })
    })
    dlg.show()
}
