/*
 * Turns a JSON tool argument into a generated image stored as an artifact, with every
 * provider-specific detail read from a GenConfig contract. genImage validates the argument, checks
 * the monthly quota, picks an entry and its key, then routes by contract mode. Async mode submits,
 * then calls pollStatus in a loop until it sees the success value, a fail status or the deadline;
 * sync mode posts once. Both modes end with extractPath pulling the image URL, which download
 * fetches and persistGenImage stores. Each step reports failure as null, which genImage turns into
 * an error string before any quota is consumed, while testConnection reuses the same builders with
 * a fixed prompt and a 15-second poll.
 */
package io.github.dalvatro.nyral;

import okhttp3.Request;
import okhttp3.Response;
import kotlin.Pair;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import okhttp3.OkHttpClient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Image-generation tools. Provider differences live in the contract
// configuration (endpoint, auth, body field names, response paths), not in
// code: asynchronous services (submit -> task id -> poll) and synchronous
// services share the same code path.
public final class GenTools {

    private static final String TAG = "GenTools";
    /**
     * Wall-clock budget for the polling loop in asyncGenerate: 120 000 ms at one poll every 1.5 s
     * allows at most about 80 polls, fewer when each request itself takes time.
     */
    private static final long MAX_POLL_MS = 120_000; // poll patience
    /**
     * Byte cap of 4 MiB (4 194 304) passed to ArtifactStore and also checked locally against each
     * JPEG re-encode.
     */
    private static final int GEN_IMAGE_MAX = 4 * 1024 * 1024;
    /**
     * Single shared instance; the class keeps no mutable fields, so every call works only on its
     * arguments and GenConfig.
     */
    public static final GenTools INSTANCE = new GenTools();

    // Text value at dotted path: segments split by ".", "name" or "name[i]" index; "" when missing.
    public String extractPath(JSONObject root, String path) throws JSONException {
        Object cur = root;
        // A blank path short-circuits to empty, so a contract path left blank yields no task id or
        // URL, and callers treat that as failure.
        if (StringsKt.isBlank(path)) return "";
        for (String seg : StringsKt.split(path, new String[]{"."}, false, 0)) {
            // Example: path "data.images[0].url" on {"data":{"images":[{"url":"u"}]}} takes "data"
            // by key, then index 0 of "images", then "url", and returns "u".
            Matcher m = Pattern.compile("(.+?)\\[(\\d+)\\]").matcher(seg);
            if (m.find()) {
                if (!(cur instanceof JSONObject)) return "";
                JSONArray arr = ((JSONObject) cur).optJSONArray(m.group(1));
                if (arr == null) return "";
                Integer idx = StringsKt.toIntOrNull(m.group(2));
                // A negative or out-of-range index returns empty rather than throwing; toIntOrNull
                // gives null for digit runs too large for an int, which also returns empty.
                if (idx != null && idx >= 0 && arr.length() > idx) cur = arr.get(idx);
                else return "";
            } else {
                if (!(cur instanceof JSONObject)) return "";
                // opt returns null for a missing key, so a missing field ends the walk with empty.
                cur = ((JSONObject) cur).opt(seg);
                if (cur == null) return "";
            }
        }
        // The final value is stringified whatever its type, so a number yields its digits and an
        // object or array yields its JSON text.
        return cur == null ? "" : cur.toString();
    }

    private void applyAuth(Request.Builder b, GenConfig.GenContract c, String key) {
        String authType = c.getAuthType();
        // For "header" the key is passed raw; any other type except "none" prepends getAuthPrefix.
        // For example, prefix "Bearer " with key "k1" gives "Bearer k1". Both cases use the name
        // from getAuthHeaderName.
        if ("none".equals(authType)) return;
        if ("header".equals(authType)) b.header(c.getAuthHeaderName(), key);
        else b.header(c.getAuthHeaderName(), c.getAuthPrefix() + key);
    }

