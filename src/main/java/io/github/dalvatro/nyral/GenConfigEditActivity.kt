/*
 * Adds or edits one image generation provider (GenConfig.Entry; the id comes in EXTRA_ID, none
 * for a new one). A pasted example request can be parsed locally (GenConfig.parseExample, then
 * inferContractFromUrl and refineContractByModel) to fill the contract fields; the fields can
 * also be set by hand. The key is stored encrypted and kept as is when left empty. A connection
 * test runs GenTools.testConnection on a worker (ActionRunnable 8, answer via ActivityRunnable 10).
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.UUID

/**
 * onCreate looks up the stored entry for EXTRA_ID, seeds base from its contract, builds the form
 * and fills it through fill. autoParse replaces base and refills the same fields. contract() lays
 * the trimmed field texts over base, and entry() wraps that contract in an Entry, so test and save
 * both work from the form's current state. The key field is never prefilled. A typed key is
 * attached only when non-empty, so an empty field leaves any stored key as it was.
 */
class GenConfigEditActivity : Activity() {
    /**
     * Null when no id was passed or no stored entry matched it; in both cases the screen acts as
     * "add".
     */
    private var old: GenConfig.Entry? = null
    /** Contract the fields start from: the stored one, or the last auto-parse result. */
    private var base = GenConfig.GenContract()
    private lateinit var display: EditText
    private lateinit var endpoint: EditText
    private lateinit var model: EditText
    private lateinit var auth: EditText
    private lateinit var imagePath: EditText
    private lateinit var sep: EditText
    private lateinit var submit: EditText
    private lateinit var poll: EditText
    private lateinit var key: EditText
    private lateinit var result: TextView
    /**
     * Set in test before the worker starts; only showTestResult clears it.
     */
    private var testing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        old = intent.getStringExtra(EXTRA_ID)?.let { GenConfig.entryById(this, it) }
        // Must run before fill and contract(): fields the form does not show fall back to this
        // base.
        old?.let { base = it.contract }
        val root = Ui.pageRoot(this)
        root.addView(Ui.titleBar(this, getString(if (old != null) R.string.gen_edit_edit else R.string.gen_edit_add)))
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, dp(16), dp(24)) }

        form.addView(Ui.groupLabel(this, getString(R.string.gen_edit_paste_title)))
        val example = Ui.input(this, getString(R.string.gen_edit_example_hint)).apply {
            minLines = 4; maxLines = 10; textSize = 12f
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        form.addView(example)
        // Reads the example text at tap time, not when the button is built.
        form.addView(Ui.lightBtn(this, getString(R.string.gen_auto_parse)) { autoParse(example.text.toString()) },
            LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(8) })

        form.addView(Ui.groupLabel(this, getString(R.string.gen_edit_proto_title)))
        display = field(form, R.string.gen_f_display, R.string.gen_f_display_hint)
        endpoint = field(form, R.string.gen_f_endpoint, R.string.gen_f_endpoint_hint)
        model = field(form, R.string.gen_f_model, R.string.gen_f_model_hint)
        auth = field(form, R.string.gen_f_auth, R.string.gen_f_auth_hint)
        imagePath = field(form, R.string.gen_f_image_path, R.string.gen_f_image_path_hint)
        sep = field(form, R.string.gen_f_sep, R.string.gen_f_sep_hint)
        submit = field(form, R.string.gen_async_endpoint, R.string.gen_async_hint)
        poll = field(form, R.string.gen_f_poll, R.string.gen_f_poll_hint)
        form.addView(Ui.fieldLabel(this, "API Key"))
        key = Ui.input(this, getString(R.string.gen_key_hint)).apply {
            setSingleLine()
            // The password variation masks the typed key.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        form.addView(key)
        form.addView(Ui.hint(this, getString(R.string.gen_key_note)))
        // Runs only when editing; in add mode the fields stay empty and show their hints.
        old?.let { fill(it.displayName, it.contract) }

        // Hidden until the first test writes progress or an answer into it.
        result = Ui.hint(this, "").apply { visibility = View.GONE; setTextIsSelectable(true) }
        form.addView(result, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(16), 0, 0) }
        row.addView(Ui.lightBtn(this, getString(R.string.gen_test_conn)) { test() }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(8) })
        row.addView(Ui.primaryBtn(this, getString(R.string.kb_save)) { save() }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(8) })
        form.addView(row)
        root.addView(ScrollView(this).apply { addView(form) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
    }

    private fun dp(v: Int): Int = Ui.dp(this, v)

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * Appends a label and a single-line input to the form, so the call order above sets the
     * on-screen order.
     */
    private fun field(form: LinearLayout, label: Int, hint: Int): EditText {
        form.addView(Ui.fieldLabel(this, getString(label)))
        val e = Ui.input(this, getString(hint)).apply { setSingleLine() }
        form.addView(e)
        return e
    }

    private fun fill(name: String, c: GenConfig.GenContract) {
        // A blank stored name falls back to the contract's own displayName.
        display.setText(name.ifBlank { c.displayName })
        endpoint.setText(c.endpoint)
        model.setText(c.modelId)
        auth.setText(c.authHeaderName)
        imagePath.setText(c.imageUrlPath)
        sep.setText(c.sizeSeparator)
        submit.setText(c.submitEndpoint)
        poll.setText(c.pollEndpoint)
    }

    /** Local parse of a pasted example: its URL picks the platform, its model may refine it. */
    private fun autoParse(text: String) {
        // Each failure (blank paste, no URL found, URL matching no known platform) shows its own
        // toast and returns early. The first value from parseExample is ignored.
        if (text.isBlank()) return toast(getString(R.string.gen_paste_first))
        val (_, m, url) = GenConfig.parseExample(text)
        if (url.isBlank()) return toast(getString(R.string.gen_parse_fail))
        val inferred = GenConfig.inferContractFromUrl(url) ?: return toast(getString(R.string.gen_unknown_platform))
        // A model found in the example overrides the refined contract's modelId: with m = "x",
        // modelId becomes "x". With a blank m, the refined value is kept.
        val c = GenConfig.refineContractByModel(inferred, m).let { if (m.isNotBlank()) it.copy(modelId = m) else it }
        base = c
        // Passes the typed display name, so fill keeps it; only a blank one is replaced by the
        // parsed name.
        fill(display.text.toString().trim(), c)
        toast(getString(R.string.gen_parsed, c.displayName))
    }

    // 表单 → 契约: 未出现在表单里的字段沿用 base
    private fun contract(): GenConfig.GenContract {
        val s = submit.text.toString().trim()
        // Blank auth becomes "Authorization", and a blank image path becomes "data[0].url". Blank
        // name and separator come from base. Endpoint, model, submit and poll are taken as typed,
        // even when blank. A non-empty submit endpoint switches mode to "async", an empty one to
        // "sync".
        return base.copy(
            displayName = display.text.toString().trim().ifEmpty { base.displayName },
            endpoint = endpoint.text.toString().trim(),
            modelId = model.text.toString().trim(),
            authHeaderName = auth.text.toString().trim().ifEmpty { "Authorization" },
            imageUrlPath = imagePath.text.toString().trim().ifEmpty { "data[0].url" },
            sizeSeparator = sep.text.toString().trim().ifEmpty { base.sizeSeparator },
            submitEndpoint = s,
            pollEndpoint = poll.text.toString().trim(),
            mode = if (s.isNotEmpty()) "async" else "sync",
        )
    }

    /**
     * When editing, the copy keeps the old id and every field not named here, such as enabled and
     * isDefault. A new entry gets a random UUID and becomes the default only when no entries are
     * stored yet.
     */
    private fun entry(): GenConfig.Entry {
        val c = contract()
        val prev = old
        val e = prev?.copy(displayName = c.displayName, contract = c)
            ?: GenConfig.Entry(UUID.randomUUID().toString(), c.displayName, contract = c,
                isDefault = GenConfig.configs(this).isEmpty())
        val k = key.text.toString().trim()
        return if (k.isNotEmpty()) GenConfig.entryWithKey(e, k) else e
    }

    private fun test() {
        if (testing) return
        val e = entry()
        // A typed key wins; otherwise the key already stored on the entry is used for the test.
        val k = key.text.toString().trim().ifEmpty { GenConfig.keyOf(e) }
        if (k.isBlank()) return toast(getString(R.string.gen_key_first))
        // An entry needs at least one endpoint: the sync endpoint or the async submit endpoint.
        if (e.contract.endpoint.isBlank() && e.contract.submitEndpoint.isBlank()) return toast(getString(R.string.gen_endpoint_empty))
        testing = true
        result.visibility = View.VISIBLE
        // Async contracts get the longer waiting message.
        result.text = getString(if (e.contract.mode == "async") R.string.gen_testing_long else R.string.gen_testing)
        Thread(ActionRunnable(e, k, this, 8), "gen-edit-test").start()
    }

    private fun save() {
        val e = entry()
        // Same endpoint rule as test; nothing is stored when both endpoints are blank.
        if (e.contract.endpoint.isBlank() && e.contract.submitEndpoint.isBlank()) return toast(getString(R.string.gen_endpoint_required))
        GenConfig.addOrUpdate(this, e)
        toast(getString(R.string.gen_saved))
        // GenConfigActivity's onResume refresh then shows the saved entry.
        finish()
    }

    companion object {
        /**
         * GenConfigActivity puts the entry's id under this key; without it, the screen adds a new
         * entry.
         */
        const val EXTRA_ID = "id"

        /** Worker: GenTools' test with the form's contract and key. */
        @JvmStatic
        fun runConnectionTest(e: GenConfig.Entry, key: String, act: GenConfigEditActivity) {
            // Blocking call on the worker thread; the text is posted back through runOnUiThread.
            val text = GenTools.INSTANCE.testConnection(e, key)
            act.runOnUiThread(ActivityRunnable(act, text, 10))
        }

        @JvmStatic
        fun showTestResult(act: GenConfigEditActivity, text: String) {
            // Clearing the flag lets the next test start; the answer replaces the progress text in
            // the same view.
            act.testing = false
            act.result.visibility = View.VISIBLE
            act.result.text = text
        }
    }
}
