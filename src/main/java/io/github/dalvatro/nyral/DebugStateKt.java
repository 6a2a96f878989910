/*
 * Builds JSON diagnostic snapshots of the running app for a debug server: chat health,
 * configuration and store statistics, UI trace frames and layout, plus a handler that switches UI
 * tracing on or off. Each section is gathered in its own try block, so one failing source becomes
 * a "<section>_error" field instead of aborting the whole object. Work that touches the activity
 * is posted to the main looper and waited on with a CountDownLatch and a short timeout, so a stuck
 * main thread produces a timeout marker rather than blocking the caller. Results come back from
 * the main-thread lambdas through holder objects (Ref.ObjectRef and Ref.BooleanRef), which are read
 * only after the latch wait. The activity comes from debugServer.getMain$app_release(), which may
 * return null, and every method checks for that.
 */
package io.github.dalvatro.nyral;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/**
 * Static helpers whose first parameter is the DebugServer receiver; none of them keeps state
 * between calls.
 */
public final class DebugStateKt {
    /**
     * Health report: ts and pid, a main-thread responsiveness probe, the ChatProbe snapshot, the
     * activity's chat state, and counts of crash and ANR files. The keys ts, pid, main_alive,
     * main_post_ms and main_stuck are always present. Each other section yields either its data or
     * an "_error" message.
     */
    public static final JSONObject chatStateJson(DebugServer debugServer, Context c) throws JSONException {
        Intrinsics.checkNotNullParameter(debugServer, "<this>");
        Intrinsics.checkNotNullParameter(c, "c");
        JSONObject out = new JSONObject();
        out.put("ts", System.currentTimeMillis());
        out.put("pid", android.os.Process.myPid());
        // Probe whether the main thread still runs posted work in time.
        java.util.concurrent.CountDownLatch latched = new java.util.concurrent.CountDownLatch(1);
        // t0 is taken before posting, so main_post_ms covers both the post and the wait. Example:
        // if the runnable runs after 120 ms, the result is main_alive true, main_post_ms 120 and
        // main_stuck false. On a timeout the value is at least 700.
        long t0 = System.nanoTime();
        try {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> chatStateLatchRelease(latched));
        } catch (Exception p) {
            // If posting throws, nothing will ever count the latch down, so the await below runs
            // to its full 700 ms and main_alive ends up false.
            out.put("probe_post_error", p.getMessage());
        }
        boolean mainResponsive = false;
        try {
            // An interrupt during the wait leaves mainResponsive false, so it is reported the same
            // way as a stuck main thread.
            mainResponsive = latched.await(700L, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (Exception unused) {
        }
        out.put("main_alive", mainResponsive);
        out.put("main_post_ms", (System.nanoTime() - t0) / 1000000);
        out.put("main_stuck", !mainResponsive);
        try {
            out.put("probe", ChatProbe.INSTANCE.snapshot());
        } catch (Exception ex) {
            out.put("probe_error", ex.getMessage());
        }
        try {
            // The activity getters below are called on the calling thread, not posted to the main
            // thread. A missing activity is written as JSON null, not as an error.
            MainActivity act = debugServer.getMain$app_release();
            if (act == null) {
                out.put("activity", JSONObject.NULL);
            } else {
                String last = lastAssistantText(debugServer, act);
                out.put("activity", new JSONObject()
                        .put("ai_busy", act.getAiBusy$app_release())
                        .put("session_id", act.getCurrentSessionId$app_release())
                        .put("message_count", act.getMessages$app_release().size())
                        .put("last_assistant_text", last));
            }
        } catch (Exception ex) {
            out.put("activity_error", ex.getMessage());
        }
        try {
            // listFiles returns null when the directory does not exist or cannot be listed, so an
            // empty array is used instead and both counts become 0.
            File dir = new File(c.getFilesDir(), "crash");
            File[] list = dir.listFiles();
            if (list == null) {
                list = new File[0];
            }
            int crashCount = 0;
            // Two separate passes over the same listing, one per filename prefix. Files matching
            // neither prefix are not counted.
            for (File f : list) {
                String name = f.getName();
                Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                if (StringsKt.startsWith(name, "crash_", false)) {
                    crashCount++;
                }
            }
            out.put("crash_files", crashCount);
            int anrCount = 0;
            for (File f2 : list) {
                String name2 = f2.getName();
                Intrinsics.checkNotNullExpressionValue(name2, "getName(...)");
                if (StringsKt.startsWith(name2, "anr_", false)) {
                    anrCount++;
                }
            }
            out.put("anr_files", anrCount);
        } catch (Exception ex2) {
            out.put("crash_error", ex2.getMessage());
        }
        return out;
    }

    /**
     * Main-thread body of the responsiveness probe. It only counts the latch down, so the fact
     * that it runs at all is the signal.
     */
    private static final void chatStateLatchRelease(java.util.concurrent.CountDownLatch countDownLatch) {
        Intrinsics.checkNotNullParameter(countDownLatch, "$latched");
        countDownLatch.countDown();
    }

    /**
     * Scans the activity's messages from last to first and returns the content of the newest one
     * whose role equals "assistant". It returns "" for an empty list or when no assistant message
     * exists. Example: roles [user, assistant, user] check index 2 (user), then index 1
     * (assistant), and return message 1's content.
     */
    public static final String lastAssistantText(DebugServer debugServer, MainActivity mainActivity) {
        Intrinsics.checkNotNullParameter(debugServer, "<this>");
        Intrinsics.checkNotNullParameter(mainActivity, "act");
        List messages = mainActivity.getMessages$app_release();
        // For an empty list i is -1, so the loop is skipped.
        int i = messages.size() - 1;
        if (i >= 0) {
            while (true) {
                int next = i - 1;
                if (Intrinsics.areEqual(((MemoryDb.SessionMsg) messages.get(i)).getRole(), "assistant")) {
                    return ((MemoryDb.SessionMsg) messages.get(i)).getContent();
                }
                // next is computed before this check, so the loop stops right after index 0 has
                // been examined.
                if (next < 0) {
                    return "";
                }
                i = next;
            }
        }
        return "";
    }

    /**
     * Configuration snapshot covering the model/provider settings, memory database counts, local
     * tool list, SSH entries, token usage, current session and debug server settings. The first
     * six sections are each guarded. The server section is not, so an exception there propagates
     * out of stateJson.
     */
    public static final JSONObject stateJson(DebugServer debugServer, Context c) throws JSONException {
        Intrinsics.checkNotNullParameter(debugServer, "<this>");
        Intrinsics.checkNotNullParameter(c, "c");
        JSONObject out = new JSONObject();
        try {
            JSONObject model = new JSONObject();
            ApiConfig apiConfig = ApiConfig.INSTANCE;
            model.put("provider", apiConfig.providerId());
            model.put("model", apiConfig.model());
            model.put("chat_url", apiConfig.chatUrl());
            // Only whether the key is non-blank is reported. The key value itself is never placed
            // in the output.
            model.put("api_key_set", !StringsKt.isBlank(apiConfig.apiKey()));
            model.put("is_local", apiConfig.isCurrentLocal());
            out.put("model", model);
        } catch (Exception ex) {
            out.put("model_error", ex.getMessage());
        }
        try {
            // A new MemoryDb is constructed over the context on every call.
            MemoryDb db = new MemoryDb(c);
            JSONObject mem = new JSONObject();
            mem.put("count", MemoryDbMemKt.count(db));
            mem.put("pending", MemoryDbPendingKt.pendingCount(db));
            String summary = MemoryDbPendingKt.loadSummary(db);
            // The summary key is omitted entirely when no summary is stored.
            if (summary != null) {
                mem.put("summary", StringsKt.take(summary, 300));
            }
            out.put("memory", mem);
        } catch (Exception ex2) {
            out.put("memory_error", ex2.getMessage());
        }
        try {
            JSONArray toolsArr = new JSONArray();
            for (LocalEngine.ToolSpec t : LocalEngineRouteKt.toolList(LocalEngine.INSTANCE)) {
                toolsArr.put(new JSONObject().put("name", t.getName()).put("desc", t.getDesc()));
            }
            out.put("tools", toolsArr);
        } catch (Exception ex3) {
            out.put("tools_error", ex3.getMessage());
        }
        try {
            JSONArray sshArr = new JSONArray();
            for (SshConfigStore.SshConfig cfg : SshConfigStore.INSTANCE.load(c)) {
                // Only name, host, port, user and the has_proxy flag are copied from each SSH
                // config.
                sshArr.put(new JSONObject().put("name", cfg.getName()).put("host", cfg.getHost()).put("port", cfg.getPort()).put("user", cfg.getUser()).put("has_proxy", cfg.getHasProxy()));
            }
            out.put("ssh", sshArr);
        } catch (Exception ex4) {
            out.put("ssh_error", ex4.getMessage());
        }
        try {
            TokenStore.Stats st = TokenStore.INSTANCE.stats(c);
            JSONObject tokenObj = new JSONObject();
            tokenObj.put("total_prompt", st.getTotalPrompt());
            tokenObj.put("total_completion", st.getTotalCompletion());
            tokenObj.put("total", st.getTotal());
            tokenObj.put("count", st.getCount());
            tokenObj.put("day_prompt", st.getDayPrompt());
            tokenObj.put("day_completion", st.getDayCompletion());
            out.put("token", tokenObj);
        } catch (Exception ex5) {
            out.put("token_error", ex5.getMessage());
        }
        try {
            JSONObject session = new JSONObject();
            MainActivity act = debugServer.getMain$app_release();
            // Unlike chatStateJson, a missing activity here produces a session object holding an
            // "error" string, not a JSON null.
            if (act != null) {
                session.put("current_session_id", act.getCurrentSessionId$app_release());
                session.put("current_session_title", act.getCurrentSessionTitle$app_release());
                session.put("ai_busy", act.getAiBusy$app_release());
                session.put("message_count", act.getMessages$app_release().size());
            } else {
                session.put("error", "MainActivity not alive");
            }
            out.put("session", session);
        } catch (Exception ex6) {
            out.put("session_error", ex6.getMessage());
        }
        // Built outside any try block, so a failure reading the server settings escapes as an
        // exception instead of becoming a server_error field.
        out.put("server", new JSONObject().put("enabled", debugServer.isEnabled(c)).put("running", debugServer.getRunning$app_release().get()).put("port", debugServer.port(c)).put("lan", debugServer.lanEnabled(c)));
        return out;
    }

    /**
     * Fetches the UI trace from the main thread. It returns an object with only "error" when the
     * activity is gone, when posting fails, or when the task does not finish within 600 ms.
     * Otherwise the object holds on, count, cols and frames.
     */
    public static final JSONObject traceJson(DebugServer debugServer) throws InterruptedException, JSONException {
        Intrinsics.checkNotNullParameter(debugServer, "<this>");
        JSONObject out = new JSONObject();
        MainActivity act = debugServer.getMain$app_release();
        if (act == null) {
            // JSONObject.put returns the same object, so this returns out holding just the error
            // key.
            JSONObject put = out.put("error", "MainActivity not alive");
            Intrinsics.checkNotNullExpressionValue(put, "put(...)");
            return put;
        }
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        // Holders written by traceJsonTask on the main thread and read here only after the latch
        // has been released.
        final Ref.ObjectRef lines = new Ref.ObjectRef();
        final Ref.BooleanRef on = new Ref.BooleanRef();
        boolean posted = new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> traceJsonTask(on, act, lines, latch));
        // Because of short-circuiting, the await is skipped when post returned false.
        if (!posted || !latch.await(600L, java.util.concurrent.TimeUnit.MILLISECONDS)) {
            JSONObject put2 = out.put("error", "main_thread_timeout");
            Intrinsics.checkNotNullExpressionValue(put2, "put(...)");
            return put2;
        }
        JSONArray arr = new JSONArray();
        List array = (List) lines.element;
        // A null dump, for example when the task threw before assigning it, gives an empty frames
        // array and count 0.
        if (array != null) {
            for (String l : (List<String>) array) {
                arr.put(l);
            }
        }
        out.put("on", on.element);
        out.put("count", arr.length());
        // cols is a fixed header string. The frame strings are copied verbatim and are never split
        // or checked against it.
        out.put("cols", "tMs,inputBarY,inputBarH,chatH,padB,panelH,panelOpen,imeTarget,imeShown");
        out.put("frames", arr);
        return out;
    }

