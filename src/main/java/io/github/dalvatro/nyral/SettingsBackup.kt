/*
 * Backup and restore dialogs of the settings screen; BackupManager does the packing. Backup: an
 * optional password typed twice, then the user creates the target file (ACTION_CREATE_DOCUMENT)
 * and SettingsActivity.onUriResult writes the archive. Restore: the user picks a file
 * (ACTION_OPEN_DOCUMENT), SettingsActivity.onUriPicked copies it; an encrypted archive asks for its
 * password (runRestorePassword), a plain zip must carry this app's manifest and no database newer
 * than the installed one (checkArchive), then a confirmation (runConfirmRestore) starts the
 * restore on a worker thread (ActionRunnable kind 2 → restoreBackup), after which the app restarts
 * (SettingsConfirmTask kind 0 → runRestartApp). Results from worker threads come back as toasts
 * (SettingsBackupTask kind 0 → showToast).
 */
package io.github.dalvatro.nyral

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Toast on the UI thread for the worker-thread steps (SettingsBackupTask kind 0). */
fun showToast(act: SettingsActivity, text: String) {
    if (act.isFinishing || act.isDestroyed) return
    Toast.makeText(act, text, Toast.LENGTH_LONG).show()
}

/** OK button of the backup dialogs (AiBubbleActionClickListener kind 16). */
fun runOkClick(onOk: Function0<*>, v: View) {
    onOk.invoke()
}

private fun passwordInput(act: SettingsActivity, hint: String): EditText = Ui.input(act, hint).apply {
    setSingleLine(true)
    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
}

/** Cancel + OK row at the bottom of a dialog; OK runs through the shared dispatcher. */
internal fun buttonRow(act: SettingsActivity, okText: String, onCancel: () -> Unit, onOk: () -> Unit): LinearLayout =
    LinearLayout(act).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(Ui.dialogCancelBtn(act, act.getString(R.string.dialog_cancel), onCancel),
            LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = Ui.dp(act, 8) })
        addView(Ui.primaryBtn(act, okText) {}.apply { setOnClickListener(AiBubbleActionClickListener(onOk, 16)) },
            LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = Ui.dp(act, 8) })
    }

internal fun spaced(act: SettingsActivity) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(act, 10) }

/** Backup dialog: optional password (typed twice), then the target file. */
internal fun showBackupDialog(act: SettingsActivity) {
    val (dlg, inner) = Ui.dialog(act, act.getString(R.string.backup_title))
    inner.addView(Ui.dialogText(act, act.getString(R.string.backup_hint)))
    val pw1 = passwordInput(act, act.getString(R.string.backup_pw_hint))
    val pw2 = passwordInput(act, act.getString(R.string.backup_pw2_hint))
    inner.addView(pw1, LinearLayout.LayoutParams(-1, -2))
    inner.addView(pw2, spaced(act))
    inner.addView(buttonRow(act, act.getString(R.string.backup_start), { dlg.dismiss() }) {
        val a = pw1.text.toString()
        val b = pw2.text.toString()
        if (a != b) {
            showToast(act, act.getString(R.string.backup_pw_mismatch))
            return@buttonRow
        }
        act.pendingBackupPassword = a.ifBlank { null }
        dlg.dismiss()
        val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())
        val pick = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/octet-stream"
            putExtra(Intent.EXTRA_TITLE, act.getString(R.string.backup_file_name, stamp))
        }
        try {
            @Suppress("DEPRECATION")
            act.startActivityForResult(pick, SettingsActivity.REQ_BACKUP)
        } catch (_: Exception) {
            act.pendingBackupPassword = null
            showToast(act, act.getString(R.string.backup_cant_write))
        }
    }, spaced(act))
    dlg.show()
}

/** Restore: lets the user pick the archive. */
internal fun pickRestoreFile(act: SettingsActivity) {
    val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "*/*"
    }
    try {
        @Suppress("DEPRECATION")
        act.startActivityForResult(pick, SettingsActivity.REQ_RESTORE)
    } catch (_: Exception) {
        showToast(act, act.getString(R.string.backup_cant_read))
    }
}

