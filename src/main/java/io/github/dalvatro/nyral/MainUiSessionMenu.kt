/*
 * Builds three modal dialogs for one session row: a context menu that toggles pinning or hands off
 * to rename or delete, a rename form, and a delete confirmation. Each action button dismisses its
 * dialog, writes through db, then calls refreshSessionList so the list shows the change. Rename
 * and delete also update MainActivity state (currentSessionTitle, currentSessionId) when the
 * affected session is the one currently open.
 */
package io.github.dalvatro.nyral

import android.widget.LinearLayout
import android.widget.Toast

// Session action dialogs: delete / rename / context menu. Presentation only;
// the dialog and button helpers are extensions on Ui.

fun MainActivity.confirmDeleteSession(s: MemoryDb.SessionInfo) {
    val (dlg, c) = Ui.dialog(this, getString(R.string.mui_delete_session))
    c.addView(Ui.dialogText(this, getString(R.string.mui_dlg_confirm_delete, s.title)))
    c.addView(
        Ui.dangerBtn(this, getString(R.string.mui_delete)) {
            dlg.dismiss()
            // Timer sessions: unbind the timer task from this session and audit it before deleting.
            if (s.kind == 1) {
                TimerTaskDb(this).unbindSessionBySessionId(s.id)
                SecurityConfig.audit(this, "timer_task_session_unbind", getString(R.string.timer_unbound_msg, s.id), "ui_user", "timer_task")
            }
            // Compared before deleting, so the blank-session reset below runs only when the
            // removed session was the open one.
            val wasCur = currentSessionId == s.id
            MemoryDbDiagKt.deleteSession(db, s.id)
            if (wasCur) {  // Deleted the current session: start a blank one.
                // Cleared before startNewSession runs, so no activity state still points at the
                // deleted id.
                currentSessionId = null; currentSaved = true
                startNewSession()
            }
            refreshSessionList()
            Toast.makeText(this, getString(R.string.mui_toast_deleted), Toast.LENGTH_SHORT).show()
        },
        LinearLayout.LayoutParams(-1, -2),
    )
    c.addView(
        Ui.dialogCancelBtn(this, getString(R.string.mui_cancel)) { dlg.dismiss() },
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) },
    )
    dlg.show()
}

fun MainActivity.showRenameDialog(s: MemoryDb.SessionInfo) {
    val (dlg, c) = Ui.dialog(this, getString(R.string.mui_dlg_rename))
    c.addView(Ui.fieldLabel(this, getString(R.string.mui_field_new_name)))
    // The field is prefilled with the current title, so saving without edits writes the same name
    // back.
    val et = Ui.input(this, getString(R.string.mui_hint_input_name)).apply { setText(s.title) }
    c.addView(et, LinearLayout.LayoutParams(-1, -2))
    c.addView(
        Ui.primaryBtn(this, getString(R.string.mui_save)) {
            // Trimming makes a whitespace-only entry such as "   " count as empty; that shows the
            // toast and leaves the dialog open for another try.
            val name = et.text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(this, getString(R.string.mui_toast_name_empty), Toast.LENGTH_SHORT).show()
            } else {
                dlg.dismiss()
                db.renameSession(s.id, name)
                // Only the open session's in-memory title needs patching; other rows pick up the
                // new name from refreshSessionList.
                if (currentSessionId == s.id) currentSessionTitle = name
                refreshSessionList()
                Toast.makeText(this, getString(R.string.mui_toast_renamed), Toast.LENGTH_SHORT).show()
            }
        },
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) },
    )
    c.addView(
        Ui.dialogCancelBtn(this, getString(R.string.mui_cancel)) { dlg.dismiss() },
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) },
    )
    dlg.show()
}

fun MainActivity.showSessionMenu(s: MemoryDb.SessionInfo) {
    val (dlg, c) = Ui.dialog(this, getString(R.string.mui_dlg_session_ops))
    c.addView(Ui.dialogText(this, "「${s.title}」"))
    c.addView(
        Ui.primaryBtn(this, getString(if (s.pinned) R.string.mui_unpin else R.string.mui_pin)) {
            dlg.dismiss()
            // s is the snapshot taken when the menu opened, so s.pinned is the old value: a pinned
            // session is set to false and shows the unpinned toast.
            MemoryDbDiagKt.setPinned(db, s.id, !s.pinned)
            refreshSessionList()
            Toast.makeText(
                this,
                getString(if (s.pinned) R.string.mui_toast_unpinned else R.string.mui_toast_pinned),
                Toast.LENGTH_SHORT,
            ).show()
        },
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) },
    )
    c.addView(
        Ui.lightBtn(this, getString(R.string.mui_rename)) { dlg.dismiss(); showRenameDialog(s) },
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) },
    )
    c.addView(
        Ui.dangerBtn(this, getString(R.string.mui_delete_session)) { dlg.dismiss(); confirmDeleteSession(s) },
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) },
    )
    c.addView(
        Ui.dialogCancelBtn(this, getString(R.string.mui_cancel)) { dlg.dismiss() },
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) },
    )
    dlg.show()
}
