/*
 * Test helper for the attachment jobs: files the tests make (image, audio, video, PDF, text,
 * archives), served to the app by a small content provider as a picker or another app would, the
 * picker round trip through MainActivity's attach row, and the chat stand-in with chosen model
 * capabilities.
 */
package io.github.dalvatro.nyral;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public abstract class MediaHarness extends AppHarness {

    /**
     * Serves the files a test made under content://test.files/NAME, with the MIME type it gave.
     * It takes no new rows, so under the "media" authority it is a MediaStore that refuses them.
     */
    public static class Served extends ContentProvider {
        /**
         * Static, so shared by every test in the process; startWith clears `files` but not
         * `types`, and both are keyed by the file name that ends the URI.
         */
        static final Map<String, File> files = new HashMap<>();
        static final Map<String, String> types = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return types.get(uri.getLastPathSegment()); }

        @Override
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            File f = files.get(uri.getLastPathSegment());
            String[] cols = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor c = new MatrixCursor(cols);
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) row[i] = cols[i].equals(OpenableColumns.DISPLAY_NAME) ? f.getName() : f.length();
            c.addRow(row);
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opened read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(files.get(uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * A file-backed MediaStore for the exports: rows with name, relative path and MIME type, each
     * with a file that openFile reads or writes; queries match "column=?" selections.
     */
    public static class MediaRows extends ContentProvider {
        /**
         * Insertion order is kept, so queries and exported() walk rows in the order they were
         * inserted.
         */
        static final Map<Long, ContentValues> rows = new java.util.LinkedHashMap<>();
        static final Map<Long, File> data = new HashMap<>();

        /**
         * Clears the static maps, so each newly registered provider starts empty.
         */
        @Override public boolean onCreate() { rows.clear(); data.clear(); return true; }
        @Override public String getType(Uri uri) { return rows.get(ContentUris.parseId(uri)).getAsString("mime_type"); }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            // Ids count from 1: the first insert gets 1, the second 2.
            long id = rows.size() + 1;
            rows.put(id, new ContentValues(v));
            try {
                // Each row gets its own empty temp file, which openFile then writes or reads; if
                // the file cannot be made, insert returns null.
                data.put(id, File.createTempFile("media", ".bin"));
            } catch (java.io.IOException e) {
                return null;
            }
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            java.util.List<String> cols = new java.util.ArrayList<>();
            // Collects the column name of each "col=?" in order, pairing it with args by position:
            // "_display_name=? AND relative_path=?" checks args[0] and args[1]; any other clause
            // is ignored.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+)=\\?").matcher(sel == null ? "" : sel);
            while (m.find()) cols.add(m.group(1));
            for (Map.Entry<Long, ContentValues> r : rows.entrySet()) {
                // A URI ending in a numeric id keeps only that row; a collection URI lets every
                // row through to the selection check.
                if (uri.getLastPathSegment().matches("\\d+") && r.getKey() != ContentUris.parseId(uri)) continue;
                boolean ok = true;
                for (int i = 0; i < cols.size(); i++) ok &= args[i].equals(r.getValue().getAsString(cols.get(i)));
                if (!ok) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // `_id` is the row key and `_size` the length of its file; any other column
                    // comes from the stored values, null if absent.
                    row[i] = projection[i].equals("_id") ? r.getKey() : projection[i].equals("_size") ? data.get(r.getKey()).length()
                            : r.getValue().get(projection[i]);
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode is parsed, so "w" or "rw" opens the row's file for writing.
            return ParcelFileDescriptor.open(data.get(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            if (row == null) return 0;
            // Merges the new values into the stored row; an unknown id changes nothing and returns
            // 0.
            row.putAll(v);
            return 1;
        }

        @Override public int delete(Uri uri, String s, String[] a) { return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1; }

        /** The bytes of the row exported under this display name, or null. */
        static byte[] exported(String name) throws java.io.IOException {
            // Returns the first row, in insert order, whose `_display_name` matches, reading its
            // whole file.
            for (Map.Entry<Long, ContentValues> r : rows.entrySet()) {
                if (name.equals(r.getValue().getAsString("_display_name"))) return Files.readAllBytes(data.get(r.getKey()).toPath());
            }
            return null;
        }
    }

    private File dir;

    /** Starts the chat stand-in as provider "stub" whose model has these capabilities, then MainActivity. */
    protected MainActivity startWith(String... caps) throws Exception {
        // The stub must exist before caps(), which reads its base URL; the served provider is
        // reset and registered under "test.files" before the app starts, and `dir` is a fresh temp
        // directory each call.
        stub = Start.useStub();
        caps(caps);
        Served.files.clear();
        Robolectric.setupContentProvider(Served.class, "test.files");
        dir = Files.createTempDirectory("served").toFile();
        return start();
    }

    /** The stand-in's model takes these kinds of input from now on. */
    protected void caps(String... caps) {
        // Registers the model `stub-model` with exactly these capabilities; Set.of throws
        // IllegalArgumentException if a capability is given twice.
        ApiConfig.INSTANCE.saveProvider(new ApiConfig.Provider("stub", "Stub", "openai", "sk-test", stub.baseUrl(),
                List.of("stub-model"), Map.of("stub-model", Set.of(caps)), Set.of(), false, "bearer", ""));
    }

    protected Uri serve(String name, String mime, byte[] bytes) throws Exception {
        // Needs startWith to have set `dir`; serving the same name again overwrites the file and
        // both map entries.
        File f = new File(dir, name);
        Files.write(f.toPath(), bytes);
        Served.files.put(name, f);
        Served.types.put(name, mime);
        return Uri.parse("content://test.files/" + name);
    }

    /** Taps an attach entry; gives the request it starts (a picker or the camera). */
    protected ShadowActivity.IntentForResult launch(android.view.View entry) {
        // Each call pops one pending request, so the loop empties the queue before the tap.
        while (shadowOf(a).getNextStartedActivityForResult() != null) {
            // earlier starts (the first-run guide) are not this request
        }
        entry.performClick();
        idle(50);
        // Null if the tap started nothing.
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** Taps an attach entry and answers the picker it starts with these items. */
    protected void pick(android.view.View entry, Uri... uris) {
        ShadowActivity.IntentForResult req = launch(entry);
        Intent data = new Intent();
        // Needs at least one URI: a single one goes in the data field, more go as ClipData seeded
        // with the first and the rest added in order.
        if (uris.length == 1) data.setData(uris[0]);
        else {
            ClipData clip = ClipData.newRawUri("picked", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            data.setClipData(clip);
        }
        // The result is delivered against the intent that was started, so the result handler sees
        // its own request.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, data);
    }

    protected android.view.View fileEntry() {
        // The last child of the attach row is used as the file entry.
        return a.getAttachRow().getChildAt(a.getAttachRow().getChildCount() - 1);
    }

    /** Waits for the pick worker until the preview row holds `n` chips. */
    protected void awaitChips(int n) throws InterruptedException {
        // Polls for up to 20 s, alternating looper idling and sleeping; on timeout the error
        // reports the chip count and the latest toast.
        long until = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < until && a.getAttachPreviewRow$app_release().getChildCount() < n) {
            idle(50);
            Thread.sleep(20);
        }
        idle(50);
        if (a.getAttachPreviewRow$app_release().getChildCount() < n) throw new AssertionError("chips: " + a.getAttachPreviewRow$app_release().getChildCount() + ", toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Waits until a toast shows exactly `text`. */
    protected void awaitToast(String text) throws InterruptedException {
        long until = System.currentTimeMillis() + 20_000;
        // Same polling as awaitChips, waiting until the latest toast equals `text` exactly.
        while (System.currentTimeMillis() < until && !text.equals(ShadowToast.getTextOfLatestToast())) {
            idle(50);
            Thread.sleep(20);
        }
        if (!text.equals(ShadowToast.getTextOfLatestToast())) throw new AssertionError("toast: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * The newest turn message the stand-in received (the transcript "用户: …", not a note the
     * engine adds after it): its text parts, and "<type>" for each other part.
     */
    protected String lastUserText() throws Exception {
        Object content = null;
        // Walks requests newest first and their messages newest first, stopping at the first user
        // message whose content is a part array or a string starting with "用户: ".
        for (int r = stub.requests.size() - 1; r >= 0 && content == null; r--) {
            JSONArray m = stub.requests.get(r).getJSONArray("messages");
            for (int i = m.length() - 1; i >= 0 && content == null; i--) {
                Object c = m.getJSONObject(i).opt("content");
                if (m.getJSONObject(i).optString("role").equals("user") && (c instanceof JSONArray || String.valueOf(c).startsWith("用户: "))) content = c;
            }
        }
        // A string is returned as is, and "null" if nothing matched.
        if (!(content instanceof JSONArray)) return String.valueOf(content);
        StringBuilder sb = new StringBuilder();
        // One line per part: [{type:"text",text:"hi"},{type:"image_url"}] gives
        // "hi\n<image_url>\n".
        for (int i = 0; i < ((JSONArray) content).length(); i++) {
            JSONObject part = ((JSONArray) content).getJSONObject(i);
            sb.append(part.getString("type").equals("text") ? part.getString("text") : "<" + part.getString("type") + ">").append('\n');
        }
        return sb.toString();
    }

    protected static String key(LocalEngine.Attachment att) {
        return att.getName();
    }

    // ---- files made here ----

    static byte[] png(int color) {
        // A 64×48 image filled with one colour; PNG is lossless, so the quality 100 is ignored.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static byte[] jpeg() {
        Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(30, 120, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Half a second of a 440 Hz tone, 8 kHz mono PCM. */
    static byte[] wav() {
        // 4000 samples at 8000 Hz make 0.5 s; the 44-byte header is followed by 2 bytes per 16-bit
        // sample.
        int n = 4000;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the total length minus 8 (36 + data); the byte rate 16000 is 8000
        // samples × 2 bytes, and block align is 2 for one 16-bit channel.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * n);
        // Amplitude 6000 stays well inside the 16-bit range of ±32767.
        for (int i = 0; i < n; i++) b.putShort((short) (6000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        return b.array();
    }

    /** An MP4 container head: an ftyp box and an empty mdat. */
    static byte[] mp4() {
        // The 24-byte ftyp box is size, type, major brand, minor version and two compatible
        // brands; mdat's size of 72 covers its 8-byte header plus 64 zero bytes, 96 bytes in all.
        ByteBuffer b = ByteBuffer.allocate(24 + 8 + 64);
        b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200).put("isomiso2".getBytes(StandardCharsets.US_ASCII));
        b.putInt(8 + 64).put("mdat".getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }

    /** A one-page PDF whose text layer holds `text` (Helvetica, ASCII). */
    static byte[] pdf(String text) {
        // `text` goes straight into a PDF string literal, so it must not hold unbalanced
        // parentheses or backslashes.
        String stream = "BT /F1 18 Tf 72 720 Td (" + text + ") Tj ET";
        String[] objs = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        };
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] at = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            // Records each object's offset for the xref table; sb.length() equals the byte offset
            // because every character is written as one ISO-8859-1 byte.
            at[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        // Entry 0 is the free-list head, so the table and /Size both count objects + 1; each entry
        // is 20 bytes with a 10-digit offset.
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : at) sb.append(String.format("%010d 00000 n \n", o));
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] zip(String... nameThenText) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            // Arguments come in name/text pairs, each entry written as UTF-8; an odd count fails
            // on the last name.
            for (int i = 0; i < nameThenText.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameThenText[i]));
                z.write(nameThenText[i + 1].getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static byte[] sevenZ(String... nameThenText) throws Exception {
        File f = File.createTempFile("archive", ".7z");
        // SevenZOutputFile writes to a file, so the archive is built in a temp file and read back;
        // each entry's size is set before it is written.
        try (SevenZOutputFile z = new SevenZOutputFile(f)) {
            for (int i = 0; i < nameThenText.length; i += 2) {
                byte[] data = nameThenText[i + 1].getBytes(StandardCharsets.UTF_8);
                SevenZArchiveEntry e = new SevenZArchiveEntry();
                e.setName(nameThenText[i]);
                e.setSize(data.length);
                z.putArchiveEntry(e);
                z.write(data);
                z.closeArchiveEntry();
            }
        }
        return Files.readAllBytes(f.toPath());
    }

    static JSONObject meta(MainActivity a, String key) throws Exception {
        // metaOf returns the attachment's metadata as a JSON string, parsed here.
        return new JSONObject(AttachmentStore.INSTANCE.metaOf(a, key));
    }
}