    /**
     * Runs on the main thread. Exceptions are swallowed, and finally always releases the waiter.
     * If the flag read throws, on keeps its initial value and lines.element stays unset.
     */
    private static final void traceJsonTask(final Ref.BooleanRef on, final MainActivity mainActivity, final Ref.ObjectRef lines, java.util.concurrent.CountDownLatch countDownLatch) {
        Intrinsics.checkNotNullParameter(on, "$on");
        Intrinsics.checkNotNullParameter(mainActivity, "$act");
        Intrinsics.checkNotNullParameter(lines, "$lines");
        Intrinsics.checkNotNullParameter(countDownLatch, "$latch");
        try {
            on.element = mainActivity.getUiTraceOn$app_release();
            lines.element = MainActivityUiTraceKt.uiTraceDump(mainActivity);
        } catch (Exception unused) {
        } finally {
            countDownLatch.countDown();
        }
    }

    /**
     * Handles a request body of the form {"on": bool} by applying the flag on the main thread,
     * then writes a JSON reply containing on and ok. Every reply, including the "activity not
     * alive" one, uses status 200.
     */
    public static final void traceSet(DebugServer debugServer, OutputStream outputStream, String str) throws InterruptedException, JSONException {
        Intrinsics.checkNotNullParameter(debugServer, "<this>");
        Intrinsics.checkNotNullParameter(outputStream, "out");
        Intrinsics.checkNotNullParameter(str, "body");
        MainActivity act = debugServer.getMain$app_release();
        if (act == null) {
            DebugHttpKt.writeJson(debugServer, outputStream, 200, new JSONObject().put("error", "MainActivity not alive"), false);
            return;
        }
        boolean on = false;
        try {
            // A malformed body or a missing "on" key leaves on as false, so such a request
            // switches tracing off.
            on = new JSONObject(str).optBoolean("on", false);
        } catch (Exception unused) {
        }
        final boolean enabled = on;
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        boolean posted = new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> traceSetTask(act, enabled, latch));
        // ok is true only if the post succeeded and the task finished within 600 ms. Because
        // traceSetTask swallows exceptions and still counts down, ok can be true even when
        // uiTraceSet threw.
        JSONObject out = new JSONObject().put("on", on).put("ok", posted && latch.await(600L, java.util.concurrent.TimeUnit.MILLISECONDS));
        Intrinsics.checkNotNullExpressionValue(out, "put(...)");
        DebugHttpKt.writeJson(debugServer, outputStream, 200, out, false);
    }

    /**
     * Main-thread body for traceSet. The latch is counted down in finally, so the waiting thread
     * is released even if uiTraceSet throws.
     */
    private static final void traceSetTask(MainActivity mainActivity, boolean z, java.util.concurrent.CountDownLatch countDownLatch) {
        Intrinsics.checkNotNullParameter(countDownLatch, "$latch");
        try {
            MainActivityUiTraceKt.uiTraceSet(mainActivity, z);
        } catch (Exception unused) {
        } finally {
            countDownLatch.countDown();
        }
    }

    /**
     * UI report with three independently guarded sections: window presence, permission states, and
     * a layout snapshot taken on the main thread.
     */
    public static final JSONObject uiJson(DebugServer debugServer, Context c) throws JSONException {
        Intrinsics.checkNotNullParameter(debugServer, "<this>");
        Intrinsics.checkNotNullParameter(c, "c");
        JSONObject out = new JSONObject();
        try {
            JSONObject win = new JSONObject();
            MainActivity act = debugServer.getMain$app_release();
            // The activity counts as absent if it is null, finishing or destroyed. Only this
            // section applies the finishing/destroyed checks.
            if (act == null || act.isFinishing() || act.isDestroyed()) {
                win.put("da_in_foreground", false).put("activity", JSONObject.NULL).put("note", "MainActivity not alive");
            } else {
                win.put("da_in_foreground", true).put("activity", "MainActivity");
            }
            out.put("window", win);
        } catch (Exception ex) {
            out.put("window_error", ex.getMessage());
        }
        try {
            JSONObject perm = new JSONObject();
            perm.put("overlay", Settings.canDrawOverlays(c));
            perm.put("all_files", Environment.isExternalStorageManager());
            perm.put("install_unknown", c.getPackageManager().canRequestPackageInstalls());
            // checkSelfPermission returns 0 (PackageManager.PERMISSION_GRANTED) when the
            // permission is held.
            perm.put("post_notifications", c.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0);
            perm.put("record_audio", c.checkSelfPermission("android.permission.RECORD_AUDIO") == 0);
            out.put("permissions", perm);
        } catch (Exception ex2) {
            out.put("permissions_error", ex2.getMessage());
        }
        try {
            MainActivity act2 = debugServer.getMain$app_release();
            if (act2 != null) {
                java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
                final Ref.ObjectRef snap = new Ref.ObjectRef();
                final Ref.ObjectRef err = new Ref.ObjectRef();
                // snap receives the layout JSONObject and err receives the exception message. Both
                // are written by uiJsonTask on the main thread.
                boolean ok = new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> uiJsonTask(snap, act2, err, latch)) && latch.await(600L, java.util.concurrent.TimeUnit.MILLISECONDS);
                JSONObject layout = (JSONObject) snap.element;
                if (layout != null) {
                    out.put("layout", layout);
                } else {
                    JSONObject put = new JSONObject();
                    // Error precedence: first the task's exception message; then, if the task
                    // completed in time, the literal "null" (a null snapshot or an exception with
                    // no message); otherwise main_thread_timeout. Example: the post succeeds and
                    // uiLayoutSnapshot returns null within 600 ms, giving {"error":"null"}.
                    String str = (String) err.element;
                    if (str == null) {
                        str = ok ? "null" : "main_thread_timeout";
                    }
                    out.put("layout", put.put("error", str));
                }
            } else {
                // This branch checks only for null, unlike the window section.
                out.put("layout", new JSONObject().put("error", "MainActivity not alive"));
            }
        } catch (Exception ex3) {
            out.put("layout_error", ex3.getMessage());
        }
        return out;
    }

    /**
     * Main-thread body for uiJson. It stores either the snapshot or the exception message, and
     * finally always counts the latch down.
     */
    private static final void uiJsonTask(Ref.ObjectRef snap, MainActivity mainActivity, Ref.ObjectRef err, java.util.concurrent.CountDownLatch countDownLatch) {
        Intrinsics.checkNotNullParameter(snap, "$snap");
        Intrinsics.checkNotNullParameter(err, "$err");
        Intrinsics.checkNotNullParameter(countDownLatch, "$latch");
        try {
            snap.element = MainActivityUiTraceKt.uiLayoutSnapshot(mainActivity);
        } catch (Exception ex) {
            err.element = ex.getMessage();
        } finally {
            countDownLatch.countDown();
        }
    }
}
