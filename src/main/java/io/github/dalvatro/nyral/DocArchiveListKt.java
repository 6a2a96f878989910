/*
 * Builds a bounded text summary of an archive or a large text file without loading it into memory.
 * archiveExtractFromFile picks a reader from the supplied name. The zip, 7z, rar and tar readers
 * each walk the entries once: they count files, keep up to 300 names, record every size, and
 * sample the first bytes of up to four text-like entries. They pass these collections to
 * finishList, or, for zip, to identical inline code, which adds an archiveHead header, a name
 * preview, the largest entries and the sampled text. Gzip and plain text files get only their
 * first 64 KiB decoded.
 */
package io.github.dalvatro.nyral;

import com.github.junrar.Archive;
import com.github.junrar.exception.BadRarArchiveException;
import com.github.junrar.exception.CorruptHeaderException;
import com.github.junrar.exception.UnsupportedRarEncryptedException;
import com.github.junrar.exception.UnsupportedRarV5Exception;
import com.github.junrar.rarfile.FileHeader;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public final class DocArchiveListKt {
    /**
     * Caps how many entry names are kept for the preview; total keeps counting past it, so a
     * 1000-file archive shows 300 names and a note about the other 700.
     */
    private static final int LIST_MAX_ENTRIES = 300;
    /**
     * Limit for the top-level names shown in the header; when more exist, the full count is
     * appended instead.
     */
    private static final int TOP_DIRS = 25;
    /**
     * Entries larger than this many bytes are never sampled for inner text, even if their
     * extension marks them as text.
     */
    private static final long INNER_TEXT_MAX = 200000;
    /**
     * Slots for sampled entries; a slot is used only when the decoded text is non-blank, so
     * entries that fail to decode do not use one up.
     */
    private static final int INNER_TEXT_FILES = 4;
    private static final int LIST_TOP_LARGE = 10;
    /**
     * Bytes read from each sampled entry, and also the inclusive size ceiling (1..8192) for
     * extension-less, pb and cert entries to be considered at all.
     */
    private static final long PROBE_MAX = 8192;

    /**
     * Chooses the reader from name while reading bytes from f, so a temporary file with an
     * unrelated name is handled correctly. Returns null for unrecognised extensions and for any
     * Throwable, including Errors, so callers never see reader failures.
     */
    public static final String archiveExtractFromFile(final String name, final File f) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(f, "f");
        String lower = name.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
        String ext = StringsKt.substringAfterLast(name, '.', "").toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(ext, "toLowerCase(...)");
        try {
            if (SetsKt.setOf(new String[]{"zip", "apk", "jar", "epub", "aar"}).contains(ext)) return listZipFile(f);
            if (ext.equals("7z")) return list7zFile(f);
            if (ext.equals("rar")) return listRarFile(f);
            // This tar test comes before the plain gz test, so a name ending in ".tar.gz" is
            // listed as a tar archive rather than only having its head decompressed.
            if (ext.equals("tar") || ext.equals("tgz") || StringsKt.endsWith(lower, ".tar.gz", false)) return listTarFile(f);
            if (ext.equals("gz")) return headOfGzip(f);
            // The text-extension test runs last, so any archive extension that is also in the text
            // set is still listed as an archive.
            if (DocTextExtractor.INSTANCE.getTEXT_EXTS$app_release().contains(ext)) return headOfText(f);
            return null;
        } catch (Throwable unused) {
            return null;
        }
    }

    /**
     * 流式包索引头：标题、文件大小、条目数与顶层结构摘要，不整包载入内存。
     */
    private static final String archiveHead(String title, File f, int total, List<String> dirs) {
        StringBuilder sb = new StringBuilder();
        String fileName = f.getName();
        String fileSize = fmtSize(f.length());
        // The size shown is f.length(), the compressed size on disk, not the unpacked total.
        sb.append(new StringBuilder().append("【").append(title).append(" 流式解析】").append(fileName).append("（").append(fileSize)
                .append(", 共 ").append(total)
                .append(" 个文件条目, 未整包载入内存）\n")
                .toString());
        if (!dirs.isEmpty()) {
            sb.append("顶层结构: " + CollectionsKt.joinToString(CollectionsKt.take(dirs, TOP_DIRS), " / ", "", "", -1, "...", null));
            if (dirs.size() > TOP_DIRS) {
                sb.append(" ...(共 " + dirs.size() + " 项)");
            }
            sb.append('\n');
        }
        String sb2 = sb.toString();
        Intrinsics.checkNotNullExpressionValue(sb2, "toString(...)");
        return sb2;
    }

    /**
     * Shared tail of the 7z, rar and tar readers. The top-level summary comes only from the names
     * kept in dirs (at most 300), so folders that appear only after that point are absent from it.
     */
    private static final String finishList(String title, File f, int total, List<String> dirs, List<Pair> sizes, StringBuilder inner) {
        StringBuilder out = new StringBuilder(archiveHead(title, f, total, topDirsOf(dirs)));
        if (!dirs.isEmpty()) {
            out.append("条目预览:\n");
            Iterator it = dirs.iterator();
            while (it.hasNext()) {
                out.append("  " + ((String) it.next()) + '\n');
            }
            if (total > dirs.size()) {
                out.append("  ...(其余 " + (total - dirs.size()) + " 个条目略)\n");
            }
        }
        // The comparator compares the second argument to the first, which gives a descending sort
        // by size, so the biggest entries come first.
        Iterable large = CollectionsKt.take(CollectionsKt.sortedWith(sizes, new Comparator() {
            @Override
            public final int compare(Object t, Object t2) {
                return ComparisonsKt.compareValues((Long) ((Pair) t2).getSecond(), (Long) ((Pair) t).getSecond());
            }
        }), LIST_TOP_LARGE);
        // Zero-size entries are dropped after the top ten are taken, so fewer than ten may be
        // listed; an archive of only empty files lists none.
        ArrayList nonEmpty = new ArrayList();
        for (Object item : large) {
            Pair entry = (Pair) item;
            if (((Number) entry.getSecond()).longValue() > 0) {
                nonEmpty.add(entry);
            }
        }
        if (!nonEmpty.isEmpty()) {
            out.append("最大条目:\n");
            Iterator it2 = nonEmpty.iterator();
            while (it2.hasNext()) {
                Pair entry2 = (Pair) it2.next();
                out.append("  " + ((String) entry2.getFirst()) + "  " + fmtSize(((Number) entry2.getSecond()).longValue()) + '\n');
            }
        }
        if (inner.length() > 0) {
            out.append("内部文本内容:\n");
            out.append(inner);
        }
        String sb = out.toString();
        Intrinsics.checkNotNullExpressionValue(sb, "toString(...)");
        return StringsKt.take(sb, 16000);
    }

    /** 字节数→可读串(用于流式解析提示) */
    private static final String fmtSize(long n) {
        // Thresholds are binary. 1536 gives "1.5 KB", 1048576 gives "1.0 MB" and 1023 gives "1023
        // B"; Locale.US forces a dot as the decimal separator.
        if (n >= 1073741824) return String.format(Locale.US, "%.2f GB", Arrays.copyOf(new Object[]{Double.valueOf(n / 1024.0 / 1024 / 1024)}, 1));
        if (n >= 1048576) return String.format(Locale.US, "%.1f MB", Arrays.copyOf(new Object[]{Double.valueOf(n / 1024.0 / 1024)}, 1));
        if (n >= 1024) return String.format(Locale.US, "%.1f KB", Arrays.copyOf(new Object[]{Double.valueOf(n / 1024.0)}, 1));
        return n + " B";
    }

    private static final String headOfGzip(File f) throws IOException {
        // Decompresses only as far as needed for the first 64 KiB of output, whatever the
        // compressed size.
        GZIPInputStream stream = new GZIPInputStream(new BufferedInputStream(new FileInputStream(f), 65536), 65536);
        String result;
        try {
            byte[] buf = new byte[65536];
            int n = 0;
            // The loop is needed because a single read may return fewer bytes than asked. It ends
            // at 65536 bytes or at the first read that returns no data.
            while (n < 65536) {
                int k = stream.read(buf, n, 65536 - n);
                if (k <= 0) break;
                n += k;
            }
            // An empty stream, or a decodeText result of null, makes the method return null, so
            // the caller treats the file as unsupported.
            if (n <= 0) {
                result = null;
            } else {
                String hint = "【gzip 流式解析】" + f.getName() + "（" + fmtSize(f.length()) + ", 解压后仅取开头 " + fmtSize(n) + "）\n";
                String decodeText = DocTextExtractKt.decodeText(Arrays.copyOf(buf, n), 8000);
                result = decodeText == null ? null : StringsKt.take(hint + decodeText, 16000);
            }
        } catch (Throwable e) {
            CloseableKt.closeFinally(stream, e);
            throw e;
        }
        // Closed only on the normal path; the catch rethrows before reaching it.
        stream.close();
        return result;
    }

    private static final String headOfText(File f) throws IOException {
        FileInputStream stream = new FileInputStream(f);
        String result;
        try {
            // Same bounded 64 KiB head read as headOfGzip, but without decompression.
            byte[] buf = new byte[65536];
            int n = 0;
            while (n < 65536) {
                int k = stream.read(buf, n, 65536 - n);
                if (k <= 0) break;
                n += k;
            }
            if (n <= 0) {
                result = null;
            } else {
                String hint = "【大文本流式解析】" + f.getName() + "（" + fmtSize(f.length()) + ", 仅读取开头 " + fmtSize(n) + "）\n";
                String decodeText = DocTextExtractKt.decodeText(Arrays.copyOf(buf, n), 8000);
                result = decodeText == null ? null : StringsKt.take(hint + decodeText, 16000);
            }
        } catch (Throwable e) {
            CloseableKt.closeFinally(stream, e);
            throw e;
        }
        stream.close();
        return result;
    }

    /**
     * SevenZFile hands out entries in order, and each zs.read call returns data of the entry most
     * recently returned by getNextEntry, so any sampling must happen before advancing.
     */
    private static final String list7zFile(File f) throws IOException {
        SevenZFile zs = new SevenZFile(f);
        try {
            ArrayList<String> dirs = new ArrayList<>(128);
            ArrayList<Pair> sizes = new ArrayList<>();
            StringBuilder inner = new StringBuilder();
            int total = 0;
            int readCount = 0;
            while (true) {
                SevenZArchiveEntry ent = zs.getNextEntry();
                if (ent == null) break;
                if (!ent.isDirectory()) {
                    total++;
                    if (dirs.size() < LIST_MAX_ENTRIES) {
                        dirs.add(ent.getName());
                    }
                    // A negative size means the size is unknown; it is recorded as 0, which also
                    // rules the entry out of sampling and of the largest-entries list.
                    long size = ent.getSize() >= 0 ? ent.getSize() : 0L;
                    sizes.add(new Pair(ent.getName(), Long.valueOf(size)));
                    String en = ent.getName();
                    Intrinsics.checkNotNullExpressionValue(en, "getName(...)");
                    String ext = StringsKt.substringAfterLast(en, '.', "").toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(ext, "toLowerCase(...)");
                    // Entries with a known text extension qualify at any size up to
                    // INNER_TEXT_MAX. Extension-less, pb and cert entries qualify only at 1..8192
                    // bytes, and their content must still pass looksLikeText below.
                    boolean isText = DocTextExtractor.INSTANCE.getTEXT_EXTS$app_release().contains(ext) || ((ext.length() == 0 || ext.equals("pb") || ext.equals("cert")) && 1 <= size && size < PROBE_MAX + 1);
                    if (readCount < INNER_TEXT_FILES && isText && 1 <= size && size < INNER_TEXT_MAX + 1) {
                        // The cast is within int range because size is at most INNER_TEXT_MAX
                        // here: 500 bytes gives a 500-byte buffer, 100000 bytes gives 8192.
                        byte[] buf = new byte[(int) Math.min(size, PROBE_MAX)];
                        int n = 0;
                        while (n < buf.length) {
                            int r = zs.read(buf, n, buf.length - n);
                            if (r < 0) break;
                            n += r;
                        }
                        // Trims the buffer to the bytes actually read, in case the entry ended
                        // early.
                        byte[] head = Arrays.copyOf(buf, n);
                        Intrinsics.checkNotNullExpressionValue(head, "copyOf(...)");
                        String t = null;
                        if (DocTextExtractor.INSTANCE.getTEXT_EXTS$app_release().contains(ext) || looksLikeText(head)) {
                            t = DocTextExtractKt.decodeText(head, 1500);
                        }
                        if (!(t == null || StringsKt.isBlank(t))) {
                            inner.append("── " + ent.getName() + '\n');
                            inner.append(StringsKt.trim(t).toString());
                            inner.append('\n');
                            readCount++;
                        }
                    }
                }
            }
            return finishList("7z 压缩包", f, total, dirs, sizes, inner);
        } finally {
            zs.close();
        }
    }

    /**
     * junrar throws checked exceptions; every Throwable is caught and rethrown unchanged through
     * sneakyThrow, so the caller sees the original exception type.
     */
    private static final String listRarFile(File f) throws BadRarArchiveException, CorruptHeaderException, UnsupportedRarEncryptedException, UnsupportedRarV5Exception, IOException {
        try {
            Archive archive = new Archive(new FileInputStream(f));
            try {
                ArrayList dirs = new ArrayList(128);
                ArrayList sizes = new ArrayList();
                StringBuilder inner = new StringBuilder();
                FileHeader header = archive.nextFileHeader();
                int total = 0;
                int readCount = 0;
                while (true) {
                    if (header == null) {
                        return finishList("rar 压缩包", f, total, dirs, sizes, inner);
                    }
                    if (!header.isDirectory()) {
                        total++;
                        String rarName = StringsKt.trim(header.getFileName()).toString();
                        if (dirs.size() < LIST_MAX_ENTRIES) {
                            dirs.add(rarName);
                        }
                        // Unlike zip and 7z, this size is used as given, without clamping negative
                        // values to 0.
                        long size = header.getFullUnpackSize();
                        sizes.add(new Pair(rarName, Long.valueOf(size)));
                        String ext = StringsKt.substringAfterLast(rarName, '.', "").toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(ext, "toLowerCase(...)");
                        boolean isText = DocTextExtractor.INSTANCE.getTEXT_EXTS$app_release().contains(ext) || ((ext.length() == 0 || ext.equals("pb") || ext.equals("cert")) && 1 <= size && size < PROBE_MAX + 1);
                        if (readCount < INNER_TEXT_FILES && isText && 1 <= size && size < INNER_TEXT_MAX + 1) {
                            // Each sampled entry is read through its own stream, which is closed
                            // after readHead returns.
                            InputStream zin = archive.getInputStream(header);
                            byte[] head;
                            try {
                                Intrinsics.checkNotNull(zin);
                                head = readHead(zin, PROBE_MAX);
                            } catch (Throwable e) {
                                CloseableKt.closeFinally(zin, e);
                                throw e;
                            }
                            CloseableKt.closeFinally(zin, null);
                            String t = null;
                            if (DocTextExtractor.INSTANCE.getTEXT_EXTS$app_release().contains(ext) || looksLikeText(head)) {
                                t = DocTextExtractKt.decodeText(head, 1500);
                            }
                            if (!(t == null || StringsKt.isBlank(t))) {
                                inner.append("── " + rarName + '\n');
                                inner.append(StringsKt.trim(t).toString());
                                inner.append('\n');
                                readCount++;
                            }
                        }
                    }
                    // Advances only after the current entry has been fully handled, because its
                    // stream is taken from the same archive.
                    header = archive.nextFileHeader();
                }
            } finally {
                archive.close();
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * The compression test reads the first two bytes of f, so a temporary file whose own name
     * lacks a .gz or .tgz ending is still read as a compressed tar when its content is gzip.
     */
    private static final String listTarFile(File f) throws IOException {
        InputStream raw = new BufferedInputStream(new FileInputStream(f), 65536);
        boolean gz;
        InputStream min;
        try {
            raw.mark(2);
            gz = raw.read() == 0x1f && raw.read() == 0x8b;
            raw.reset();
            min = gz ? new GZIPInputStream(raw) : raw;
        } catch (Throwable e) {
            raw.close();
            throw e;
        }
        try {
            ArrayList<String> dirs = new ArrayList<>(128);
            ArrayList<Pair> sizes = new ArrayList<>();
            StringBuilder inner = new StringBuilder();
            byte[] header = new byte[512];
            int total = 0;
            int readCount = 0;
            // Tar is a sequence of 512-byte blocks. A short read here means a truncated or
            // finished stream and ends the listing without an error.
            while (readFully(min, header, 512)) {
                // 全零块表示归档结束
                boolean blank = true;
                for (int i = 0; i < 512; i++) {
                    if (header[i] != 0) {
                        blank = false;
                        break;
                    }
                }
                if (blank) break;
                // POSIX ustar layout: name in bytes 0-99, prefix in 345-499 joined with "/" when
                // present, size as octal text in 124-135, type flag at 156.
                String name = StringsKt.trim(new String(header, 0, 100, Charsets.UTF_8), '\0', ' ');
                String pre = StringsKt.trim(new String(header, 345, 155, Charsets.UTF_8), '\0', ' ');
                if (pre.length() > 0) {
                    name = pre + "/" + name;
                }
                String numRaw = StringsKt.trim(new String(header, 124, 12, Charsets.US_ASCII), '\0', ' ');
                long size = 0;
                try {
                    // A size field that does not parse, such as a base-256 size, stays 0. The
                    // entry's data is then not skipped, and later headers may be misread.
                    size = Long.parseLong(numRaw, 8);
                } catch (Exception unused) {
                }
                char typeflag = (char) header[156];
                // Only regular files count ('0', or NUL from older tars). Directories, links and
                // extended headers are not counted, but their data is still skipped below.
                boolean isFile = typeflag == '0' || typeflag == '\0';
                String tname = StringsKt.trimStart(StringsKt.trim(name).toString(), '.', '/');
                if (isFile && tname.length() > 0) {
                    total++;
                    if (dirs.size() < LIST_MAX_ENTRIES) {
                        dirs.add(tname);
                    }
                    sizes.add(new Pair(tname, Long.valueOf(size)));
                    String ext = StringsKt.substringAfterLast(tname, '.', "").toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(ext, "toLowerCase(...)");
                    boolean isText = DocTextExtractor.INSTANCE.getTEXT_EXTS$app_release().contains(ext) || ((ext.length() == 0 || ext.equals("pb") || ext.equals("cert")) && 1 <= size && size < PROBE_MAX + 1);
                    if (readCount < INNER_TEXT_FILES && isText && 1 <= size && size < INNER_TEXT_MAX + 1) {
                        // Safe cast, since size is at most INNER_TEXT_MAX here.
                        int probe = (int) Math.min(size, PROBE_MAX);
                        byte[] head = new byte[probe];
                        if (readFully(min, head, probe)) {
                            String t = null;
                            if (DocTextExtractor.INSTANCE.getTEXT_EXTS$app_release().contains(ext) || looksLikeText(head)) {
                                t = DocTextExtractKt.decodeText(head, 1500);
                            }
                            if (!(t == null || StringsKt.isBlank(t))) {
                                inner.append("── " + tname + '\n');
                                inner.append(StringsKt.trim(t).toString());
                                inner.append('\n');
                                readCount++;
                            }
                        }
                        // Skips the unread rest of the entry plus padding to the next 512-byte
                        // boundary. For size 1000 and probe 1000: 1000 % 512 = 488, padding 24, so
                        // 24 bytes are skipped.
                        skipFully(min, size - probe + ((512 - (size % 512)) % 512));
                        // Skips the common skip below, which would otherwise skip the
                        // already-consumed probe bytes a second time.
                        continue;
                    }
                }
                // Whole entry plus padding. Size 1000 skips 1024; size 1024 skips 1024, because
                // the outer % 512 turns a padding of 512 into 0.
                skipFully(min, size + ((512 - (size % 512)) % 512));
            }
            String title = gz ? "tar.gz 压缩包" : "tar 包";
            return finishList(title, f, total, dirs, sizes, inner);
        } finally {
            try {
                // Closing the outer stream also closes the wrapped FileInputStream. Close errors
                // are ignored so that they do not replace the result or an earlier exception.
                min.close();
            } catch (Throwable unused) {
            }
        }
    }

    private static final String listZipFile(File f) throws IOException {
        // ZipFile reads the central directory, so entries come with sizes and any entry can be
        // opened by itself without reading the others.
        ZipFile zip = new ZipFile(f);
        try {
            ArrayList dirs = new ArrayList(256);
            ArrayList sizes = new ArrayList();
            StringBuilder inner = new StringBuilder();
            Enumeration es = zip.entries();
            int total = 0;
            int readCount = 0;
            while (es.hasMoreElements()) {
                ZipEntry ent = (ZipEntry) es.nextElement();
                if (!ent.isDirectory()) {
                    total++;
                    if (dirs.size() < LIST_MAX_ENTRIES) {
                        dirs.add(ent.getName());
                    }
                    // A size of -1 means the size is not recorded in the directory; it is stored
                    // as 0, which skips sampling for that entry.
                    long size = ent.getSize() >= 0 ? ent.getSize() : 0L;
                    sizes.add(new Pair(ent.getName(), Long.valueOf(size)));
                    String en = ent.getName();
                    Intrinsics.checkNotNullExpressionValue(en, "getName(...)");
                    String ext = StringsKt.substringAfterLast(en, '.', "").toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(ext, "toLowerCase(...)");
                    boolean isText = DocTextExtractor.INSTANCE.getTEXT_EXTS$app_release().contains(ext) || ((ext.length() == 0 || ext.equals("pb") || ext.equals("cert")) && 1 <= size && size < PROBE_MAX + 1);
                    if (readCount < INNER_TEXT_FILES && isText && 1 <= size && size < INNER_TEXT_MAX + 1) {
                        InputStream zin = zip.getInputStream(ent);
                        byte[] head;
                        try {
                            Intrinsics.checkNotNull(zin);
                            head = readHead(zin, PROBE_MAX);
                        } catch (Throwable e) {
                            CloseableKt.closeFinally(zin, e);
                            throw e;
                        }
                        // Each entry stream is closed before the next entry so that only one is
                        // open at a time.
                        zin.close();
                        String t = null;
                        if (DocTextExtractor.INSTANCE.getTEXT_EXTS$app_release().contains(ext) || looksLikeText(head)) {
                            t = DocTextExtractKt.decodeText(head, 1500);
                        }
                        if (!(t == null || StringsKt.isBlank(t))) {
                            inner.append("── " + ent.getName() + '\n');
                            inner.append(StringsKt.trim(t).toString());
                            inner.append('\n');
                            readCount++;
                        }
                    }
                }
            }
            // Builds the same output as finishList, with the title "压缩包".
            StringBuilder out = new StringBuilder(archiveHead("压缩包", f, total, topDirsOf(dirs)));
            if (!dirs.isEmpty()) {
                out.append("条目预览:\n");
                Iterator it = dirs.iterator();
                while (it.hasNext()) {
                    out.append("  " + ((String) it.next()) + '\n');
                }
                if (total > dirs.size()) {
                    out.append("  ...(其余 " + (total - dirs.size()) + " 个条目略)\n");
                }
            }
            Iterable large = CollectionsKt.take(CollectionsKt.sortedWith(sizes, new Comparator() {
                @Override
                public final int compare(Object t2, Object t3) {
                    return ComparisonsKt.compareValues((Long) ((Pair) t3).getSecond(), (Long) ((Pair) t2).getSecond());
                }
            }), LIST_TOP_LARGE);
            ArrayList nonEmpty = new ArrayList();
            for (Object item : large) {
                Pair entry = (Pair) item;
                if (((Number) entry.getSecond()).longValue() > 0) {
                    nonEmpty.add(entry);
                }
            }
            if (!nonEmpty.isEmpty()) {
                out.append("最大条目:\n");
                Iterator it2 = nonEmpty.iterator();
                while (it2.hasNext()) {
                    Pair entry2 = (Pair) it2.next();
                    out.append("  " + ((String) entry2.getFirst()) + "  " + fmtSize(((Number) entry2.getSecond()).longValue()) + '\n');
                }
            }
            if (inner.length() > 0) {
                out.append("内部文本内容:\n");
                out.append(inner);
            }
            String sb = out.toString();
            Intrinsics.checkNotNullExpressionValue(sb, "toString(...)");
            return StringsKt.take(sb, 16000);
        } finally {
            zip.close();
        }
    }

    /** 粗判二进制：采样里 NUL 必须无，控制字符占比 <10%（UTF-8 中文字节~全≥0x80，不触发）。 */
    private static final boolean looksLikeText(byte[] bytes) {
        // An empty sample counts as binary, so an entry that returned no bytes is never decoded on
        // the strength of its content alone.
        if (bytes.length == 0) return false;
        int odd = 0;
        for (byte b : bytes) {
            int v = b & 255;
            if (v == 0) return false;
            // DEL (127) and every byte of 128 or more count as printable. Only controls other than
            // tab, LF and CR count as odd.
            if (!(v == 9 || v == 10 || v == 13 || v >= 32)) {
                odd++;
            }
        }
        // Strict threshold: 9 odd bytes in 100 passes (0.09), while 10 in 100 fails (0.10).
        return ((double) odd) / ((double) bytes.length) < 0.1d;
    }

    /**
     * Reads exactly n bytes or returns false at end of stream. On false, buf may hold a partial
     * fill that callers must not use.
     */
    private static final boolean readFully(InputStream in, byte[] buf, int n) throws IOException {
        int off = 0;
        while (off < n) {
            int r = in.read(buf, off, n - off);
            if (r <= 0) return false;
            off += r;
        }
        return true;
    }

    /**
     * Reads at most max bytes in 4096-byte chunks. Any read failure ends the loop and returns what
     * was read, so a corrupt entry gives a shorter sample instead of an exception.
     */
    private static final byte[] readHead(InputStream in, long max) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        long got = 0;
        while (got < max) {
            try {
                // Never asks for more than remains: with max 8192, two full reads of 4096 fill it.
                int r = in.read(buf, 0, (int) Math.min(4096L, max - got));
                if (r <= 0) break;
                bos.write(buf, 0, r);
                got += r;
            } catch (Throwable unused) {
                break;
            }
        }
        byte[] byteArray = bos.toByteArray();
        Intrinsics.checkNotNullExpressionValue(byteArray, "toByteArray(...)");
        return byteArray;
    }

    /** tar/gz 非可查 seek 流：靠读取跳过不需要的数据。 */
    private static final void skipFully(InputStream in, long n) throws IOException {
        long remaining = n;
        byte[] buf = new byte[32768];
        while (remaining > 0) {
            int k = in.read(buf, 0, (int) Math.min(32768, remaining));
            if (k <= 0) break;
            remaining -= k;
        }
    }

    /** 顶层结构摘要：取各条目路径的第一段去重，"dir/"标目录，封顶200 */
    private static final List<String> topDirsOf(Collection<String> names) {
        // The LinkedHashSet drops duplicates while keeping first-seen order, so "a/x" and "a/y"
        // give a single "a/".
        Collection collection = new LinkedHashSet();
        for (String n : names) {
            int slash = StringsKt.indexOf(n, '/', 0, false);
            if (slash > 0) {
                collection.add(n.substring(0, slash) + "/");
            }
            if (collection.size() > 200) break;
        }
        return CollectionsKt.toList(collection);
    }

    /** 不声明地原样抛出受检异常 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
