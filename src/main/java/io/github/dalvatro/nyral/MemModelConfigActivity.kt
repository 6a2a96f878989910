/*
 * The memory model settings, opened from settings: which OpenAI-compatible /embeddings endpoint
 * long-term memory uses (MemoryApiConfig). A two-way segment chooses between following the
 * current chat provider (its base URL and key) and an own base URL and key; the embedding model
 * name is set in both cases, and an empty name leaves memory on keyword matching only. Save writes
 * the settings and then checks them off the UI thread by embedding one short text, showing the
 * vector size or the error in a status line. The back arrow, save, the segment and the check go
 * through ModelConfigClickListener, MultiClickListener (kind 2) and ActionRunnable (kind 12).
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/** 记忆向量模型配置页。 */
class MemModelConfigActivity : Activity() {
    /** followMain as the one-element array the segment listeners share. */
    internal val followSel = BooleanArray(1)
    internal lateinit var ownBox: LinearLayout
    internal lateinit var baseEt: EditText
    internal lateinit var keyEt: EditText
    internal lateinit var modelEt: EditText
    internal lateinit var statusTv: TextView

    internal fun dp(v: Int) = Ui.dp(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ApiConfig.init(this)
        MemoryApiConfig.init(this)
        followSel[0] = MemoryApiConfig.followMain()

        Ui.statusBar(this)
        val root = Ui.pageRoot(this)
        val bar = Ui.titleBar(this, getString(R.string.mmcfg_01))
        bar.getChildAt(0).setOnClickListener(ModelConfigClickListener(this, 0))
        root.addView(bar)

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(4), dp(16), dp(24))
        }
        col.addView(Ui.hint(this, getString(R.string.mmcfg_07)))

        // Segment: follow the chat provider / own endpoint.
        val hintTv = Ui.hint(this, "")
        val seg = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(10), 0, dp(2)) }
        listOf(getString(R.string.mem_follow_main), getString(R.string.mmcfg_02)).forEachIndexed { i, label ->
            seg.addView(TextView(this).apply {
                text = label; textSize = 13f
                setPadding(dp(14), dp(6), dp(14), dp(6))
                setOnClickListener(MultiClickListener(i, followSel, hintTv, 2))
            }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) })
        }
        col.addView(seg)
        col.addView(hintTv)

        ownBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        ownBox.addView(Ui.fieldLabel(this, getString(R.string.mmcfg_03)))
        baseEt = Ui.input(this, "https://api.example.com/v1").apply {
            isSingleLine = true; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setText(MemoryApiConfig.ownBase())
        }
        ownBox.addView(baseEt)
        ownBox.addView(Ui.fieldLabel(this, getString(R.string.mmcfg_04)))
        keyEt = Ui.input(this, "sk-…").apply {
            isSingleLine = true; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setText(MemoryApiConfig.ownKey())
        }
        ownBox.addView(keyEt)
        col.addView(ownBox)

        col.addView(Ui.fieldLabel(this, getString(R.string.mmcfg_06)))
        modelEt = Ui.input(this, "text-embedding-3-small").apply { isSingleLine = true; setText(MemoryApiConfig.model()) }
        col.addView(modelEt)

        statusTv = Ui.hint(this, "").apply { setPadding(dp(2), dp(12), dp(2), dp(4)) }
        col.addView(statusTv)

        col.addView(Ui.primaryBtn(this, getString(R.string.settings_btn_save)) {}.apply {
            setOnClickListener(ModelConfigClickListener(this@MemModelConfigActivity, 1))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })

        root.addView(ScrollView(this).apply { addView(col) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        // Draws the segment in its stored state, as a click on the current choice would.
        seg.getChildAt(if (followSel[0]) 0 else 1).let { onSegmentClick(followSel, if (followSel[0]) 0 else 1, hintTv, it) }
    }

    companion object {
        /** ModelConfigClickListener 0：返回。 */
        @JvmStatic
        fun onBackClick(act: MemModelConfigActivity, v: View) {
            act.finish()
        }

        /** MultiClickListener 2：分段切换；0 = 跟随主模型，1 = 独立地址与密钥。 */
        @JvmStatic
        fun onSegmentClick(sel: BooleanArray, index: Int, hint: TextView, v: View) {
            sel[0] = index == 0
            val act = v.context as? MemModelConfigActivity ?: return
            (v.parent as? ViewGroup)?.let { seg ->
                for (i in 0 until seg.childCount) (seg.getChildAt(i) as? TextView)?.let { Ui.chip(it, i == index, act, 14) }
            }
            hint.text = act.getString(if (sel[0]) R.string.mmcfg_08 else R.string.mmcfg_09)
            act.ownBox.visibility = if (sel[0]) View.GONE else View.VISIBLE
        }

        /** ModelConfigClickListener 1：保存，然后在后台检测一次。 */
        @JvmStatic
        fun onSaveClick(act: MemModelConfigActivity, v: View) {
            val follow = act.followSel[0]
            val base = act.baseEt.text.toString().trim()
            val key = act.keyEt.text.toString().trim()
            val model = act.modelEt.text.toString().trim()
            if (!follow && (base.isEmpty() || key.isEmpty())) {
                Toast.makeText(act, act.getString(R.string.toast_fill_base_and_key), Toast.LENGTH_SHORT).show()
                return
            }
            try {
                MemoryApiConfig.save(follow, base, key, model)
            } catch (e: Exception) {
                act.statusTv.text = act.getString(R.string.mmcfg_14, e.message ?: e.javaClass.simpleName)
                return
            }
            Toast.makeText(act, act.getString(R.string.toast_saved), Toast.LENGTH_SHORT).show()
            if (model.isEmpty()) {
                act.statusTv.text = act.getString(R.string.mmcfg_15)
                return
            }
            val url = MemoryApiConfig.embeddingsUrl()
            act.statusTv.text = act.getString(R.string.mmcfg_10, url)
            // The Context constructor keeps (second, third) = (model, url); case 12 reads third, then second.
            Thread(ActionRunnable(act, model, url, 12)).start()
        }

        /** ActionRunnable 12 (worker thread)：向 url 上的 model 试算一条向量，结果显示在状态行。 */
        @JvmStatic
        fun runMemModelCheck(act: MemModelConfigActivity, url: String, model: String) {
            val msg = try {
                if (!MemoryApiConfig.configured()) act.getString(R.string.mmcfg_15)
                else act.getString(R.string.mmcfg_13, model, MemoryEmbedder.embed("ping").size)
            } catch (e: Exception) {
                act.getString(R.string.mmcfg_14, e.message ?: e.javaClass.simpleName)
            }
            act.runOnUiThread { if (!act.isFinishing) act.statusTv.text = msg }
        }
    }
}