    private JSONObject buildBody(GenConfig.GenContract c, String prompt, String size, int n) throws JSONException {
        JSONObject body = new JSONObject();
        // The model field is written only when a model id is set.
        if (!StringsKt.isBlank(c.getModelId()))
            body.put(c.getModelField(), c.getModelId());
        // The "chat" template ignores getPromptField and wraps the prompt as one user message with
        // a single text part, e.g.
        // {"messages":[{"role":"user","content":[{"type":"text","text":"cat"}]}]}.
        if ("chat".equals(c.getTemplate())) {
            JSONArray content = new JSONArray().put(
                    new JSONObject().put("type", "text").put("text", prompt));
            body.put("messages", new JSONArray().put(
                    new JSONObject().put("role", "user").put("content", content)));
        } else {
            body.put(c.getPromptField(), prompt);
        }
        if (!StringsKt.isBlank(size) && !StringsKt.isBlank(c.getSizeField())) {
            // Size arrives as "W*H". With separator "x" every "*" is replaced, so "1024*1024"
            // becomes "1024x1024"; any other separator sends the size unchanged.
            String sizeValue = "x".equals(c.getSizeSeparator()) ? StringsKt.replace(size, "*", "x", false) : size;
            body.put(c.getSizeField(), sizeValue);
        }
        // n is sent only when above 1, under the fixed key "n" rather than a contract field;
        // genImage has already clamped it to 1..4.
        if (n > 1) body.put("n", n);
        return body;
    }

    // HTTP call -> (status code, body text), or null when the URL is invalid.
    private Pair<Integer, String> request(String method, String url, GenConfig.GenContract c, String key, String bodyJson) throws IOException {
        Request.Builder b;
        // Any exception while building with the URL becomes null, which callers read as a failed
        // request rather than a thrown error.
        try {
            b = new Request.Builder();
            b.url(url);
        } catch (Exception ex) {
            return null;
        }
        // Auth is skipped entirely for a blank key.
        if (!StringsKt.isBlank(key)) applyAuth(b, c, key);
        // A non-null body is sent with the given method and an application/json media type; a null
        // body always yields GET, whatever method was passed.
        if (bodyJson != null) b.method(method, okhttp3.RequestBody.create(bodyJson, okhttp3.MediaType.get("application/json")));
        else b.method("GET", null);
        // Extra headers from the contract are added after auth, in the map's iteration order.
        for (Map.Entry<String, String> e : c.getExtraHeaders().entrySet()) b.header(e.getKey(), e.getValue());
        // A new client is built on every call, with fixed durations of 15 and 60 seconds.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(15L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(60L, TimeUnit.SECONDS);
        OkHttpClient client = clientBuilder.build();
        Request req = b.build();
        // Try-with-resources closes the response after the body text is read. A missing body
        // becomes an empty string, so callers always get a non-null second element. IOExceptions
        // from the call propagate to the caller.
        try (Response r = client.newCall(req).execute()) {
            okhttp3.ResponseBody body = r.body();
            String text = body != null ? body.string() : null;
            return new Pair<>(r.code(), text != null ? text : "");
        }
    }

    // Async: submits the task; returns the task id, or null on failure.
    private String submit(GenConfig.GenContract c, String key, String prompt, String size, int n) throws IOException, JSONException {
        JSONObject body = buildBody(c, prompt, size, n);
        // A blank submit endpoint falls back to the main endpoint.
        String url = StringsKt.isBlank(c.getSubmitEndpoint()) ? c.getEndpoint() : c.getSubmitEndpoint();
        Pair<Integer, String> r = request("POST", url, c, key, body.toString());
        if (r == null) return null;
        // Non-2xx replies are logged with at most 300 characters of the body and reported as null.
        if (r.getFirst() < 200 || r.getFirst() >= 300) {
            String short_ = StringsKt.take((String) r.getSecond(), 300);
            Log.w("GenTools", "submit " + r.getFirst() + ": " + short_);
            return null;
        }
        // A 2xx body that is not a JSON object throws JSONException, which propagates up to the
        // caller's catch.
        String taskId = extractPath(new JSONObject(r.getSecond()), c.getTaskIdPath());
        return StringsKt.isBlank(taskId) ? null : taskId;
    }

