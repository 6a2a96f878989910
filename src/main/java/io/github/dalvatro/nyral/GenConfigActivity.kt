/*
 * The image generation settings screen, opened from Settings: this month's local quota (tap to
 * change the cap) and one card per GenConfig provider entry with its model, key state, an enable
 * switch and the actions test, edit, set default and delete. Adding and editing happen in
 * GenConfigEditActivity. A test runs GenTools.testConnection on a worker (ActionRunnable 0) and
 * shows its answer in a dialog (ActivityRunnable 0).
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * onCreate builds a fixed frame once: the quota card, an empty list container and the add button.
 * refresh fills that frame from GenConfig, and it runs from onResume, so the first display and
 * every return from the edit screen go through it. Each entry card's handlers hold the Entry as it
 * was read at the last refresh, and they save changes as copies of it. The testing flag is set
 * when a test thread starts and cleared only by showTestResult, which prevents parallel tests. The
 * companion's static functions receive the activity as a parameter and use its private members
 * (testing, toast, refresh).
 */
class GenConfigActivity : Activity() {
    /**
     * Rebuilt by refresh; because the whole card is clickable, a tap anywhere on it opens
     * editQuota.
     */
    private lateinit var quotaBox: LinearLayout
    /**
     * Holds one card per stored entry, or the empty hint; refresh clears and refills it.
     */
    private lateinit var list: LinearLayout
    /**
     * True while a connection test is running, from testEntry until showTestResult clears it.
     */
    private var testing = false

