/*
 * Builds the detail, edit and delete-confirmation dialogs for one memory row as extensions on
 * MemoryListActivity. showDetail shows the row and leads to showEdit or confirmDelete, closing
 * itself first so only one dialog is open at a time. showEdit passes changed text to saveEdit,
 * which embeds it on a background thread behind a blocking overlay, writes the text and vector
 * with db.update, and then dismisses the overlay and calls refresh through uiScope. confirmDelete
 * deletes the row inside its click handler, rebuilds the summary through MemoryKeeper and
 * refreshes the list.
 */
package io.github.dalvatro.nyral

import android.app.Dialog
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import kotlinx.coroutines.launch

/**
 * Detail / edit / delete dialogs for a single memory row in the list.
 * • showDetail / showEdit are the dialogs opened from the list screen.
 * • saveEdit re-embeds a changed sentence into the vector DB on a worker thread.
 * • confirmDelete asks before discarding one entry.
 */
/** True edit: overwrite the row's sentence + re-embed its vector so the DB holds the new content.
 *  Runs the embed on a worker thread behind a small non-cancelable overlay. */
internal fun MemoryListActivity.saveEdit(id: Long, newContent: String) {
        // The overlay cannot be cancelled because its only dismissal is in the worker's finally
        // block, so it stays up until the embed and update have finished.
        val pending = Dialog(this).apply {
            setCancelable(false)
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // A colour of 0 makes the window background transparent, so only the rounded text
            // panel is visible.
            window?.setBackgroundDrawable(ColorDrawable(0))
        }
        pending.setContentView(TextView(this).apply {
            text = getString(R.string.memory_computing)
            textSize = 14f; setTextColor(Ui.TEXT)
            background = Ui.rounded(Ui.SURFACE, 14, this@saveEdit)
            setPadding(dp(20), dp(16), dp(20), dp(16))
        })
        Ui.blurBehind(this, pending)
        pending.show()
        // Embedding and writing run on a plain Thread, off the main thread. Because the finally
        // block dismisses and refreshes through uiScope, the overlay closes and the list reloads
        // even if embed or update throws; the exception is printed and its message shown in a toast.
        Thread(ChatDispatchRunnable(this, newContent, id, pending, 1)).start()
    }

/** The worker body of saveEdit, run on its Thread through ChatDispatchRunnable (kind 1). */
fun MemoryListActivity.saveEditWorker(newContent: String, id: Long, pending: Dialog) {
            var failure: Exception? = null
            try {
                val v = embedder.embed(newContent)      // called only after save → heavy pass on purpose
                // The new sentence and its freshly computed vector are written in one update call,
                // so the stored text and vector match.
                db.update(id, newContent, v)
            } catch (e: Exception) { e.printStackTrace(); failure = e }
            finally { uiScope.launch {
                pending.dismiss(); refresh()
                failure?.let { Toast.makeText(this@saveEditWorker, it.localizedMessage ?: it.toString(), Toast.LENGTH_LONG).show() }
            } }
    }

/** Confirm before discarding a single entry. */
internal fun MemoryListActivity.confirmDelete(mem: MemoryDb.Mem) {
        val (dlg, root) = Ui.dialog(this, getString(R.string.memory_delete_title))
        root.addView(Ui.dialogText(this, getString(R.string.memory_confirm_delete_one)))
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        row.addView(Ui.dialogCancelBtn(this, getString(R.string.dialog_cancel)) { dlg.dismiss() },
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(8) })
        // Destructive — red call-to-action.
        row.addView(Ui.dangerBtn(this, getString(R.string.memory_btn_delete)) {
            // The row is deleted before the summary is rebuilt, so the rebuild can no longer see
            // it; refresh runs last so the list no longer shows the entry.
            db.delete(mem.id); MemoryKeeper.rebuildSummary(); dlg.dismiss(); refresh()
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(8) })
        root.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(14) })
        dlg.show()
    }

/** Full memory text + timestamp, with Edit / Delete / Close. */
internal fun MemoryListActivity.showDetail(mem: MemoryDb.Mem) {
        // The text views go into root, while the button row and the Close button are added to
        // scroll.
        val (dlg, root, scroll) = Ui.dialogFixed(this, getString(R.string.memory_detail_title), 0.65)

        root.addView(TextView(this).apply {     // origin session
            // A null or blank session title falls back to the unnamed-session string.
            text = mem.sessionTitle?.takeIf { it.isNotBlank() } ?: getString(R.string.memory_unnamed_session)
            textSize = 13f; setTypeface(Typeface.DEFAULT_BOLD); setTextColor(Ui.PRIMARY)
            setPadding(0, dp(12), 0, dp(2))
        })
        root.addView(TextView(this).apply {
            text = mem.content; textSize = 14f; setTextColor(Ui.TEXT); setPadding(0, 0, 0, dp(10))
        })
        root.addView(TextView(this).apply {     // when captured
            // The raw timestamp is formatted by formatTs and placed into the memory_created
            // string.
            text = getString(R.string.memory_created, formatTs(mem.ts))
            textSize = 12f; setTextColor(Ui.SUB); setPadding(0, 0, 0, dp(12))
        })
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Faded Edit beside a red Delete.
        row.addView(Ui.lightBtn(this, getString(R.string.memory_edit)) { dlg.dismiss(); showEdit(mem) },
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(8); height = dp(42) })
        // Both buttons dismiss the detail dialog before opening the next one, so dialogs never
        // stack.
        row.addView(Ui.dangerBtn(this, getString(R.string.memory_btn_delete)) { dlg.dismiss(); confirmDelete(mem) },
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(8); height = dp(42) })
        scroll.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        scroll.addView(Ui.dialogCancelBtn(this, getString(R.string.settings_btn_close)) { dlg.dismiss() },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
        dlg.show()
    }

/** Modal with a single field to correct a memory (its vector updates on save). */
internal fun MemoryListActivity.showEdit(mem: MemoryDb.Mem) {
        val (dlg, root, scroll) = Ui.dialogFixed(this, getString(R.string.memory_edit_title), 0.65)
        root.addView(Ui.fieldLabel(this, getString(R.string.memory_field_content)))
        // The field is prefilled with the current content, so the user edits the text instead of
        // retyping it.
        val text: EditText = Ui.input(this, getString(R.string.memory_hint_input)).apply { setText(mem.content); setTextColor(Ui.TEXT) }
        root.addView(text)
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // "Mờ" cancel + primary save — the confirm CTA carries the emphasis.
        row.addView(Ui.dialogCancelBtn(this, getString(R.string.dialog_cancel)) { dlg.dismiss() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(8) })
        row.addView(Ui.primaryBtn(this, getString(R.string.settings_btn_save)) {
            // Input is trimmed before it is compared, so content "hi" with input "  hi " counts as
            // unchanged.
            val nc = text.text.toString().trim()
            dlg.dismiss()
            // The dialog always closes. Empty or unchanged text skips saveEdit, so there is no
            // overlay, no re-embedding and no deletion.
            if (nc.isNotEmpty() && nc != mem.content) saveEdit(mem.id, nc)
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(8) })
        scroll.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(14) })
        dlg.show()
    }