    // One status poll -> (status string, body), or null on a failed request or non-2xx reply.
    private Pair<String, String> pollStatus(GenConfig.GenContract c, String key, String taskId) throws IOException, JSONException {
        // Every literal "{task_id}" is replaced, e.g. ".../tasks/{task_id}" with id "t9" becomes
        // ".../tasks/t9"; an endpoint without the placeholder is polled unchanged.
        String path = StringsKt.replace(c.getPollEndpoint(), "{task_id}", taskId, false);
        Pair<Integer, String> r = request("GET", path, c, key, null);
        if (r == null) return null;
        if (r.getFirst() < 200 || r.getFirst() >= 300) {
            Log.w("GenTools", "poll " + r.getFirst() + ": " + StringsKt.take((String) r.getSecond(), 200));
            return null;
        }
        JSONObject resp = new JSONObject((String) r.getSecond());
        String status = extractPath(resp, c.getStatusPath());
        // When the status path finds nothing, the top-level "task_status" field is tried; a status
        // found by neither is not in ASYNC_FAIL.
        if (status.isEmpty()) status = resp.optString("task_status");
        return new Pair<>(status, (String) r.getSecond());
    }

    // Terminal failure statuses.
    private static final List<String> ASYNC_FAIL = Arrays.asList("FAILED", "CANCELED", "UNKNOWN", "error", "Error");

    // Submit + bounded poll loop.
    private String asyncGenerate(GenConfig.Entry entry, String key, String prompt, String size, int n) throws Exception {
        GenConfig.GenContract c = entry.getContract();
        String taskId = submit(c, key, prompt, size, n);
        if (taskId == null) return null;
        // The deadline is checked before each poll, so a poll started just before it can run past
        // 120 s by its own request time.
        long deadline = System.currentTimeMillis() + MAX_POLL_MS;
        while (System.currentTimeMillis() < deadline) {
            Pair<String, String> st = pollStatus(c, key, taskId);
            // A failed or non-2xx poll aborts the whole generation at once, with no retry.
            if (st == null) return null;
            String status = st.getFirst();
            // Success is checked before failure, so a success value that also appears in
            // ASYNC_FAIL still counts as success.
            if (Objects.equals(status, c.getSuccessValue())) {
                // The image URL is read from the final poll body, not from the submit reply.
                return extractPath(new JSONObject((String) st.getSecond()), c.getImageUrlPath());
            }
            if (ASYNC_FAIL.contains(status)) return null;
            // Fixed 1.5 s pause between polls.
            Thread.sleep(1500);
        }
        return null;
    }

    /**
     * Both modes take an Entry; the raw form works on a contract alone.
     */
    private String syncGenerate(GenConfig.Entry entry, String key, String prompt, String size, int n) throws Exception {
        return syncGenerateRaw(entry.getContract(), key, prompt, size, n);
    }

    private String syncGenerateRaw(GenConfig.GenContract c, String key, String prompt, String size, int n) throws Exception {
        JSONObject body = buildBody(c, prompt, size, n);
        Pair<Integer, String> r = request("POST", c.getEndpoint(), c, key, body.toString());
        // Only a 2xx reply is parsed for the image URL; a null or non-2xx result is logged and
        // returns null.
        if (r != null && r.getFirst() >= 200 && r.getFirst() < 300) {
            return extractPath(new JSONObject((String) r.getSecond()), c.getImageUrlPath());
        }
        // For an invalid URL r is null, and the log shows "null" for both the code and the body.
        Log.w("GenTools", "sync " + (r != null ? r.getFirst() : null) + " : " + (r != null ? StringsKt.take((String) r.getSecond(), 300) : null));
        return null;
    }

