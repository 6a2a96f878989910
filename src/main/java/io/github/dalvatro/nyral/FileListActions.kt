/*
 * The file card actions of FileListActivity, each by stored name: open the preview (over the
 * files of the current tab), export a copy to the shared Download/Pictures folders through
 * workDirExport, and delete one file or the batch selection after a confirmation. A file is
 * deleted together with its ".meta" side file.
 */
package io.github.dalvatro.nyral

import android.view.Gravity
import android.widget.LinearLayout
import android.widget.Toast
import java.io.File

fun openAttachment(act: FileListActivity, name: String) {
    if (AttachmentStore.fileOf(act, name) == null) {
        toast(act, act.getString(R.string.files_not_found))
        act.refresh()
        return
    }
    val names = act.shown.map { it.name }.let { if (name in it) it else listOf(name) }
    try {
        act.openAttachmentPreview(names, names.indexOf(name))
    } catch (e: Exception) {
        LogStore.w("main", "附件打开失败 $name: ${e.message}")
        toast(act, act.getString(R.string.files_open_fail))
    }
}

/** Copies the file out on a worker; the toast names where it went. */
fun exportAttachment(act: FileListActivity, name: String) {
    val f = AttachmentStore.fileOf(act, name) ?: return toast(act, act.getString(R.string.files_not_found))
    val shownName = act.displayName(name)
    Thread({
        val path = try { workDirExport(act, shownName, f.readBytes()) } catch (e: Throwable) {
            LogStore.w("main", "附件导出失败 $name: ${e.message}")
            null
        }
        act.runOnUiThread {
            toast(act, if (path != null) act.getString(R.string.files_exported, path) else act.getString(R.string.files_export_fail))
        }
    }, "file-export").start()
}

fun confirmDelete(act: FileListActivity, name: String) {
    confirm(act, act.getString(R.string.files_delete_title), act.getString(R.string.files_delete_msg, act.displayName(name))) {
        if (deleteStored(act, name)) {
            act.selected.remove(name)
            toast(act, act.getString(R.string.files_deleted))
        } else {
            toast(act, act.getString(R.string.files_delete_fail))
        }
        act.refresh()
    }
}

/** The batch bar's delete: asks once for all selected files. */
fun confirmDeleteSelectedFiles(act: FileListActivity) {
    val names = act.selected.toList()
    if (names.isEmpty()) return toast(act, act.getString(R.string.files_select_first))
    confirm(act, act.getString(R.string.files_delete_title), act.getString(R.string.files_delete_msg_n, names.size)) {
        val failed = names.count { !deleteStored(act, it) }
        toast(act, if (failed == 0) act.getString(R.string.files_deleted_n, names.size)
            else act.getString(R.string.files_delete_failed, failed))
        act.switchBatchMode(false)
    }
}

// 数据文件与 meta 一起删
private fun deleteStored(act: FileListActivity, name: String): Boolean {
    val f = AttachmentStore.fileOf(act, name) ?: return true
    val meta = File(f.parentFile, f.name + AttachmentStore.META_EXT)
    val ok = f.delete()
    if (ok && meta.exists()) meta.delete()
    return ok
}

private fun confirm(act: FileListActivity, title: String, msg: String, onOk: () -> Unit) {
    val (dlg, root) = Ui.dialog(act, title)
    root.addView(Ui.dialogText(act, msg))
    root.addView(LinearLayout(act).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_HORIZONTAL
        addView(Ui.dialogCancelBtn(act, act.getString(R.string.dialog_cancel)) { dlg.dismiss() },
            LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = act.dp(8) })
        addView(Ui.dangerBtn(act, act.getString(R.string.files_delete_confirm)) { dlg.dismiss(); onOk() },
            LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = act.dp(8) })
    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = act.dp(14) })
    dlg.show()
}

private fun toast(act: FileListActivity, msg: String) {
    Toast.makeText(act, msg, Toast.LENGTH_SHORT).show()
}
