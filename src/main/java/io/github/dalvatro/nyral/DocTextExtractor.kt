/*
 * Pulls readable text out of a picked document, chosen by its extension: plain text through
 * decodeText, Office Open XML (docx/xlsx/pptx) and OpenDocument through their XML parts, EPUB
 * through its XHTML chapters, PDF through its text layer (pdfbox-android; NyralApp loads its
 * resources), and archives through the streaming listing in DocArchiveListKt.
 * Anything else is tried as text and gives null when it is binary. A broken document also gives
 * null, so the caller stores the file instead.
 */
package io.github.dalvatro.nyral

import android.text.Html
import android.util.Log
import android.util.Xml
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import org.xmlpull.v1.XmlPullParser
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Locale
import java.util.zip.ZipInputStream

/** 文档文本提取：按扩展名分派，失败返回 null。 */
object DocTextExtractor {
    /**
     * extract cuts its result to this many characters. The slide, sheet and chapter loops check it
     * only after adding a whole part, so their text can run past it before that cut.
     */
    private const val MAX_CHARS = 60_000
    /**
     * The limit is 32 MiB (33,554,432 bytes) per decompressed zip entry. readEntry throws
     * DocParseException past it, and extract turns that into null.
     */
    private const val MAX_ENTRY_BYTES = 32 * 1024 * 1024

    internal val TEXT_EXTS: Set<String> = setOf(
        "txt", "text", "md", "markdown", "log", "csv", "tsv", "json", "jsonl", "xml", "html", "htm",
        "xhtml", "css", "scss", "less", "js", "mjs", "cjs", "ts", "tsx", "jsx", "vue", "java", "kt",
        "kts", "gradle", "c", "cc", "cpp", "cxx", "h", "hpp", "cs", "go", "rs", "py", "rb", "php",
        "pl", "lua", "swift", "dart", "scala", "sql", "sh", "bash", "zsh", "bat", "cmd", "ps1",
        "yml", "yaml", "toml", "ini", "cfg", "conf", "env", "properties", "lock", "srt", "vtt",
        "ass", "lrc", "rtf", "tex", "bib", "svg", "proto", "diff", "patch", "r", "m", "gitignore",
    )

    /**
     * These go to the archive listing rather than to a content parser. A ".tar.gz" name ends in
     * "gz", so it lands here too.
     */
    private val ARCHIVE_EXTS = setOf("zip", "apk", "jar", "aar", "7z", "rar", "tar", "tgz", "gz")

    fun extract(name: String, bytes: ByteArray): String? {
        // With no dot the extension is "" and the else branch treats the bytes as text.
        // "Report.PDF" becomes "pdf".
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        // Every parser failure is caught here and gives null: zip and XML errors,
        // DocParseException, PDF errors.
        val text = try {
            when (ext) {
                in TEXT_EXTS -> decodeText(bytes, MAX_CHARS + 1)
                "docx" -> docx(bytes)
                "xlsx" -> xlsx(bytes)
                "pptx" -> pptx(bytes)
                "odt", "ods", "odp" -> odf(bytes)
                "epub" -> epub(bytes)
                "pdf" -> PDDocument.load(bytes).use { PDFTextStripper().getText(it) }
                in ARCHIVE_EXTS -> archive(name, bytes)
                else -> decodeText(bytes, MAX_CHARS + 1)
            }
        } catch (e: Exception) {
            Log.w("DocTextExtractor", "extract $name failed: ${e.message}")
            null
        }?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // A blank or failed result has already returned null. 60,000 characters stay as they are,
        // while 60,001 are cut to 60,000 and the marker is added.
        return if (text.length > MAX_CHARS) text.take(MAX_CHARS) + "\n…（内容过长，已截断）" else text
    }

    // ---- Office Open XML ----

    private fun docx(bytes: ByteArray): String {
        // Only the main document part is read from the zip. Without it the throw makes extract
        // return null.
        val xml = zipEntries(bytes) { it == "word/document.xml" }["word/document.xml"]
            ?: throw DocParseException("docx 缺少 word/document.xml")
        // Tags match by local name, because the parser handles namespaces. So "w:t" runs give
        // text, "w:p" ends a line, and tab/br/cr add whitespace.
        return xmlText(xml, textTags = setOf("t"), lineEnd = setOf("p"), tabTags = setOf("tab"), brTags = setOf("br", "cr"))
    }

