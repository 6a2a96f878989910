/*
 * The guide's key work for step 2, off the UI thread, with its results handed back through the
 * dispatchers: a connection test lists the provider's models (GET <base>/models with the typed
 * key); a pass records the key (GuideKeysRunnable 0, onKeyResult) and the model list
 * (GuideKeysTask 0 first list / 1 later list); every test ends in the status line (ActionRunnable
 * 9, applyKeyCheck). A test started by Next then continues in onKeyChecked (GuideKeysRunnable 2):
 * save on a pass, otherwise ask. Saving stores the key and model list in ApiConfig, makes the
 * provider current with the picked model (ActivityRunnable 11, applyProvider) and moves on
 * (GuideKeysRunnable 1, onKeySaved). Model picks come from the picker dialog (MultiClickListener2 3).
 */
package io.github.dalvatro.nyral

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Starts a connection test of [key]; [thenNext] when Next asked for it. */
internal fun startKeyTest(act: GuideActivity, p: ApiConfig.Provider, key: String, thenNext: Boolean = false) {
    if (act.testing) return
    act.testing = true
    act.keyStatus?.apply { text = act.getString(R.string.guide_testing); setTextColor(Ui.SUB) }
    val firstList = act.fetchedModels.isEmpty()
    Thread {
        val ok = Ref.BooleanRef()
        val msg = Ref.ObjectRef<Any?>()
        var models: List<String>? = null
        try {
            models = fetchModels(p, key)
            ok.element = true
            msg.element = act.getString(R.string.guide_test_ok)
        } catch (e: Exception) {
            msg.element = act.getString(R.string.guide_test_fail) + "：" + (e.message ?: e.javaClass.simpleName)
        }
        if (models != null) {
            act.runOnUiThread(GuideKeysRunnable(p, key, act))
            if (models.isNotEmpty()) act.runOnUiThread(GuideKeysTask(models, act, p, if (firstList) 0 else 1))
        }
        act.runOnUiThread(ActionRunnable(ok, act, msg, 9))
        if (thenNext) act.runOnUiThread(GuideKeysRunnable(act, p, key, 2))
    }.start()
}

/**
 * The model ids the provider lists for [key], from an OpenAI-compatible /models answer
 * ({"data":[{"id":...}]}); an answer without that list counts as a pass with no models. Any
 * status other than 2xx throws with the status and the start of the body.
 */
internal fun fetchModels(p: ApiConfig.Provider, key: String): List<String> {
    val base = p.defaultBase.trim().trimEnd('/').removeSuffix("/chat/completions")
    if (base.isEmpty()) throw IOException("no base URL")
    val conn = URL("$base/models").openConnection() as HttpURLConnection
    try {
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        when (p.authType) {
            "x-api-key" -> conn.setRequestProperty("x-api-key", key)
            "header" -> conn.setRequestProperty(p.authHeader.ifBlank { "Authorization" }, key)
            else -> conn.setRequestProperty("Authorization", "Bearer $key")
        }
        val code = conn.responseCode
        if (code !in 200..299) {
            val err = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            throw IOException("HTTP $code " + err.take(120))
        }
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val data = try { JSONObject(body).optJSONArray("data") } catch (_: Exception) { null } ?: return emptyList()
        return (0 until data.length()).mapNotNull { i -> data.optJSONObject(i)?.optString("id")?.takeIf { it.isNotEmpty() } }
    } finally {
        conn.disconnect()
    }
}

/** A test passed for [key]. */
fun onKeyResult(p: ApiConfig.Provider, key: String, act: GuideActivity) {
    if (act.fetchedFor == p.id) act.checkedKey = key
}

/** The status line after a test: green on a pass, red with the reason otherwise. */
fun applyKeyCheck(ok: Ref.BooleanRef, act: GuideActivity, msg: Ref.ObjectRef<Any?>) {
    act.testing = false
    act.keyStatus?.apply {
        text = msg.element as? String ?: ""
        setTextColor(if (ok.element) Ui.OK else Ui.DANGER)
    }
}