    /**
     * Builds only the static frame; the quota text and the entry cards come from refresh, which
     * onResume calls right after this.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = Ui.pageRoot(this)
        root.addView(Ui.titleBar(this, getString(R.string.gen_settings_title)))
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, dp(16), dp(16)) }
        body.addView(Ui.groupLabel(this, getString(R.string.gen_quota_title)))
        quotaBox = Ui.card(this).apply {
            setPadding(dp(14), dp(12), dp(14), dp(12))
            isClickable = true
            setOnClickListener { editQuota() }
        }
        body.addView(quotaBox)
        body.addView(Ui.groupLabel(this, getString(R.string.gen_vendor_list)))
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(list)
        val add = Ui.primaryBtn(this, getString(R.string.gen_add_vendor)) {}
        // A view keeps one click listener, so this replaces whatever primaryBtn attached from its
        // empty lambda.
        add.setOnClickListener(CallbackClickListener(this, 8))
        body.addView(add, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        // Height 0 with weight 1 lets the ScrollView take all the space left below the title bar.
        root.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
    }

    // 从编辑页返回时重读配置
    override fun onResume() {
        super.onResume()
        // On the first start, this call also fills the page for the first time.
        refresh()
    }

    private fun dp(v: Int): Int = Ui.dp(this, v)

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * Rebuilds everything from storage each time, so cards never keep stale views; the old cards
     * and their listeners are dropped.
     */
    private fun refresh() {
        val used = GenConfig.monthUsed(this)
        val max = GenConfig.quotaMax(this)
        quotaBox.removeAllViews()
        quotaBox.addView(Ui.itemTitle(this, getString(R.string.gen_used_title, used, max)))
        // The remainder is clamped at zero: with 12 used and the cap lowered to 10, it shows 0,
        // not -2.
        quotaBox.addView(Ui.itemSub(this, getString(R.string.gen_remaining, (max - used).coerceAtLeast(0))))
        quotaBox.addView(Ui.hint(this, getString(R.string.gen_quota_hint)))
        list.removeAllViews()
        val entries = GenConfig.configs(this)
        if (entries.isEmpty()) list.addView(Ui.hint(this, getString(R.string.gen_empty)))
        for (e in entries) list.addView(buildEntryCard(e), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
    }

    /**
     * Every handler on this card captures e as read in refresh; switch and default changes save
     * e.copy(...) of that snapshot.
     */
    private fun buildEntryCard(e: GenConfig.Entry): LinearLayout = Ui.card(this).apply {
        setPadding(dp(14), dp(12), dp(14), dp(10))
        val head = LinearLayout(this@GenConfigActivity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        head.addView(Ui.itemTitle(this@GenConfigActivity, e.displayName.ifBlank { getString(R.string.gen_unnamed_vendor) }).apply {
            typeface = Typeface.DEFAULT_BOLD
        }, LinearLayout.LayoutParams(0, -2, 1f))
        // The badge appears only on the entry whose isDefault is set.
        if (e.isDefault) head.addView(TextView(this@GenConfigActivity).apply {
            setText(R.string.gen_default); textSize = 11f; setTextColor(Ui.PRIMARY)
            background = Ui.rounded(Ui.PRIMARY_LIGHT, 10, this@GenConfigActivity)
            setPadding(dp(8), dp(2), dp(8), dp(2))
        })
        addView(head)
        val model = e.contract.modelId.ifBlank { getString(R.string.gen_no_model) }
        addView(Ui.itemSub(this@GenConfigActivity, getString(R.string.gen_meta, model, e.contract.mode)))
        // Shows only whether keyOf(e) returns a non-blank key, never the key itself.
        addView(Ui.itemSub(this@GenConfigActivity,
            getString(if (GenConfig.keyOf(e).isNotBlank()) R.string.gen_key_set else R.string.gen_key_unset)))

        val switchRow = LinearLayout(this@GenConfigActivity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(8), 0, dp(4))
        }
        switchRow.addView(Ui.itemSub(this@GenConfigActivity, getString(R.string.gen_enable_vendor)), LinearLayout.LayoutParams(0, -2, 1f))
        switchRow.addView(Ui.switch(this@GenConfigActivity).apply {
            isChecked = e.enabled
            // Saves at once and does not rebuild the list, since the switch already shows the new
            // state.
            setOnCheckedChangeListener { on: Boolean -> GenConfig.addOrUpdate(this@GenConfigActivity, e.copy(enabled = on)) }
        })
        addView(switchRow)

        val actions = LinearLayout(this@GenConfigActivity).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(6), 0, 0) }
        // Builds a light button whose empty lambda is superseded by a listener carrying fn;
        // buttons are laid out left to right in call order.
        fun action(text: Int, fn: () -> Unit) {
            val b = Ui.lightBtn(this@GenConfigActivity, getString(text)) {}
            b.setOnClickListener(AiBubbleActionClickListener(fn, 8))
            actions.addView(b, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) })
        }
        action(R.string.gen_test) { testEntry(e) }
        action(R.string.gen_edit_btn) {
            startActivity(Intent(this@GenConfigActivity, GenConfigEditActivity::class.java).putExtra(GenConfigEditActivity.EXTRA_ID, e.id))
        }
        // Hidden on the default entry; refresh after saving redraws every card from the stored
        // state.
        if (!e.isDefault) action(R.string.gen_set_default) {
            GenConfig.addOrUpdate(this@GenConfigActivity, e.copy(isDefault = true))
            refresh()
        }
        action(R.string.btn_delete) { confirmDelete(e) }
        addView(actions)
    }

    /**
     * The key check comes before the busy check, so a missing key is reported even while another
     * test runs. A second tap during a test returns silently. The request itself runs on a
     * separate thread named gen-test.
     */
    private fun testEntry(e: GenConfig.Entry) {
        val key = GenConfig.keyOf(e)
        if (key.isBlank()) return toast(getString(R.string.gen_test_need_key))
        if (testing) return
        testing = true
        toast(getString(R.string.gen_testing))
        Thread(ActionRunnable(e, key, this, 0), "gen-test").start()
    }

    /**
     * Ui.dialog returns the dialog and its content box. Cancel only dismisses, while the delete
     * button's listener is given the dialog, this activity and the entry.
     */
    private fun confirmDelete(e: GenConfig.Entry) {
        val (dlg, box) = Ui.dialog(this, getString(R.string.gen_delete_title))
        box.addView(Ui.dialogText(this, getString(R.string.gen_delete_confirm, e.displayName.ifBlank { getString(R.string.gen_unnamed_vendor) })))
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        row.addView(Ui.dialogCancelBtn(this, getString(R.string.dialog_cancel)) { dlg.dismiss() },
            LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(8) })
        val ok = Ui.dangerBtn(this, getString(R.string.btn_delete)) {}
        ok.setOnClickListener(MultiClickListener2(dlg, this, e, 2))
        row.addView(ok, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(8) })
        box.addView(row)
        dlg.show()
    }

    /**
     * The field starts with the current cap. If the text does not parse as an Int (empty, or too
     * large), the cap is left unchanged, but the dialog still closes and the page refreshes.
     */
    private fun editQuota() {
        val (dlg, box) = Ui.dialog(this, getString(R.string.gen_quota_title))
        val input = Ui.input(this, GenConfig.quotaMax(this).toString()).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(GenConfig.quotaMax(this@GenConfigActivity).toString())
        }
        box.addView(input)
        box.addView(Ui.primaryBtn(this, getString(R.string.dialog_ok)) {
            input.text.toString().trim().toIntOrNull()?.let { GenConfig.setQuotaMax(this, it) }
            dlg.dismiss()
            refresh()
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        dlg.show()
    }

    /**
     * These live inside the class, so they can reach private members such as testing, toast and
     * refresh through the passed activity.
     */
    companion object {
        /** Entry card action buttons. */
        @JvmStatic
        fun onActionClick(fn: Function0<*>, v: View) {
            // Runs the action captured for the card button; the view argument is not used.
            fn.invoke()
        }

        @JvmStatic
        fun onAddEntryClick(act: GenConfigActivity, v: View) {
            // No EXTRA_ID is put, so the edit screen starts with no stored entry and shows its add
            // title.
            act.startActivity(Intent(act, GenConfigEditActivity::class.java))
        }

        /** Confirm button of the delete dialog. */
        @JvmStatic
        fun onEntryDialogClick(dlg: Dialog, act: GenConfigActivity, e: GenConfig.Entry, v: View) {
            // Deletes by id, then closes the dialog, confirms with a toast and redraws the list
            // without the entry.
            GenConfig.delete(act, e.id)
            dlg.dismiss()
            act.toast(act.getString(R.string.gen_deleted))
            act.refresh()
        }

        /** Worker: one test request with the entry's contract and key. */
        @JvmStatic
        fun runConnectionTest(e: GenConfig.Entry, key: String, act: GenConfigActivity) {
            // Blocking network call, made on the worker thread; only the resulting text is handed
            // to the UI thread.
            val result = GenTools.INSTANCE.testConnection(e, key)
            act.runOnUiThread(ActivityRunnable(act, result, 0))
        }

        @JvmStatic
        fun showTestResult(act: GenConfigActivity, result: String) {
            // Cleared before the lifecycle check, so the flag is reset even when no dialog can be
            // shown.
            act.testing = false
            if (act.isFinishing || act.isDestroyed) return
            val (dlg, box) = Ui.dialog(act, act.getString(R.string.gen_test), 0.7)
            // Selectable, so the returned answer can be copied out of the dialog.
            box.addView(Ui.dialogText(act, result).apply { gravity = Gravity.START; setTextIsSelectable(true) })
            box.addView(Ui.primaryBtn(act, act.getString(R.string.dialog_ok)) { dlg.dismiss() })
            dlg.show()
        }
    }
}
