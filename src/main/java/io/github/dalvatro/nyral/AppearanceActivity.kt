/*
 * Builds a settings screen in code, with no layout file, where the user edits three title texts,
 * switches several on/off options, and opens pickers for chat background, theme and reading voice.
 * onCreate stacks cards of rows inside a scroll view, and each row reads its current value from a
 * config object when it is built. actionRow and switchRow each also register a refresher lambda in
 * rowRefreshers. onResume and every change made on this screen run all refreshers, so every row
 * re-reads its config and shows the stored state, including changes made on other screens. The
 * title inputs are written only when the save button is tapped, while switches and picker choices
 * are written at once.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

class AppearanceActivity : Activity() {
    private lateinit var mainTitleInput: EditText
    private lateinit var drawerTitleInput: EditText
    private lateinit var drawerNoteInput: EditText
    /**
     * Filled in the order the rows are built. It stays empty until onCreate runs, so the first
     * onResume after creation only re-reads values the rows already show.
     */
    private val rowRefreshers = mutableListOf<() -> Unit>()

    override fun onResume() {
        super.onResume()
        // Re-syncs each row with its config, for example the background label after returning from
        // ChatBackgroundActivity.
        rowRefreshers.forEach { it() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both configs are initialised with this context before any of their values are read while
        // the rows below are built.
        TitleConfig.init(this)
        ModeConfig.init(this)
        Ui.statusBar(this)

        val root = Ui.pageRoot(this)
        root.addView(Ui.titleBar(this, getString(R.string.appr_01)))

        val scroll =
            ScrollView(this).apply {
                setBackgroundColor(Color.TRANSPARENT)
                // Stretches the content to at least the viewport height, even when the rows are
                // shorter than the screen.
                isFillViewport = true 
            }
        val content =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(12), dp(16), dp(16))
            }
        scroll.addView(
            content,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        // A height of 0 with weight 1 lets the scroll view take all the height left under the
        // title bar.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))


        content.addView(Ui.groupLabel(this, getString(R.string.appr_02)))
        val tCard = Ui.card(this)
        tCard.addView(sectionTitle(getString(R.string.appr_03)))
        // The trailing lambda is empty here, so nothing extra is applied to the input. The limit
        // of 20 comes from flatInput's watcher.
        mainTitleInput = flatInput(getString(R.string.appr_04), TitleConfig.mainTitle(), 20) {}
        tCard.addView(mainTitleInput)
        tCard.addView(sectionTitle(getString(R.string.appr_06)))
        drawerTitleInput = flatInput(getString(R.string.appr_07), TitleConfig.drawerTitle(), 20) {}
        tCard.addView(drawerTitleInput)
        tCard.addView(sectionTitle(getString(R.string.appr_09)))
        drawerNoteInput =
            flatInput(getString(R.string.appr_10), TitleConfig.drawerNote(), 18, multiline = true) {}
        tCard.addView(drawerNoteInput)
        // Writes all three fields together, each trimmed. A field that is blank or holds only
        // spaces is saved as an empty string.
        tCard.addView(
            saveRow(getString(R.string.appr_12)) {
                TitleConfig.setMainTitle(mainTitleInput.text.toString().trim())
                TitleConfig.setDrawerTitle(drawerTitleInput.text.toString().trim())
                TitleConfig.setDrawerNote(drawerNoteInput.text.toString().trim())
                Toast.makeText(this, getString(R.string.appr_13), Toast.LENGTH_SHORT).show()
            }
        )
        content.addView(tCard)


        content.addView(Ui.groupLabel(this, getString(R.string.appr_grp_chat)))
        val cCard = Ui.card(this)
        cCard.addView(
            switchRow(
                R.drawable.ic_appr_chat_mode,
                getString(R.string.appr_15),
                { ModeConfig.chatMode() }
            ) { ModeConfig.setChatMode(it) }
        )
        cCard.addView(
            actionRow(
                R.drawable.ic_appr_bg,
                getString(R.string.appr_17),
                {
                    // Only "preset" and "custom" get their own labels. Any other stored type,
                    // including none, shows appr_36.
                    when (ChatBackgroundActivity.loadType(this)) {
                        "preset" -> getString(R.string.appr_37)
                        "custom" -> getString(R.string.appr_38)
                        else -> getString(R.string.appr_36)
                    }
                }
            ) { startActivity(Intent(this, ChatBackgroundActivity::class.java)) }
        )
        // 主题
        cCard.addView(
            actionRow(
                R.drawable.ic_appr_theme,
                getString(R.string.appr_29),
                { getString(ThemeManager.INSTANCE.current(this).nameRes) }
            ) { showThemePicker() }
        )
        content.addView(cCard)

        // —— 功能开关 ——
        content.addView(Ui.groupLabel(this, getString(R.string.appr_grp_func)))
        val fCard = Ui.card(this)
        fCard.addView(
            switchRow(R.drawable.ic_appr_video,
                getString(R.string.settings_video_direct),
                { UploadConfig.videoDirectAlways() },
                { on ->
                    UploadConfig.setVideoDirectAlways(on)
                    // The toast text follows the new switch state, so each direction gets its own
                    // message.
                    Toast.makeText(this,
                        getString(if (on) R.string.settings_video_direct_on else R.string.settings_video_direct_off),
                        Toast.LENGTH_SHORT).show()
                })
        )
        fCard.addView(
            switchRow(R.drawable.ic_appr_kb,
                getString(R.string.appr_kb),
                { KnowledgeBaseConfig.INSTANCE.isEnabled(this) },
                { on ->
                    if (on) toggleKnowledgeBase() else KnowledgeBaseConfig.INSTANCE.setEnabled(this, false)
                })
        )
        // 主动提问开关
        fCard.addView(
            switchRow(R.drawable.ic_appr_ask,
                getString(R.string.settings_ask_user),
                { AskUserConfig.INSTANCE.enabled(this) },
                { on -> AskUserConfig.INSTANCE.setEnabled(this, on) })
        )
        // 操作追踪
        fCard.addView(
            switchRow(R.drawable.ic_appr_track,
                getString(R.string.appr_39),
                { ModeConfig.actionTrack() },
                { on -> ModeConfig.setActionTrack(on) })
        )
        // 崩溃日志收集
        fCard.addView(
            switchRow(R.drawable.ic_appr_crash,
                getString(R.string.appr_crash),
                { CrashReportConfig.enabled(this) },
                { on -> CrashReportConfig.setEnabled(this, on) })
        )
        // 友盟统计 —— 下次启动生效
        fCard.addView(
            switchRow(R.drawable.ic_appr_crash,
                getString(R.string.appr_umeng),
                { UmengConfig.INSTANCE.enabled(this) },
                { on ->
                    UmengConfig.INSTANCE.setEnabled(this, on)
                    // This toast appears on every toggle, in both directions, after the new value
                    // is stored.
                    Toast.makeText(this, getString(R.string.settings_umeng_next_launch), Toast.LENGTH_SHORT).show()
                })
        )
        // 朗读音色 —— 系统 / DeepSeek stella / DeepSeek tide
        fCard.addView(
            actionRow(R.drawable.ic_voice_on,
                getString(R.string.appr_voice_title),
                { voiceLabel() },
                { showVoicePicker() })
        )
        content.addView(fCard)

        setContentView(root)
    }

    // 朗读音色选择（system / DeepSeek stella / DeepSeek tide）
    private fun showVoicePicker() {
        val (dlg, inner) = Ui.dialog(this, this.getString(R.string.appr_voice_pick))
        // Both values are read once when the dialog opens. The marks drawn below do not change
        // while the dialog is showing.
        val curEngine = VoiceConfig.INSTANCE.ttsEngine(this)
        val curVoice = VoiceConfig.INSTANCE.deepseekVoice(this)
        // Each option is a label, an engine string and a voice string. The system option has an
        // empty voice, so picking it never overwrites the stored voice.
        val opts = listOf(
            Triple(getString(R.string.appr_voice_system), "system", "") ,
            Triple(getString(R.string.appr_voice_female), "deepseek", "stella") ,
            Triple(getString(R.string.appr_voice_male), "deepseek", "tide")
        )
        for ((label, engine, voice) in opts) {
            // The voice is compared only for the non-system engine. For example, with the engine
            // "system" and a stored voice of "tide", the first option is still marked.
            val selected = engine == curEngine && (engine != "deepseek" || voice == curVoice)
            val item = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(15), dp(14), dp(15))
                isClickable = true
                Ui.press(this)
                setOnClickListener(DialogClickListener2(this@AppearanceActivity, engine, voice, dlg, 0))
            }
            item.addView(TextView(this).apply {
                text = if (selected) "●" else "○"; textSize = 18f
                setTextColor(if (selected) Ui.PRIMARY else Ui.SUB)
            })
            item.addView(TextView(this).apply {
                text = label; textSize = 15f; setTextColor(Ui.TEXT)
                setPadding(dp(12), 0, 0, 0)
            })
            inner.addView(item)
        }
        dlg.show()
    }

    private fun voiceLabel(): String {
        // Any engine value other than "deepseek" shows the system label. For that engine, only
        // "tide" gives the male label, and every other stored voice shows female.
        if (VoiceConfig.INSTANCE.ttsEngine(this) != "deepseek") return getString(R.string.appr_voice_system)
        return if (VoiceConfig.INSTANCE.deepseekVoice(this) == "tide") getString(R.string.appr_voice_male)
               else getString(R.string.appr_voice_female)
    }

    // 已开启则直接关闭；未开启则先弹窗确认再开启
    private fun toggleKnowledgeBase() {
        // Reached only from the knowledge-base switch when it is turned on. If the config already
        // reads enabled, it is turned off instead and the rows are re-synced.
        if (KnowledgeBaseConfig.INSTANCE.isEnabled(this)) {
            KnowledgeBaseConfig.INSTANCE.setEnabled(this, false)
            rowRefreshers.forEach { it() }
            return
        }
        val (dlg, inner) = Ui.dialog(this, this.getString(R.string.appr_kb_dialog_title))
        inner.addView(Ui.dialogText(this, getString(R.string.appr_kb_dialog_msg)))
        inner.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_HORIZONTAL
                addView(
                    Ui.dialogCancelBtn(this@AppearanceActivity, getString(R.string.dialog_cancel)) { dlg.dismiss() },
                    LinearLayout.LayoutParams(0, dp(40), 1f).apply { marginEnd = dp(8) }
                )
                addView(
                    Ui.primaryBtn(this@AppearanceActivity, getString(R.string.dialog_ok)) {
                        // Only the confirm button enables the option. Cancel just closes the
                        // dialog and writes nothing.
                        KnowledgeBaseConfig.INSTANCE.setEnabled(this@AppearanceActivity, true)
                        rowRefreshers.forEach { it() }
                        dlg.dismiss()
                    },
                    LinearLayout.LayoutParams(0, dp(40), 1f).apply { marginStart = dp(8) }
                )
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(14) }
        )
        dlg.show()
    }

    private fun showThemePicker() {
        val (dlg, inner) = Ui.dialog(this, this.getString(R.string.appr_31))
        val curId = ThemeManager.INSTANCE.current(this).id
        for (t in ThemeManager.INSTANCE.themes) {
            // The dot of the current theme uses that theme's own primary color, not the active
            // one.
            val sel = t.id == curId
            val item =
                LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(14), dp(15), dp(14), dp(15))
                    isClickable = true
                    Ui.press(this)
                    setOnClickListener(MultiClickListener2(dlg, this@AppearanceActivity, t, 0))
                }
            val dot =
                TextView(this).apply {
                    text = if (sel) "●" else "○"
                    textSize = 18f
                    setTextColor(if (sel) t.primary else Ui.SUB)
                }
            val name =
                TextView(this).apply {
                    text = getString(t.nameRes)
                    textSize = 15f
                    setTextColor(Ui.TEXT)
                    setPadding(dp(10), 0, 0, 0)
                }
            item.addView(dot)
            item.addView(name)
            inner.addView(item)
        }
        dlg.show()
    }

    /**
     * Converts dp to pixels and truncates toward zero. For example, at density 2.75, dp(16) is 44
     * and dp(13) is 35.75, which becomes 35.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Builds the shared row base, an icon and a label. The label has weight 1, so any views added
     * later sit at the row's end.
     */
    private fun row(iconRes: Int, label: String): LinearLayout {
        val r =
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                setPadding(dp(16), dp(13), dp(16), dp(13))
                Ui.press(this)
            }
        r.addView(
            ImageView(this).apply {
                setImageResource(iconRes)
                setColorFilter(Ui.TEXT)
                layoutParams = LinearLayout.LayoutParams(dp(22), dp(22))
            }
        )
        r.addView(
            TextView(this).apply {
                text = label
                textSize = 15f
                setTextColor(Ui.TEXT)
                layoutParams =
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        marginStart = dp(14)
                    }
            }
        )
        return r
    }

    private fun actionRow(
        iconRes: Int,
        label: String,
        value: () -> String,
        onClick: () -> Unit
    ): LinearLayout {
        val r = row(iconRes, label)
        val v =
            TextView(this).apply {
                textSize = 13f
                setTextColor(Ui.SUB)
                // value is called once here and again on every refresh, so it must be cheap and
                // must read stored state.
                text = value()
            }
        // The refresher holds this TextView, so later refreshes update the label in place.
        rowRefreshers.add { v.text = value() }
        r.addView(v)
        r.addView(Ui.arrow(this))
        r.setOnClickListener(AiBubbleActionClickListener(onClick, 3))
        return r
    }

    private fun switchRow(
        iconRes: Int,
        label: String,
        get: () -> Boolean,
        set: (Boolean) -> Unit
    ): LinearLayout {
        val r = row(iconRes, label)

        val sw =
            Ui.switch(this).apply {
                isChecked = get()
                // After storing the new value, every row is refreshed, so labels that depend on
                // this setting update at once.
                setOnCheckedChangeListener { b ->
                    set(b)

                    rowRefreshers.forEach { it() }
                }
                layoutParams = LinearLayout.LayoutParams(dp(44), dp(26)).apply { marginStart = dp(12) }
            }
        r.addView(sw)

        // Tapping anywhere on the row forwards to the switch, so the whole row acts as the toggle.
        r.setOnClickListener { sw.performClick() }

        rowRefreshers.add {
            // The refresher writes only when the stored value differs from what the switch shows,
            // so a row already in sync is left alone.
            if (sw.isChecked != get()) {
                sw.isChecked = get()
            }
        }
        return r
    }

    private fun sectionTitle(text: String): TextView {
        return TextView(this).apply {
            this.text = text
            textSize = 15f
            setTextColor(Ui.TEXT)
            setTypeface(Typeface.DEFAULT_BOLD)
            // The 12dp start padding lines the title up with the 12dp side margins of the inputs
            // below it.
            setPadding(dp(12), dp(12), dp(12), 0)
        }
    }

    private fun flatInput(hint: String, value: String, maxLen: Int, multiline: Boolean = false, apply: (EditText) -> Unit): EditText {
        val et = Ui.input(this, hint)
        et.setText(value.ifEmpty { "" })
        // Puts the cursor after the prefilled text.
        et.setSelection(et.text.length)
        // Multiline inputs show at least two lines and start text at the top left. Single-line
        // inputs are centred vertically.
        if (multiline) {
            et.setSingleLine(false)
            et.minLines = 2
            et.gravity = Gravity.TOP or Gravity.START
        } else {
            et.gravity = Gravity.CENTER_VERTICAL or Gravity.START
        }
        et.background = Ui.rounded(Ui.INPUT_BG, 12, this)
        et.setPadding(dp(12), dp(10), dp(12), dp(10))
        et.layoutParams =
            LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(dp(12), dp(8), dp(12), 0)
            }
        // 输入超过 maxLen 时立即截断
        et.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // For example, pasting 25 characters into a field limited to 20 keeps the first 20
                // and puts the cursor at the end. The setText call re-enters this method with a
                // length of 20, which stops the loop.
                if (s != null && s.length > maxLen) {
                    val cut = s.subSequence(0, maxLen).toString()
                    et.setText(cut)                       // 会再次触发本回调，此时长度已不超过 maxLen
                    et.setSelection(cut.length)
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Runs last, after the text, layout and length limit are set, so the caller sees a fully
        // configured input.
        apply(et)
        return et
    }

    private fun saveRow(label: String, onClick: () -> Unit): LinearLayout {
        val wrap =
            LinearLayout(this).apply {
                // Pushes the single button to the end of the full-width row.
                gravity = Gravity.END
                setPadding(dp(12), dp(10), dp(12), dp(14))
            }
        wrap.addView(
            TextView(this).apply {
                text = label
                textSize = 14f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                background = Ui.rounded(Ui.PRIMARY, 18, this@AppearanceActivity)
                setPadding(dp(18), dp(7), dp(18), dp(7))
                isClickable = true
                Ui.press(this)
                setOnClickListener(AiBubbleActionClickListener(onClick, 4))
            }
        )
        return wrap
    }

    companion object {
        @JvmStatic fun actionRowClick(onClick: () -> Unit, v: View) = onClick()

        @JvmStatic fun saveRowClick(onClick: () -> Unit, v: View) = onClick()

        /** DialogClickListener2 0：选中一个朗读音色，保存、停播、刷新各行并关闭对话框。 */
        @JvmStatic
        fun voicePickerClick(o: AppearanceActivity, engine: String, voice: String, dlg: Dialog, v: View) {
            VoiceConfig.INSTANCE.setTtsEngine(o, engine)
            // Playback is stopped after saving, and the rows are refreshed so the voice
            // row shows the new label before the dialog closes.
            if (voice.isNotEmpty()) VoiceConfig.INSTANCE.setDeepseekVoice(o, voice)
            VoiceSpeaker.stop()
            o.rowRefreshers.forEach { it() }
            dlg.dismiss()
        }

        /** MultiClickListener2 0：选中一个主题，保存并应用后重建界面。 */
        @JvmStatic
        fun onThemePicked(o: AppearanceActivity, t: AppTheme, dlg: Dialog, v: View) {
            // Saves and applies the new theme before recreating, so the rebuilt
            // screens pick up its colors. The toast is created before recreate, using
            // this activity as its context.
            ThemeManager.INSTANCE.setTheme(o, t.id)
            Ui.applyTheme(t)
            applyBubbleTheme(t)
            dlg.dismiss()
            Toast.makeText(o, o.getString(R.string.appr_30, o.getString(t.nameRes)), Toast.LENGTH_SHORT).show()
            // MainActivity is recreated only when its static instance is non-null.
            // This activity is then recreated with a fresh rowRefreshers list.
            MainActivity.instance?.recreate()
            o.recreate()
        }
    }
}