/**
 * Worker thread: a plain archive must be this app's and must not hold a database newer than the
 * installed one; then the confirmation is shown (SettingsBackupTask default kind).
 */
internal fun checkArchive(act: SettingsActivity, zip: File) {
    if (BackupManager.manifestOf(zip) == null) {
        zip.delete()
        act.runOnUiThread(SettingsBackupTask(act, act.getString(R.string.backup_not_ours), 0))
        return
    }
    val tooNew = BackupManager.findTooNewDb(act, zip)
    if (tooNew != null) {
        zip.delete()
        act.runOnUiThread(SettingsBackupTask(act, act.getString(R.string.backup_too_new, tooNew), 0))
        return
    }
    act.runOnUiThread(SettingsBackupTask(act, zip.path, 1))
}

/** Password prompt for an encrypted archive (SettingsConfirmTask default kind). */
fun runRestorePassword(act: SettingsActivity) {
    val raw = act.pendingRestoreFile
    if (raw == null || !raw.isFile) {
        showToast(act, act.getString(R.string.backup_file_gone))
        return
    }
    val (dlg, inner) = Ui.dialog(act, act.getString(R.string.backup_pw_title))
    val pw = passwordInput(act, act.getString(R.string.backup_pw_hint))
    inner.addView(pw, LinearLayout.LayoutParams(-1, -2))
    inner.addView(buttonRow(act, act.getString(R.string.dialog_ok), {
        dlg.dismiss()
        raw.delete()
        act.pendingRestoreFile = null
    }) {
        val password = pw.text.toString()
        if (password.isEmpty()) {
            showToast(act, act.getString(R.string.backup_pw_needed))
            return@buttonRow
        }
        dlg.dismiss()
        Thread({
            val zip = File(act.cacheDir, "restore_plain.zip")
            if (BackupManager.decryptToFile(raw, password, zip)) {
                raw.delete()
                act.pendingRestoreFile = null
                checkArchive(act, zip)
            } else {
                // The copy stays, so the prompt can be opened again with another password.
                act.runOnUiThread(SettingsBackupTask(act, act.getString(R.string.backup_pw_wrong), 0))
                act.runOnUiThread(SettingsConfirmTask(act, 1))
            }
        }, "nyral-restore-decrypt").start()
    }, spaced(act))
    dlg.show()
}

/** Last confirmation before the data is overwritten (SettingsBackupTask default kind). */
fun runConfirmRestore(act: SettingsActivity, path: String) {
    val (dlg, inner) = Ui.dialog(act, act.getString(R.string.backup_confirm_title))
    inner.addView(Ui.dialogText(act, act.getString(R.string.backup_restore_warn)))
    inner.addView(buttonRow(act, act.getString(R.string.settings_restore), {
        dlg.dismiss()
        File(path).delete()
    }) {
        dlg.dismiss()
        Thread(ActionRunnable(act, path, act, 2), "nyral-restore-run").start()
    }, spaced(act))
    dlg.show()
}

/**
 * Worker thread (ActionRunnable kind 2): writes the archive back over the app's data; act gives
 * the context, host receives the results. On success the app restarts shortly after the toast.
 */
fun restoreBackup(act: SettingsActivity, host: SettingsActivity, path: String) {
    val zip = File(path)
    if (!zip.isFile) {
        host.runOnUiThread(SettingsBackupTask(host, act.getString(R.string.backup_file_gone), 0))
        return
    }
    val report = BackupManager.restore(act.applicationContext, zip)
    zip.delete()
    if (!report.ok) {
        host.runOnUiThread(SettingsBackupTask(host, report.message, 0))
        return
    }
    host.runOnUiThread(SettingsBackupTask(host, act.getString(R.string.backup_restore_restart), 0))
    Handler(Looper.getMainLooper()).postDelayed(SettingsConfirmTask(host, 0), 1500)
}

/** Restarts the app so the restored data is loaded (SettingsConfirmTask kind 0). */
fun runRestartApp(act: SettingsActivity) {
    BackupManager.restartApp(act)
}
