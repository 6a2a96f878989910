/*
 * The SSH connection settings screen, opened from Settings: the list of SshConfigStore entries
 * (SshConfigListKt) and an editor dialog with the connection fields, the private key, and an
 * optional jump host. A private key is pasted or imported from a file; its field shows a folded
 * summary (KeyFieldState) with edit/collapse and delete buttons (DialogClickListener2). Tapping a
 * field's label focuses its input (MultiClickListener2). Save and cancel go through
 * SshEditClickListener, which hands the entered name to the editor's callback (null on cancel).
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Hosts both the connection list and the editor dialog. It keeps the configs snapshot from the
 * last load, so list row indexes and editor indexes refer to the same positions. It also keeps
 * pendingKey across the file picker round trip.
 */
class SshConfigActivity : Activity() {
    private lateinit var list: LinearLayout
    /**
     * Replaced on each refresh; showEditor, delete and save all index into this snapshot, so it
     * must match the list that was rendered.
     */
    private var configs: List<SshConfigStore.SshConfig> = emptyList()

    /** The key field waiting for the file picker's answer. */
    private var pendingKey: Triple<EditText, KeyFieldState, TextView>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = Ui.pageRoot(this)
        // The add button opens the editor with index -1, which getOrNull turns into a null old
        // config, so the dialog starts empty.
        root.addView(Ui.titleBar(this, getString(R.string.ssh_title), onAction = { bar ->
            bar.addView(Ui.lightBtn(this, getString(R.string.ssh_add)) { showEditor(-1) })
        }))
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(4), dp(16), dp(16)) }
        root.addView(ScrollView(this).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        // Fills the list from storage before the first frame is shown.
        refresh()
    }

    private fun dp(v: Int): Int = Ui.dp(this, v)

    /**
     * Always re-reads from SshConfigStore rather than reusing the in-memory list, so after a save
     * or delete the rows and their indexes follow exactly what was stored.
     */
    private fun refresh() {
        configs = SshConfigStore.load(this)
        renderConfigList(this, list, configs)
    }

    /** Editor for configs[index], or a new connection when index < 0. */
    internal fun showEditor(index: Int) {
        // getOrNull makes any index outside the snapshot (including -1) mean a new connection.
        val old = configs.getOrNull(index)
        val (dlg, form, footer) = Ui.dialogFixed(this, getString(if (old != null) R.string.ssh_edit else R.string.ssh_add), 0.85)
        val name = field(form, R.string.ssh_label_name, old?.name)
        val host = field(form, R.string.ssh_label_host, old?.host)
        // A new connection shows 22 in the port field; portOf later reads this text back.
        val port = field(form, R.string.ssh_label_port, (old?.port ?: 22).toString(), InputType.TYPE_CLASS_NUMBER)
        val user = field(form, R.string.ssh_label_user, old?.user)
        val pwd = field(form, R.string.ssh_label_pwd, old?.password, PASSWORD)
        // Key fields return a holder instead of a plain EditText, because the value saved is taken
        // from the holder's state, not from the text box.
        val key = keyField(form, R.string.ssh_label_key, old?.privateKey)
        val pass = field(form, R.string.ssh_label_passphrase, old?.passphrase, PASSWORD)
        form.addView(Ui.groupLabel(this, getString(R.string.ssh_proxy_section)))
        val pHost = field(form, R.string.ssh_label_proxy_host, old?.proxyHost)
        val pPort = field(form, R.string.ssh_label_proxy_port, (old?.proxyPort ?: 22).toString(), InputType.TYPE_CLASS_NUMBER)
        val pUser = field(form, R.string.ssh_label_proxy_user, old?.proxyUser)
        val pPwd = field(form, R.string.ssh_label_proxy_pwd, old?.proxyPassword, PASSWORD)
        val pKey = keyField(form, R.string.ssh_label_proxy_key, old?.proxyPrivateKey)
        val pPass = field(form, R.string.ssh_label_proxy_pass, old?.proxyPassphrase, PASSWORD)
        // Delete is offered only when editing an existing entry; it drops that position from the
        // snapshot, saves, closes and reloads.
        if (old != null) {
            form.addView(Ui.dangerBtn(this, getString(R.string.ssh_delete)) {
                SshConfigStore.save(this, configs.filterIndexed { i, _ -> i != index })
                dlg.dismiss()
                refresh()
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
        }

        // Receives the name field's text on save and null on cancel, and does all validation and
        // trimming itself. Name, host and user are required: if any is blank after trimming, a
        // toast is shown and the dialog stays open.
        val onDone: (String?) -> Unit = done@{ entered ->
            if (entered == null) { dlg.dismiss(); return@done }
            val n = entered.trim()
            val h = host.text.toString().trim()
            val u = user.text.toString().trim()
            if (n.isEmpty() || h.isEmpty() || u.isEmpty()) {
                Toast.makeText(this, R.string.ssh_toast_required, Toast.LENGTH_SHORT).show()
                return@done
            }
            // Password and passphrase fields go through opt, which keeps spaces and only turns an
            // empty field into null. Hosts, users and keys are trimmed first, so whitespace-only
            // values there become null.
            val cfg = SshConfigStore.SshConfig(
                n, h, portOf(port), u, opt(pwd), key.second.content?.trim()?.ifEmpty { null }, opt(pass),
                pHost.text.toString().trim().ifEmpty { null }, portOf(pPort), pUser.text.toString().trim().ifEmpty { null },
                opt(pPwd), pKey.second.content?.trim()?.ifEmpty { null }, opt(pPass),
            )
            // 同名连接被覆盖, 与 AI 添加连接时一致
            val next = configs.filterIndexed { i, c -> i != index && c.name != n }.toMutableList()
            // Filtering also removed any other entry with the new name, so next can be shorter
            // than index. Example: [A, B, C], editing C (index 2) and renaming it to A gives next
            // = [B], so index 2 is capped to 1 and the result is [B, A'].
            if (old != null) next.add(index.coerceAtMost(next.size), cfg) else next.add(cfg)
            SshConfigStore.save(this, next)
            dlg.dismiss()
            refresh()
        }
        val buttons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(12), 0, 0) }
        // Both buttons get an empty click lambda that is then replaced by an SshEditClickListener
        // on the name field. Cancel is built with kind 1 and save with kind 0.
        buttons.addView(Ui.dialogCancelBtn(this, getString(R.string.dialog_cancel)) {}.apply {
            setOnClickListener(SshEditClickListener(onDone, name, 1))
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(8) })
        buttons.addView(Ui.primaryBtn(this, getString(R.string.kb_save)) {}.apply {
            setOnClickListener(SshEditClickListener(onDone, name, 0))
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(8) })
        footer.addView(buttons)
        dlg.show()
    }

    // 标签 + 输入框; 点标签聚焦输入框
    private fun field(form: LinearLayout, label: Int, value: String?, type: Int = InputType.TYPE_CLASS_TEXT): EditText {
        val tv = Ui.fieldLabel(this, getString(label))
        val edit = Ui.input(this, getString(label)).apply {
            setText(value.orEmpty())
            setSingleLine()
            inputType = type
        }
        // The label's click listener is given this activity, the input and the label itself.
        tv.setOnClickListener(MultiClickListener2(this, edit, tv, 10))
        form.addView(tv)
        form.addView(edit)
        return edit
    }

    /** Private key field: folded summary, the text itself when unfolded, import/edit/delete buttons. */
    private fun keyField(form: LinearLayout, label: Int, value: String?): Triple<EditText, KeyFieldState, TextView> {
        form.addView(Ui.fieldLabel(this, getString(label)))
        val summary = Ui.itemSub(this, "")
        form.addView(summary)
        val edit = Ui.input(this, getString(label)).apply {
            setText(value.orEmpty())
            typeface = Typeface.MONOSPACE
            textSize = 11f
            minLines = 3
            maxLines = 8
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        form.addView(edit, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(6), 0, 0) }
        // Toggle text is left empty here because renderKey sets it from the fold flag.
        val toggle = Ui.lightBtn(this, "") {}
        val del = Ui.lightBtn(this, getString(R.string.btn_delete)) {}
        val state = KeyFieldState(value.orEmpty(), null, true, toggle, del, false)
        val holder = Triple(edit, state, summary)
        // The import button captures this field's holder, so a picked file fills the right one of
        // the two key fields (main or jump host).
        row.addView(Ui.lightBtn(this, getString(R.string.ssh_import)) { pickKeyFile(holder) })
        for (b in listOf(toggle, del)) {
            // The same DialogClickListener2 is attached to both buttons; onKeyActionClick tells
            // them apart by comparing the clicked view with state.delBtn.
            b.setOnClickListener(DialogClickListener2(this, edit, state, summary, 2))
            row.addView(b, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) })
        }
        form.addView(row)
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Hand edits become the new content and drop the file name, so the summary switches
            // from the file label to a character count. Writes made through setKeyText are skipped
            // via suppress.
            override fun afterTextChanged(s: Editable?) {
                if (state.suppress) return
                state.content = s?.toString().orEmpty()
                state.fileName = null
                renderKey(edit, state, summary)
            }
        })
        // Draws the initial summary, visibility and button text before the dialog is shown.
        renderKey(edit, state, summary)
        return holder
    }

    /**
     * Summary rules: a blank key shows a dash; an imported key shows its file name; typed text
     * shows its trimmed length in characters. When folded, the text box is hidden and the toggle
     * offers edit; otherwise it offers collapse. Delete shows only when there is a key.
     */
    private fun renderKey(edit: EditText, state: KeyFieldState, summary: TextView) {
        val content = state.content.orEmpty()
        summary.text = when {
            content.isBlank() -> "—"
            state.fileName != null -> getString(R.string.ssh_key_file_label, state.fileName)
            else -> getString(R.string.ssh_key_file_label, "${content.trim().length} 字符")
        }
        edit.visibility = if (state.folded) View.GONE else View.VISIBLE
        state.toggleBtn?.text = getString(if (state.folded) R.string.btn_edit else R.string.br_collapse)
        state.delBtn?.visibility = if (content.isBlank()) View.GONE else View.VISIBLE
    }

    /**
     * EditText.setText runs the TextWatcher synchronously. Raising suppress around the call keeps
     * the watcher from overwriting content and clearing fileName, so callers must set the state
     * themselves.
     */
    private fun setKeyText(edit: EditText, state: KeyFieldState, text: String) {
        state.suppress = true
        edit.setText(text)
        state.suppress = false
    }

    private fun pickKeyFile(holder: Triple<EditText, KeyFieldState, TextView>) {
        // Stored before launching, because the result arrives in onActivityResult, which only has
        // the request code. It is cleared again if no picker can be started.
        pendingKey = holder
        try {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQ_KEY)
        } catch (e: Exception) {
            pendingKey = null
            Toast.makeText(this, R.string.ssh_err_read, Toast.LENGTH_SHORT).show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_KEY) return
        // Results without a pending field are ignored. pendingKey is cleared before the data
        // check, so a cancelled pick does not leave a stale target.
        val (edit, state, summary) = pendingKey ?: return
        pendingKey = null
        val uri = data?.data ?: return
        val text = try {
            // Null when the resolver returns no stream or reading throws; at most MAX_KEY bytes
            // are decoded as UTF-8.
            contentResolver.openInputStream(uri)?.use { String(readCapped(it), Charsets.UTF_8) }
        } catch (_: Exception) { null }
        when {
            text == null -> Toast.makeText(this, R.string.ssh_err_read, Toast.LENGTH_SHORT).show()
            text.isBlank() -> Toast.makeText(this, R.string.ssh_err_empty, Toast.LENGTH_SHORT).show()
            else -> {
                // The watcher is suppressed during this write, so content and fileName are set by
                // hand next. The key is folded so only the file name shows.
                setKeyText(edit, state, text.trim())
                state.content = text.trim()
                state.fileName = displayName(uri)
                state.folded = true
                renderKey(edit, state, summary)
                Toast.makeText(this, R.string.ssh_toast_key_imported, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Tries the provider's display name first, then the URI's last path segment, and finally the
     * literal "key".
     */
    private fun displayName(uri: Uri): String =
        try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (_: Exception) { null } ?: uri.lastPathSegment ?: "key"

    companion object {
        /**
         * Request code that onActivityResult checks to recognise the key picker's answer.
         */
        private const val REQ_KEY = 81
        /**
         * Cap of 64 KiB on bytes read from a key file; longer files are cut at this size.
         */
        private const val MAX_KEY = 64 * 1024
        private const val PASSWORD = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

        /**
         * Not trimmed, so a password of spaces is kept; only an empty field becomes null.
         */
        private fun opt(e: EditText): String? = e.text.toString().ifEmpty { null }

        /**
         * Falls back to 22 for empty, non-numeric or out-of-range text. For example, " 2222 "
         * gives 2222, while "0" or "70000" gives 22.
         */
        private fun portOf(e: EditText): Int = e.text.toString().trim().toIntOrNull()?.takeIf { it in 1..65535 } ?: 22

        private fun readCapped(input: java.io.InputStream): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            val buf = ByteArray(8192)
            // Each read asks for at most the room left under MAX_KEY, so the buffer never grows
            // past the cap. The loop ends at the cap or at end of stream. A 70,000-byte file
            // yields 65,536 bytes.
            while (out.size() < MAX_KEY) {
                val n = input.read(buf, 0, minOf(buf.size, MAX_KEY - out.size()))
                if (n < 0) break
                out.write(buf, 0, n)
            }
            return out.toByteArray()
        }

        /** Save: the entered name goes to the editor's callback. */
        @JvmStatic
        fun onEditConfirm(onDone: Function1<String?, Unit>, input: EditText, v: View) {
            // The raw text is passed on; trimming and the required-field check happen in the
            // editor's onDone.
            onDone.invoke(input.text.toString())
        }

        /** Cancel: hides the keyboard and tells the callback with null. */
        @JvmStatic
        fun onEditCancel(onDone: Function1<String?, Unit>, input: EditText, v: View) {
            (input.context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(input.windowToken, 0)
            // Null makes onDone dismiss the dialog without saving.
            onDone.invoke(null)
        }

        /** A field label's tap focuses its input and opens the keyboard. */
        @JvmStatic
        fun onFieldRowClick(act: SshConfigActivity, edit: EditText, label: TextView, v: View) {
            edit.requestFocus()
            // Puts the cursor after the existing text instead of at the start.
            edit.setSelection(edit.text.length)
            (act.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT)
        }

        /** Key field buttons: delete clears the key; the other one folds or unfolds the text. */
        @JvmStatic
        fun onKeyActionClick(act: SshConfigActivity, edit: EditText, state: KeyFieldState, summary: TextView, v: View) {
            if (v === state.delBtn) {
                act.setKeyText(edit, state, "")
                state.content = ""
                state.fileName = null
                state.folded = true
            } else {
                state.folded = !state.folded
                if (!state.folded) edit.requestFocus()
            }
            act.renderKey(edit, state, summary)
        }
    }
}