    private fun pptx(bytes: ByteArray): String {
        // Slides are found by their full entry path. A deck with none throws instead of returning
        // an empty string.
        val slides = zipEntries(bytes) { SLIDE.matches(it) }
        if (slides.isEmpty()) throw DocParseException("pptx 没有幻灯片")
        val sb = StringBuilder()
        // Slides sort by their number as an integer, so slide10 comes after slide2. Plain string
        // order would put it first.
        for ((path, xml) in slides.entries.sortedBy { SLIDE.find(it.key)!!.groupValues[1].toInt() }) {
            sb.append("## 幻灯片 ").append(SLIDE.find(path)!!.groupValues[1]).append('\n')
            sb.append(xmlText(xml, textTags = setOf("t"), lineEnd = setOf("p"))).append('\n')
            if (sb.length > MAX_CHARS) break
        }
        return sb.toString()
    }

    private fun xlsx(bytes: ByteArray): String {
        // One pass over the zip collects both the shared-string table and every worksheet part.
        val parts = zipEntries(bytes) { it == "xl/sharedStrings.xml" || SHEET.matches(it) }
        // The shared-string table is optional. Without it, cells of type "s" fall back to their
        // raw index text.
        val shared = parts["xl/sharedStrings.xml"]?.let { sharedStrings(it) } ?: emptyList()
        val sheets = parts.filterKeys { SHEET.matches(it) }
        if (sheets.isEmpty()) throw DocParseException("xlsx 没有工作表")
        val sb = StringBuilder()
        for ((path, xml) in sheets.entries.sortedBy { SHEET.find(it.key)!!.groupValues[1].toInt() }) {
            sb.append("## 工作表 ").append(SHEET.find(path)!!.groupValues[1]).append('\n')
            sheetText(xml, shared, sb)
            if (sb.length > MAX_CHARS) break
        }
        return sb.toString()
    }

    /**
     * Each <si> gives one list entry, which joins all its <t> runs. Its position is the index that
     * cells of type "s" refer to, and an <si> with no text still takes a slot as "".
     */
    private fun sharedStrings(xml: ByteArray): List<String> {
        val out = ArrayList<String>()
        val p = parser(xml)
        var cur: StringBuilder? = null
        var inT = false
        while (true) {
            when (p.next()) {
                XmlPullParser.START_TAG -> when (p.name) {
                    "si" -> cur = StringBuilder()
                    "t" -> inT = true
                }
                XmlPullParser.END_TAG -> when (p.name) {
                    "si" -> { out.add(cur?.toString() ?: ""); cur = null }
                    "t" -> inT = false
                }
                // Only text inside a <t> counts. Other text nodes within an <si> are dropped.
                XmlPullParser.TEXT -> if (inT) cur?.append(p.text)
                XmlPullParser.END_DOCUMENT -> return out
            }
        }
    }

    // 每行一行，单元格以 Tab 分隔；t="s" 查共享串，inlineStr 取 <is><t>
    private fun sheetText(xml: ByteArray, shared: List<String>, sb: StringBuilder) {
        val p = parser(xml)
        val row = ArrayList<String>()
        var type = ""
        var value: StringBuilder? = null
        var inV = false
        while (true) {
            when (p.next()) {
                XmlPullParser.START_TAG -> when (p.name) {
                    "row" -> row.clear()
                    "c" -> { type = p.getAttributeValue(null, "t") ?: ""; value = StringBuilder() }
                    "v", "t" -> inV = true
                }
                XmlPullParser.TEXT -> if (inV) value?.append(p.text)
                XmlPullParser.END_TAG -> when (p.name) {
                    "v", "t" -> inV = false
                    "c" -> {
                        val raw = value?.toString()?.trim() ?: ""
                        // With type "s" and raw "3", the cell becomes shared[3]. A non-numeric or
                        // out-of-range index keeps the raw text.
                        row.add(if (type == "s") raw.toIntOrNull()?.let { shared.getOrNull(it) } ?: raw else raw)
                        value = null
                    }
                    "row" -> if (row.any { it.isNotEmpty() }) sb.append(row.joinToString("\t")).append('\n')
                }
                XmlPullParser.END_DOCUMENT -> return
            }
        }
    }

    // ---- OpenDocument ----

    private fun odf(bytes: ByteArray): String {
        // OpenDocument text, sheets and slides all live in content.xml. Only that entry is read.
        val xml = zipEntries(bytes) { it == "content.xml" }["content.xml"]
            ?: throw DocParseException("文档缺少 content.xml")
        val p = parser(xml)
        val sb = StringBuilder()
        while (true) {
            when (p.next()) {
                XmlPullParser.START_TAG -> when (p.name) {
                    "tab" -> sb.append('\t')
                    "s" -> sb.append(' ')
                    "line-break" -> sb.append('\n')
                }
                // Unlike xmlText, every text node is kept here.
                XmlPullParser.TEXT -> sb.append(p.text)
                XmlPullParser.END_TAG -> when (p.name) {
                    "p", "h", "table-row" -> sb.append('\n')
                    "table-cell" -> sb.append('\t')
                }
                XmlPullParser.END_DOCUMENT -> return sb.toString()
            }
        }
    }