    // Download the generated image; null on an invalid URL or a non-2xx reply.
    private byte[] download(String url) throws IOException {
        // Unlike request, no auth or extra headers are sent, and the second duration is 30 s
        // instead of 60.
        Request req;
        try {
            Request.Builder b = new Request.Builder();
            b.url(url);
            req = b.build();
        } catch (Exception ignored) {
            return null;
        }
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(15L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(30L, TimeUnit.SECONDS);
        OkHttpClient client = clientBuilder.build();
        try (Response r = client.newCall(req).execute()) {
            // The full body is read into memory; GEN_IMAGE_MAX is applied afterwards in
            // persistGenImage.
            if (r.code() >= 200 && r.code() < 300 && r.body() != null) return r.body().bytes();
        }
        return null;
    }

    // Persist through ArtifactStore; if the original is rejected, retry as JPEG at falling quality.
    private String persistGenImage(Context ctx, byte[] bytes) {
        // The millisecond timestamp separates names across calls. The .png suffix is used whatever
        // format the provider returned.
        String name = "gen_image_" + System.currentTimeMillis() + ".png";
        String r = ArtifactStore.INSTANCE.saveBytes(ctx, name, bytes, GEN_IMAGE_MAX);
        // ArtifactStore signals failure with text that begins with the same prefix as this class's
        // error strings, so any other return is taken as the saved artifact reference.
        if (!StringsKt.startsWith(r, "\u9519\u8bef:", false)) return r;
        try {
            // decodeByteArray returns null for bytes it cannot decode, and the method then gives
            // up with null.
            Bitmap src = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (src == null) return null;
            // Qualities are tried from 90 down to 60, and the first JPEG that fits and is accepted
            // wins. For example, an image that encodes to 5 MB at 90 and 3.9 MB at 80 is saved as
            // gen_image_<ms>_q80.jpg.
            for (int q : new int[]{90, 80, 70, 60}) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                src.compress(Bitmap.CompressFormat.JPEG, q, bos);
                byte[] jpg = bos.toByteArray();
                // Oversize encodings skip the store call; if all four qualities fail, the loop
                // ends and null is returned.
                if (jpg.length <= GEN_IMAGE_MAX) {
                    String r2 = ArtifactStore.INSTANCE.saveBytes(ctx,
                            StringsKt.replace(name, ".png", "_q" + q + ".jpg", false), jpg, GEN_IMAGE_MAX);
                    if (!StringsKt.startsWith(r2, "\u9519\u8bef:", false)) return r2;
                }
            }
        } catch (Exception e) {
            // Exceptions from decoding, compressing or saving are logged and end in null.
            Log.e(TAG, "persistGenImage compress fail", e);
        }
        return null;
    }

