/*
 * The attachment library screen, opened from Settings: every file stored in AttachmentStore
 * (user attachments and AI artifacts), newest first, with type tabs and their counts, one card per
 * file (FileListCardsKt) and a batch mode that selects cards for one delete. The cards call back
 * into the internal members here; view, export and delete live in FileListActionsKt.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.util.Locale

/**
 * Every rebuild goes through refresh, which reads the library directory from disk again. A tab
 * click, a mode switch, onResume and a deletion all end in refresh.
 */
class FileListActivity : Activity() {
    /** Names of the selected cards while in batch mode. */
    internal val selected = LinkedHashSet<String>()
    /**
     * Change this only through switchBatchMode, which also clears the selection and toggles the
     * batch button.
     */
    internal var batchMode = false
    internal lateinit var batchActionBtn: TextView
    private lateinit var batchToggle: TextView
    private lateinit var totalTv: TextView
    private lateinit var tabRow: LinearLayout
    private lateinit var list: LinearLayout
    private var tab = TAB_ALL

    /** The files of the current tab, in the order shown (the preview swipes through these). */
    internal var shown: List<File> = emptyList()
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = Ui.pageRoot(this)
        // The batch toggle sits in the title bar. Its label switches between cancel and batch
        // delete.
        root.addView(Ui.titleBar(this, getString(R.string.settings_files), onAction = { bar ->
            batchToggle = Ui.lightBtn(this, getString(R.string.files_batch_delete)) { switchBatchMode(!batchMode) }
            bar.addView(batchToggle)
        }))
        totalTv = Ui.hint(this, "").apply { setPadding(dp(16), dp(4), dp(16), dp(4)) }
        root.addView(totalTv)
        tabRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(16), dp(6), dp(8), dp(6)) }
        root.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(tabRow) })
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(4), dp(16), dp(16)) }
        // Height 0 with weight 1 makes the list fill the space between the header rows and the
        // batch button.
        root.addView(ScrollView(this).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))
        // The count starts at 0. refresh keeps it equal to selected.size.
        batchActionBtn = Ui.dangerBtn(this, getString(R.string.files_delete_selected, 0)) { confirmDeleteSelectedFiles(this) }
        batchActionBtn.visibility = View.GONE
        root.addView(batchActionBtn, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(16), dp(8), dp(16), dp(12)) })
        setContentView(root)
    }

    // 从预览或导出回来时重读磁盘
    override fun onResume() {
        super.onResume()
        refresh()
    }

    /**
     * The result is truncated, not rounded: 16 dp at density 2.75 gives 44 px.
     */
    internal fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /** Rebuilds the total, the tabs and the cards from the files on disk. */
    internal fun refresh() {
        val all = allFiles()
        // Names of files that vanished from disk leave the selection, so the batch count and
        // delete act only on files that still exist.
        selected.retainAll(all.map { it.name }.toSet())
        // The total counts and sizes every file, whatever tab is active.
        totalTv.text = getString(R.string.files_total, all.size, humanSize(all.sumOf { it.length() }))
        tabRow.removeAllViews()
        for (t in TABS) {
            val label = getString(tabLabel(t))
            // Each tab shows its count over all files. Clicking one stores it and rebuilds the
            // whole screen.
            tabRow.addView(FileListCardsKt.typeTab(this, label, all.count { inTab(it, t) }, t == tab) {
                tab = t
                refresh()
            })
        }
        shown = all.filter { inTab(it, tab) }
        list.removeAllViews()
        if (shown.isEmpty()) {
            list.addView(Ui.hint(this, getString(R.string.files_empty)).apply { setPadding(0, dp(40), 0, 0); gravity = android.view.Gravity.CENTER })
        }
        for (f in shown) {
            list.addView(FileListCardsKt.fileCard(this, f), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
        }
        // The label is updated on every rebuild, so it follows selection changes that go through
        // refresh.
        batchActionBtn.text = getString(R.string.files_delete_selected, selected.size)
    }

    internal fun switchBatchMode(on: Boolean) {
        batchMode = on
        // Entering or leaving batch mode starts with an empty selection.
        selected.clear()
        batchActionBtn.visibility = if (on) View.VISIBLE else View.GONE
        batchToggle.text = getString(if (on) R.string.dialog_cancel else R.string.files_batch_delete)
        refresh()
    }

    // 附件库里的数据文件: 去掉 meta 与写入中的隐藏临时文件
    private fun allFiles(): List<File> =
        (AttachmentStore.dir(this).listFiles()?.toList() ?: emptyList())
            .filter { it.isFile && !it.name.startsWith(".") && !ArtifactStore.isMetaFile(it) }
            .sortedByDescending { it.lastModified() }

    /**
     * The AI tab checks for an artifact meta. The type tabs look only at the mime, so an AI image
     * shows under both Image and AI, while Other takes every mime that is not image, video or
     * audio.
     */
    private fun inTab(f: File, t: Int): Boolean {
        if (t == TAB_ALL) return true
        if (t == TAB_AI) return isArtifact(f)
        val mime = AttachmentStore.mimeOf(this, f.name)
        return when (t) {
            TAB_IMAGE -> mime.startsWith("image/")
            TAB_VIDEO -> mime.startsWith("video/")
            TAB_AUDIO -> mime.startsWith("audio/")
            else -> !mime.startsWith("image/") && !mime.startsWith("video/") && !mime.startsWith("audio/")
        }
    }

    /** The original name kept in the meta, else the stored key. */
    internal fun displayName(name: String): String = previewName(this, name)

    internal fun isArtifact(f: File): Boolean = ArtifactStore.metaOf(this, f.name) != null

    internal fun iconResOf(mime: String): Int = when {
        mime.startsWith("image/") -> R.drawable.ic_upload_image
        mime.startsWith("video/") -> R.drawable.ic_upload_video
        mime.startsWith("audio/") -> R.drawable.ic_voice_on
        else -> R.drawable.ic_upload_file
    }

    /**
     * Binary units with '.' as the decimal mark on any locale. For example 1536 gives "1.5 KB" and
     * 1023 gives "1023 B".
     */
    internal fun humanSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024L * 1024 -> String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
        bytes < 1024L * 1024 * 1024 -> String.format(Locale.ROOT, "%.1f MB", bytes / 1024.0 / 1024.0)
        else -> String.format(Locale.ROOT, "%.2f GB", bytes / 1024.0 / 1024.0 / 1024.0)
    }

    /** Duration from the meta's durationSec. */
    internal fun fmtDuration(sec: Long): String =
        if (sec >= 60) getString(R.string.files_dur_min_sec, (sec / 60).toInt(), (sec % 60).toInt())
        else getString(R.string.files_dur_sec, sec.toInt())

    /**
     * The fully qualified name reaches the top-level badgeOf with an empty second argument. An
     * unqualified call would resolve to this member itself.
     */
    internal fun badgeOf(mime: String): String = io.github.dalvatro.nyral.badgeOf(mime, "")

    companion object {
        // AI_COLOR is opaque. AI_COLOR_LIGHT has the same RGB with alpha 0x1F.
        internal val AI_COLOR: Int = 0xFF8B5CF6.toInt()
        internal val AI_COLOR_LIGHT: Int = 0x1F8B5CF6

        private const val TAB_ALL = 0
        private const val TAB_IMAGE = 1
        private const val TAB_VIDEO = 2
        private const val TAB_AUDIO = 3
        private const val TAB_OTHER = 4
        private const val TAB_AI = 5
        // This order is the order of the tab buttons in the row.
        private val TABS = intArrayOf(TAB_ALL, TAB_IMAGE, TAB_VIDEO, TAB_AUDIO, TAB_OTHER, TAB_AI)

        private fun tabLabel(t: Int): Int = when (t) {
            TAB_IMAGE -> R.string.tab_image
            TAB_VIDEO -> R.string.tab_video
            TAB_AUDIO -> R.string.tab_audio
            TAB_OTHER -> R.string.tab_other
            TAB_AI -> R.string.tab_ai
            else -> R.string.tab_all
        }
    }
}
