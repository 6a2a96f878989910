/*
 * The settings hub, built in code: grouped cards of rows that open the other settings screens
 * (model, memory, generation, SSH, MCP, files, logs, security, permissions, appearance, about...),
 * the voice card, the token statistics, backup and restore, two root-only switches (system
 * animations, slow-motion ball) and the debug server card (SettingsDebug.kt). Navigation rows carry the class name of their screen in their tag
 * and share one listener (CallbackClickListener kind 10 → onSettingsItemClick); rows that show a
 * status re-read it on every resume. The Storage Access Framework answers for backup and restore
 * come back through onActivityResult and are handled off the UI thread (SettingsUriTask).
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import java.io.File

class SettingsActivity : Activity() {

    /** Status refreshers of the rows, run on every resume. */
    internal val refreshers = mutableListOf<() -> Unit>()

    /** Password chosen in the backup dialog, kept until the target file is picked (null = none). */
    internal var pendingBackupPassword: String? = null

    /** Encrypted archive copied from the picked file, waiting for its password. */
    internal var pendingRestoreFile: File? = null

    /** The open token statistics dialog, closed after a reset. */
    internal var statsDialog: Dialog? = null

    private fun dp(v: Int) = Ui.dp(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pendingBackupPassword = savedInstanceState?.getString(KEY_BACKUP_PASSWORD)
        ApiConfig.init(this)
        Ui.statusBar(this)
        val root = Ui.pageRoot(this)
        root.addView(Ui.titleBar(this, getString(R.string.settings_title)))
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(4), dp(16), dp(24))
        }
        root.addView(ScrollView(this).apply { addView(content) }, LinearLayout.LayoutParams(-1, 0, 1f))

        group(content, R.string.settings_group_model,
            navRow(this, R.drawable.ic_settings_model, getString(R.string.settings_model_config), { modelStatus(this) },
                "ModelConfigActivity", "ModelEditActivity"),
            navRow(this, R.drawable.ic_settings_mem_model, getString(R.string.settings_mem_model),
                { getString(R.string.settings_mem_model_sub) }, "MemModelConfigActivity"),
            navRow(this, R.drawable.ic_settings_gen, getString(R.string.settings_gen_config), null, "GenConfigActivity"))

        group(content, R.string.settings_group_ai,
            navRow(this, R.drawable.ic_settings_memory, getString(R.string.settings_memory), { memoryStatus(this) },
                "MemoryListActivity"),
            navRow(this, R.drawable.ic_settings_memory_index, getString(R.string.settings_memory_index),
                { summaryStatus(this) }, MemorySummaryActivity::class.java.simpleName),
            navRow(this, R.drawable.ic_appr_kb, getString(R.string.kb_title), null,
                KnowledgeBaseActivity::class.java.simpleName),
            navRow(this, R.drawable.ic_perm_alarm, getString(R.string.timer_title), null,
                TimerTaskActivity::class.java.simpleName))

        group(content, R.string.settings_group_conn,
            navRow(this, R.drawable.ic_settings_ssh, getString(R.string.settings_ssh_config), null, "SshConfigActivity"),
            navRow(this, R.drawable.ic_settings_mcp, getString(R.string.settings_mcp), { mcpStatus(this) },
                "McpConfigActivity"))

        content.addView(Ui.groupLabel(this, getString(R.string.settings_group_voice)))
        content.addView(buildVoiceCard(this))

        group(content, R.string.settings_group_data,
            actionRow(this, R.drawable.ic_settings_token, getString(R.string.settings_token), { tokenStatus(this) }) {
                showTokenStats(this)
            },
            navRow(this, R.drawable.ic_perm_folder, getString(R.string.settings_files), null, "FileListActivity"),
            actionRow(this, R.drawable.ic_settings_upload, getString(R.string.settings_backup), null) { showBackupDialog(this) },
            actionRow(this, R.drawable.ic_settings_restore, getString(R.string.settings_restore), null) { pickRestoreFile(this) },
            navRow(this, R.drawable.ic_settings_log, getString(R.string.settings_log), null, LogActivity::class.java.simpleName))

        group(content, R.string.settings_group_other,
            navRow(this, R.drawable.ic_appr_theme, getString(R.string.appr_01), null,
                AppearanceActivity::class.java.simpleName),
            navRow(this, R.drawable.ic_settings_security, getString(R.string.sec_center_title), { securityStatus(this) },
                SecurityCenterActivity::class.java.simpleName),
            navRow(this, R.drawable.ic_settings_perm, getString(R.string.settings_perm), { permStatus(this) },
                PermissionsActivity::class.java.simpleName),
            buildAnimScaleRow(this),
            buildSlowBallRow(this),
            navRow(this, R.drawable.ic_settings_doc, getString(R.string.doc_title), null,
                DocPlaceholderActivity::class.java.simpleName),
            navRow(this, R.drawable.ic_settings_about, getString(R.string.settings_about), null,
                AboutActivity::class.java.simpleName))
        addDebugCard(this, content)

        setContentView(root)
    }

    /** One group: a label and a card holding the rows, with dividers between them. */
    private fun group(content: LinearLayout, labelRes: Int, vararg rows: View) {
        content.addView(Ui.groupLabel(this, getString(labelRes)))
        val card = Ui.card(this)
        rows.forEachIndexed { i, r ->
            if (i > 0) card.addView(Ui.divider(this, 52))
            card.addView(r)
        }
        content.addView(card)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_BACKUP_PASSWORD, pendingBackupPassword)
    }

    override fun onResume() {
        super.onResume()
        refreshers.forEach { it() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) {
            if (requestCode == REQ_BACKUP) pendingBackupPassword = null
            return
        }
        when (requestCode) {
            REQ_RESTORE -> Thread(SettingsUriTask(this, uri, 0), "nyral-restore").start()
            REQ_BACKUP -> Thread(SettingsUriTask(this, uri, 1), "nyral-backup").start()
        }
    }

    companion object {
        internal const val REQ_BACKUP = 4101
        internal const val REQ_RESTORE = 4102
        private const val KEY_BACKUP_PASSWORD = "pending_backup_password"

        /**
         * The restore source was picked (worker thread): copies it into the cache, then asks for
         * the password of an encrypted archive or checks a plain one before the confirmation.
         */
        @JvmStatic
        fun onUriPicked(act: SettingsActivity, uri: Uri?) {
            if (uri == null) return
            val raw = File(act.cacheDir, "restore_src.bin")
            try {
                val input = act.contentResolver.openInputStream(uri)
                if (input == null) {
                    act.runOnUiThread(SettingsBackupTask(act, act.getString(R.string.backup_cant_read), 0))
                    return
                }
                input.use { i -> raw.outputStream().use { i.copyTo(it) } }
            } catch (e: Exception) {
                act.runOnUiThread(SettingsBackupTask(act, act.getString(R.string.backup_read_failed, e.message ?: "null"), 0))
                return
            }
            when (BackupManager.archiveKind(raw)) {
                0 -> checkArchive(act, raw)
                1 -> {
                    act.pendingRestoreFile = raw
                    act.runOnUiThread(SettingsConfirmTask(act, 1))
                }
                else -> {
                    raw.delete()
                    act.runOnUiThread(SettingsBackupTask(act, act.getString(R.string.backup_not_ours), 0))
                }
            }
        }

        /** The backup target was created (worker thread): writes the archive into it. */
        @JvmStatic
        fun onUriResult(act: SettingsActivity, uri: Uri?) {
            val password = act.pendingBackupPassword
            act.pendingBackupPassword = null
            if (uri == null) return
            val msg = try {
                val out = act.contentResolver.openOutputStream(uri)
                if (out == null) act.getString(R.string.backup_cant_write)
                else out.use { BackupManager.backup(act, password, it).message }
            } catch (e: Exception) {
                act.getString(R.string.backup_failed, e.message ?: "null")
            }
            act.runOnUiThread(SettingsBackupTask(act, msg, 0))
        }

        /**
         * A navigation row was tapped: opens the first screen named in the row's tag
         * ("A|B" lists fallbacks) that this app declares.
         */
        @JvmStatic
        fun onSettingsItemClick(act: SettingsActivity, v: View) {
            val names = (v.tag as? String)?.split('|')?.filter { it.isNotBlank() } ?: return
            AiBubbleMotionKt.tapFeel(v)
            val pkg = SettingsActivity::class.java.`package`?.name ?: act.packageName
            val intents = names.map { Intent().setClassName(act, "$pkg.$it") }
            val target = intents.firstOrNull { act.packageManager.resolveActivity(it, 0) != null } ?: intents.last()
            try {
                act.startActivity(target)
            } catch (e: Exception) {
                LogStore.w("main", "settings: cannot open ${target.component?.className}: ${e.message}")
            }
        }
    }
}