    // Entry: {"prompt","size","n","provider"}. Quota check, generation (async or sync per
    // contract), download and artifact. Quota is consumed only on success.
    public String genImage(Context context, String arg) {
        JSONObject obj = null;
        // A malformed or non-object argument leaves obj null rather than throwing, which then
        // fails the prompt check below.
        try { obj = new JSONObject(StringsKt.trim(arg).toString()); } catch (Exception ignored) {}
        String prompt = obj == null ? null : StringsKt.trim(obj.optString("prompt", "")).toString();
        String p = prompt == null ? "" : prompt;
        if (p.isEmpty()) return "\u9519\u8bef: \u7f3a\u5c11 prompt(\u8981\u751f\u6210\u7684\u753b\u9762\u63cf\u8ff0), \u5982 {\"prompt\":\"\u8d5b\u535a\u670b\u514b\u57ce\u5e02\u591c\u666f\"}";
        // A missing size defaults to the star form "1024*1024", which buildBody converts when the
        // contract asks for "x".
        String size = obj == null ? null : obj.optString("size", "1024*1024");
        String sz = size == null ? "" : size;
        // Clamping example: 0 or a negative n becomes 1, and 9 becomes 4; a non-numeric "n" reads
        // as the default 1.
        int n = RangesKt.coerceIn(obj == null ? 1 : obj.optInt("n", 1), 1, 4);
        String providerId = obj == null ? "" : StringsKt.trim(obj.optString("provider", "")).toString();
        String prov = providerId == null ? "" : providerId;

        GenConfig cfg = GenConfig.INSTANCE;
        // The quota is checked before any network call but consumed only after the artifact is
        // stored, so failed attempts never count.
        if (!cfg.canConsume(context)) {
            return "\u9519\u8bef: \u672c\u6708 AI \u751f\u56fe\u989d\u5ea6\u5df2\u7528\u5c3d(" + cfg.monthUsed(context) + "/" + cfg.quotaMax(context)
                    + " \u5f20)\u3002\u8bf7\u5230 \u8bbe\u7f6e \u2192 AI \u751f\u6210 \u8c03\u9ad8\u6708\u5ea6\u9650\u989d, \u6216\u4e0b\u6708\u518d\u8bd5\u3002";
        }

        GenConfig.Entry entry;
        GenConfig.Entry e;
        // An explicit provider must exist and be enabled. With none given, defaultEntry decides,
        // and a null from it ends the call with an error.
        if (prov.length() > 0) {
            e = cfg.entryById(context, prov);
            if (e == null || !e.getEnabled()) {
                return "\u9519\u8bef: \u627e\u4e0d\u5230\u5df2\u542f\u7528\u7684\u5382\u5546\u914d\u7f6e(id=" + prov + ")\u3002\u8bf7\u5230 \u8bbe\u7f6e \u2192 AI \u751f\u6210 \u68c0\u67e5\u3002";
            }
            entry = e;
        } else {
            GenConfig.Entry de = cfg.defaultEntry(context);
            if (de == null) return "\u9519\u8bef: \u672a\u914d\u7f6e\u4efb\u4f55\u751f\u56fe\u5382\u5546\u3002\u8bf7\u5230 \u8bbe\u7f6e \u2192 AI \u751f\u6210 \u7c98\u8d34\u5b98\u65b9\u793a\u4f8b\u6dfb\u52a0\u5382\u5546\u3002";
            entry = de;
        }
        GenConfig.Entry ent = entry;
        String key = cfg.keyOf(ent);
        // A blank key is rejected here, so request's own blank-key skip of auth is never reached
        // from genImage.
        if (StringsKt.isBlank(key)) return "\u9519\u8bef: \u5382\u5546 [" + ent.getDisplayName() + "] \u672a\u586b API Key\u3002\u8bf7\u5230 \u8bbe\u7f6e \u2192 AI \u751f\u6210 \u8865\u586b\u3002";

        try {
            String url;
            // Any mode other than "async", including blank, takes the synchronous path.
            if ("async".equals(ent.getContract().getMode())) {
                url = asyncGenerate(ent, key, p, sz, n);
            } else {
                url = syncGenerate(ent, key, p, sz, n);
            }
            if (url == null) return "\u9519\u8bef: \u751f\u56fe\u8bf7\u6c42\u5931\u8d25(\u5382\u5546 " + ent.getDisplayName() + ")\u3002\u672c\u6b21\u672a\u8ba1\u8d39, \u8bf7\u68c0\u67e5\u914d\u7f6e\u6216\u7a0d\u540e\u91cd\u8bd5\u3002";
            byte[] bytes = download(url);
            if (bytes == null) return "\u9519\u8bef: \u56fe\u7247\u4e0b\u8f7d\u5931\u8d25(\u5382\u5546 " + ent.getDisplayName() + ")\u3002\u672c\u6b21\u672a\u8ba1\u8d39\u3002";
            String art = persistGenImage(context, bytes);
            if (art == null) return "\u9519\u8bef: \u751f\u56fe\u4ea7\u7269\u843d\u76d8\u5931\u8d25(\u539f\u56fe\u8fc7\u5927\u4e14\u538b\u7f29\u5931\u8d25)\u3002\u672c\u6b21\u672a\u8ba1\u8d39\u3002";
            if (StringsKt.startsWith(art, "\u9519\u8bef:", false)) return art;
            // Quota is consumed and the audit entry written only after the artifact is stored; the
            // audit keeps at most 40 prompt characters.
            cfg.consume(context);
            SecurityConfig.INSTANCE.audit(context, "gen_image", "provider=" + ent.getDisplayName()
                    + " prompt=" + StringsKt.take(p, 40) + " size=" + sz + " n=" + n, "ai", "bubble");
            // bytes.length / 1024 is integer division, so 1 500 000 bytes reports 1464 KB. The
            // size is that of the downloaded bytes even when a smaller JPEG was stored.
            return "\u751f\u56fe\u6210\u529f(" + bytes.length / 1024 + "KB, " + ent.getDisplayName()
                    + ", \u672c\u6708\u7b2c " + cfg.monthUsed(context) + "/" + cfg.quotaMax(context)
                    + " \u5f20)\u3002\u8bf7\u7acb\u5373\u5728\u56de\u590d\u6b63\u6587\u4e2d\u5355\u72ec\u4e00\u884c\u539f\u6837\u8f93\u51fa [\u4ea7\u7269:AI\u751f\u6210\u56fe\u7247.png](att://" + art + ") \u5411\u7528\u6237\u5c55\u793a\u56fe\u7247\u5361\u7247\u3002\u82e5\u7528\u6237\u60f3\u8981\u66f4\u591a\u56fe\u6216\u8c03\u6574\u753b\u9762, \u53ef\u76f4\u63a5\u518d\u6b21\u8c03\u7528\u3002";
        } catch (Exception ex) {
            // Any exception, including a JSONException from a non-JSON reply or an
            // InterruptedException from the poll sleep, becomes an error string and leaves the
            // quota untouched.
            Log.e(TAG, "genImage fail", ex);
            return "\u9519\u8bef: \u751f\u56fe\u5931\u8d25: " + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName());
        }
    }

    // Connection test with a sample prompt: the synchronous path submits once;
    // the asynchronous path submits and then polls briefly.
    public String testConnection(GenConfig.Entry entry, String key) {
        GenConfig.GenContract c = entry.getContract();
        // Validation runs before any request: at least one endpoint must be set, and async mode
        // needs the submit endpoint.
        if (StringsKt.isBlank(c.getEndpoint()) && StringsKt.isBlank(c.getSubmitEndpoint())) return "\u9519\u8bef: \u7aef\u70b9\u4e3a\u7a7a";
        if ("async".equals(c.getMode()) && StringsKt.isBlank(c.getSubmitEndpoint())) return "\u9519\u8bef: \u5f02\u6b65\u6a21\u5f0f\u7f3a\u5c11\u63d0\u4ea4\u7aef\u70b9";
        try {
            if ("async".equals(c.getMode())) {
                // The async test repeats submit's steps inline so it can report which step failed
                // (no reply, non-2xx, missing task id) instead of a bare null.
                JSONObject body = buildBody(c, "\u4e00\u53ea\u6a59\u8272\u5c0f\u732b\u5750\u5728\u7a97\u53f0\u4e0a\u770b\u5411\u955c\u5934", "1024*1024", 1);
                String url = StringsKt.isBlank(c.getSubmitEndpoint()) ? c.getEndpoint() : c.getSubmitEndpoint();
                Pair<Integer, String> r = request("POST", url, c, key, body.toString());
                if (r == null) return "\u5931\u8d25: \u63d0\u4ea4\u8bf7\u6c42\u5f02\u5e38(\u7aef\u70b9\u4e0d\u53ef\u8fbe/\u8d85\u65f6/\u8bc1\u4e66)";
                if (r.getFirst() < 200 || r.getFirst() >= 300) {
                    return "\u5931\u8d25: \u63d0\u4ea4 HTTP " + r.getFirst() + "\n" + StringsKt.take((String) r.getSecond(), 200);
                }
                String taskId = extractPath(new JSONObject(r.getSecond()), c.getTaskIdPath());
                if (StringsKt.isBlank(taskId)) {
                    return "\u5931\u8d25: \u63d0\u4ea4\u6210\u529f\u4f46\u672a\u53d6\u5230\u4efb\u52a1ID(\u5f53\u524d\u8def\u5f84 " + c.getTaskIdPath() + ")\u3002\n\u54cd\u5e94\u4f53\u524d200\u5b57: " + StringsKt.take((String) r.getSecond(), 200);
                }
                // A failed poll, a fail status and the 15 s timeout all produce the same failure
                // message.
                String url2 = pollOnce(c, key, taskId);
                return (url2 == null || StringsKt.isBlank(url2))
                        ? "\u5931\u8d25: \u8f6e\u8be2\u672a\u5230\u6210\u529f\u72b6\u6001(\u4efb\u52a1ID " + taskId + ")\u3002\u8bf7\u68c0\u67e5\u72b6\u6001\u8def\u5f84/\u6210\u529f\u503c\u5951\u7ea6\u3002"
                        : "\u6210\u529f: \u5df2\u8fde\u901a\u5e76\u53d6\u5230\u56fe\u7247\u5730\u5740, \u53ef\u4fdd\u5b58\u914d\u7f6e\u540e\u6b63\u5f0f\u4f7f\u7528\u3002\n" + StringsKt.take(url2, 120);
            }
            // Any mode other than "async" is tested with one synchronous POST to the main
            // endpoint.
            JSONObject body = buildBody(c, "\u4e00\u53ea\u6a59\u8272\u5c0f\u732b\u5750\u5728\u7a97\u53f0\u4e0a\u770b\u5411\u955c\u5934", "1024*1024", 1);
            Pair<Integer, String> r = request("POST", c.getEndpoint(), c, key, body.toString());
            if (r == null) return "\u5931\u8d25: \u8bf7\u6c42\u5f02\u5e38(\u7aef\u70b9\u4e0d\u53ef\u8fbe/\u8d85\u65f6/\u8bc1\u4e66)";
            if (r.getFirst() >= 200 && r.getFirst() < 300) {
                // A 2xx body that is not a JSON object throws, and the catch below reports it with
                // the exception message.
                String url3 = extractPath(new JSONObject(r.getSecond()), c.getImageUrlPath());
                return StringsKt.isBlank(url3)
                        ? "\u5931\u8d25: HTTP " + r.getFirst() + " \u5df2\u54cd\u5e94\u4f46\u672a\u53d6\u5230\u56fe\u7247\u5730\u5740(\u5f53\u524d\u8def\u5f84 " + c.getImageUrlPath() + ")\u3002\n\u54cd\u5e94\u4f53\u524d300\u5b57: " + StringsKt.take((String) r.getSecond(), 300)
                        : "\u6210\u529f: \u5df2\u8fde\u901a\u5e76\u53d6\u5230\u56fe\u7247\u5730\u5740, \u53ef\u4fdd\u5b58\u914d\u7f6e\u540e\u6b63\u5f0f\u4f7f\u7528\u3002\n" + StringsKt.take(url3, 120);
            }
            return "\u5931\u8d25: HTTP " + r.getFirst() + "\n" + StringsKt.take((String) r.getSecond(), 200);
        } catch (Exception e) {
            return "\u5931\u8d25: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    // Short poll (up to 15 s) for the connection test.
    private String pollOnce(GenConfig.GenContract c, String key, String taskId) throws Exception {
        // Same loop as asyncGenerate but with a 15 000 ms deadline, so at most about ten polls at
        // 1.5 s each.
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            Pair<String, String> st = pollStatus(c, key, taskId);
            if (st == null) return null;
            if (Objects.equals(st.getFirst(), c.getSuccessValue())) {
                return extractPath(new JSONObject((String) st.getSecond()), c.getImageUrlPath());
            }
            if (ASYNC_FAIL.contains(st.getFirst())) return null;
            Thread.sleep(1500);
        }
        return null;
    }

    /**
     * Private, so INSTANCE is the only instance.
     */
    private GenTools() {}
}