/** The first model list of this provider: the picked model falls back to the best listed one. */
fun onKeyListReady(models: List<*>, act: GuideActivity, p: ApiConfig.Provider) {
    if (!takeModels(models, act, p)) return
    act.selectedModel?.let { Toast.makeText(act, act.getString(R.string.guide_auto_best, it), Toast.LENGTH_SHORT).show() }
}

/** A later list (another test): kept, and the pick stays when still listed. */
fun onKeyListUpdated(models: List<*>, act: GuideActivity, p: ApiConfig.Provider) {
    takeModels(models, act, p)
}

/**
 * Stores the listed models for [p]; a pick that is not listed gives way to the first of the
 * provider's own models that is listed, else the first listed. False when the user has meanwhile
 * chosen another provider.
 */
private fun takeModels(models: List<*>, act: GuideActivity, p: ApiConfig.Provider): Boolean {
    if (act.fetchedFor != p.id) return false
    act.fetchedModels.clear()
    models.forEach { if (it is String) act.fetchedModels.add(it) }
    val sel = act.selectedModel
    if (sel == null || sel !in act.fetchedModels) {
        act.selectedModel = p.models.firstOrNull { it in act.fetchedModels } ?: act.fetchedModels.firstOrNull()
    }
    refreshModelText(act)
    return true
}

/** A model row in the picker: it becomes the pick. */
fun onKeyDialogClick(dialog: Dialog, act: GuideActivity, model: String, v: View) {
    act.selectedModel = model
    dialog.dismiss()
    refreshModelText(act)
}

/** The test that Next started is over: save when it passed, otherwise ask whether to go on. */
fun onKeyChecked(p: ApiConfig.Provider, key: String, act: GuideActivity) {
    if (act.step != 2 || act.selectedProvider?.id != p.id) return
    if (act.checkedKey == key) {
        saveKey(act, p, key)
        return
    }
    val (dlg, box) = Ui.dialog(act, act.getString(R.string.guide_test_fail))
    box.addView(Ui.dialogText(act, act.getString(R.string.guide_conn_error_confirm)))
    box.addView(Ui.primaryBtn(act, act.getString(R.string.guide_next)) { dlg.dismiss(); saveKey(act, p, key) })
    box.addView(Ui.dialogCancelBtn(act, act.getString(R.string.dialog_cancel)) { dlg.dismiss() }.apply {
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = act.dp(10) }
    })
    dlg.show()
}

/** Stores [key] and the offered models for [p] (the keystore work runs off the UI thread). */
internal fun saveKey(act: GuideActivity, p: ApiConfig.Provider, key: String) {
    if (act.saving) return
    act.saving = true
    val listed = modelsFor(act, p)
    val model = act.selectedModel
    val models = if (model != null && model !in listed) listed + model else listed
    Thread {
        try {
            val toSave = p.copy(key = key, models = models)
            ApiConfig.saveProvider(toSave)
            val saved = ApiConfig.providerById(p.id) ?: toSave
            act.runOnUiThread(ActivityRunnable(act, saved, 11))
            act.runOnUiThread(GuideKeysRunnable(act, p, key, 1))
        } catch (e: Exception) {
            act.runOnUiThread {
                act.saving = false
                Toast.makeText(act, act.getString(R.string.av_save_failed) + "：" + (e.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        }
    }.start()
}

/** The saved provider becomes the chat's current one, with the picked model. */
fun applyProvider(act: GuideActivity, p: ApiConfig.Provider) {
    act.selectedProvider = p
    ApiConfig.setCurrent(p.id)
    act.selectedModel?.let { ApiConfig.setSelectedModel(p.id, it) }
}

/** The key is stored: on to the permissions. */
fun onKeySaved(p: ApiConfig.Provider, key: String, act: GuideActivity) {
    act.saving = false
    act.checkedKey = key
    if (act.step == 2) GuideStepsKt.showStep(act, 3)
}