    // ---- EPUB：各章 XHTML 按包内顺序去标签 ----

    private fun epub(bytes: ByteArray): String {
        val sb = StringBuilder()
        // Chapters come in zip entry order, not in the package's reading order.
        ZipInputStream(ByteArrayInputStream(bytes)).use { zin ->
            while (true) {
                val e = zin.nextEntry ?: break
                val n = e.name.lowercase(Locale.ROOT)
                if (e.isDirectory || !(n.endsWith(".xhtml") || n.endsWith(".html") || n.endsWith(".htm"))) continue
                // Chapters are decoded as UTF-8. The case-insensitive, dot-all pattern removes
                // script, style and head blocks, and the back-reference makes each block end at
                // its own closing tag.
                val html = String(readEntry(zin), Charsets.UTF_8)
                    .replace(Regex("(?is)<(script|style|head)[^>]*>.*?</\\1>"), "")
                @Suppress("DEPRECATION")
                val t = Html.fromHtml(html).toString().trim()
                if (t.isNotEmpty()) sb.append(t).append("\n\n")
                if (sb.length > MAX_CHARS) break
            }
        }
        // No non-empty chapter text means a DocParseException, so extract returns null.
        if (sb.isEmpty()) throw DocParseException("epub 没有正文")
        return sb.toString()
    }

    // ---- 压缩包：以原名落临时目录（摘要头里显示的是文件名），走流式列目录 ----

    private fun archive(name: String, bytes: ByteArray): String? {
        // The nanoTime suffix gives each call its own directory in the JVM temp dir.
        val dir = File(System.getProperty("java.io.tmpdir"), "doc_" + System.nanoTime())
        // Only the last path segment of the name is kept, with backslashes counted as separators.
        // A blank segment becomes "archive".
        val tmp = File(dir, name.replace('\\', '/').substringAfterLast('/').ifBlank { "archive" })
        try {
            dir.mkdirs()
            tmp.writeBytes(bytes)
            return DocArchiveListKt.archiveExtractFromFile(name, tmp)
        } finally {
            // The file is deleted first because dir.delete only removes an empty directory.
            tmp.delete()
            dir.delete()
        }
    }

    // ---- helpers ----

    private val SLIDE = Regex("ppt/slides/slide(\\d+)\\.xml")
    private val SHEET = Regex("xl/worksheets/sheet(\\d+)\\.xml")

    /**
     * Entries keep zip order. A later entry with the same name replaces the earlier one, and
     * unwanted entries are skipped without being read.
     */
    private fun zipEntries(bytes: ByteArray, want: (String) -> Boolean): Map<String, ByteArray> {
        val out = LinkedHashMap<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zin ->
            while (true) {
                val e = zin.nextEntry ?: break
                if (!e.isDirectory && want(e.name)) out[e.name] = readEntry(zin)
            }
        }
        return out
    }

    /**
     * read returns -1 at the end of the current entry, not of the archive. So this reads one entry
     * and leaves the stream at the next.
     */
    private fun readEntry(zin: ZipInputStream): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        while (true) {
            val n = zin.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            // The size is checked after each 16 KiB write, so the buffer can pass the limit by up
            // to one chunk before the throw.
            if (out.size() > MAX_ENTRY_BYTES) throw DocParseException("文档条目过大")
        }
        return out.toByteArray()
    }

    // 开命名空间处理，按本地名（t、p…）匹配，不依赖前缀
    private fun parser(xml: ByteArray): XmlPullParser = Xml.newPullParser().apply {
        setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        // A null encoding lets the parser take the charset from the XML declaration.
        setInput(ByteArrayInputStream(xml), null)
    }

    // 通用：只收 textTags 里的文字，段落结束换行
    private fun xmlText(
        xml: ByteArray, textTags: Set<String>, lineEnd: Set<String>,
        tabTags: Set<String> = emptySet(), brTags: Set<String> = emptySet(),
    ): String {
        val p = parser(xml)
        val sb = StringBuilder()
        // This counts instead of flagging, so a text tag nested in another still ends in the right
        // state.
        var inText = 0
        while (true) {
            when (p.next()) {
                XmlPullParser.START_TAG -> when (p.name) {
                    in textTags -> inText++
                    in tabTags -> sb.append('\t')
                    in brTags -> sb.append('\n')
                }
                XmlPullParser.TEXT -> if (inText > 0) sb.append(p.text)
                XmlPullParser.END_TAG -> when (p.name) {
                    in textTags -> inText--
                    in lineEnd -> sb.append('\n')
                }
                // Three or more newlines in a row collapse to one blank line, then the ends are
                // trimmed.
                XmlPullParser.END_DOCUMENT -> return sb.toString().replace(Regex("\n{3,}"), "\n\n").trim()
            }
        }
    }
}
