/*
 * Checks for newer releases by querying the GitHub and Gitee release APIs in parallel and keeping
 * the first source that returns a non-empty, version-sorted list. That winner is saved as a JSON
 * snapshot in SharedPreferences and compared against the installed versionName. Callers either go
 * through checkIfDue, which throttles to once per six hours and then runs check, or call refresh
 * to get the snapshot on the main thread. Foreground polling re-posts checkIfDue on a main-looper
 * Handler. The last-check time, the snapshot and the toast suppression state all share one
 * preferences file, while the download and page helpers only build a URL or Intent and never touch
 * the race.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 更新检查器。各获取源并发竞速，首个返回非空 release 列表的源即为胜者：
 * <ul>
 *   <li>[Source.GITHUB] — GitHub releases API</li>
 *   <li>[Source.GITEE]  — Gitee releases API</li>
 * </ul>
 * 更新包下载按 [Channel] 拼 URL（[downloadUrl]），[Channel.OFFICIAL] 为与版本无关的官方直链。
 *
 * 去重逻辑：在锁内用 [AtomicReference.compareAndSet] 锁定首个胜者，之后完成的线程不会覆盖。
 *
 * 缓存：每次竞速的胜者以 JSON 快照写入 SharedPreferences（app_prefs），经 [readCache] 读回。
 *
 * 节奏：
 * <ul>
 *   <li>[checkIfDue] — 距上次检查超过 6h 才跑 [check]</li>
 *   <li>[check] — 立刻跑一轮竞速，有新版时 toast</li>
 *   <li>[refresh] — 跑一轮竞速并把结果投递给回调</li>
 *   <li>[startForegroundPolling] / [stopForegroundPolling] — 周期调用 [checkIfDue]</li>
 * </ul>
 */
object UpdateChecker {

    // ---------- 常量 ----------

    /** 两次自动检查的最小间隔。 */
    private const val CHECK_INTERVAL_MS = 6L * 3600 * 1000

    /** 缓存有效期（1h）。 */
    const val CACHE_TTL_MS = 1L * 3600 * 1000

    /** 单源请求超时（毫秒）。 */
    private const val NET_TIMEOUT_MS = 5000

    /** 整轮竞速最多 11s，超时即结束轮次——不透传错误。 */
    private const val RACE_TIMEOUT_MS = 11_000L

    /** 同一新版本号再次 toast 的最小间隔。 */
    private const val TOAST_INTERVAL_MS = 24L * 3600 * 1000

    /**
     * One private file holds every key used here, so checkIfDue, check, readCache, saveCache and
     * toastUpdateAvailable all read and write the same store.
     */
    private const val PREFS = "app_prefs"

    // SharedPreferences 键。
    private const val KEY_LAST_CHECK_AT = "update_last_check_at"
    /**
     * Holds the JSON written by saveCache: source name, latency, write time under "at", and a
     * releases array. readCache parses the same field names, so the two must change together.
     */
    private const val KEY_SNAP = "update_snapshot_json"

    // ---------- 类型 ----------

    /**
     * 获取源。release 的 asset 文件名为 `nyral-<tag>.apk`；[dl] 是下载 URL 模板，
     * 由 [downloadUrl] 以 tag 填充。
     */
    enum class Source(val label: String, val api: String, val page: String, val dl: String) {
        /**
         * Each dl template has two %s slots, and downloadUrl fills both with the same tag, so tag
         * v1.2 yields .../download/v1.2/nyral-v1.2.apk.
         */
        GITHUB(
            label = "GitHub",
            api = "https://api.github.com/repos/example-dev/nyral/releases?per_page=30",
            page = "https://github.com/example-dev/nyral/releases",
            dl = "https://github.com/example-dev/nyral/releases/download/%s/nyral-%s.apk",
        ),
        /**
         * Both APIs are asked for at most 30 releases. parseReleases re-sorts whatever comes back,
         * so the server's own ordering does not matter.
         */
        GITEE(
            label = "Gitee",
            api = "https://gitee.com/api/v5/repos/example-dev/Nyral/releases?per_page=30&direction=desc&page=1",
            page = "https://gitee.com/example-dev/Nyral/releases",
            dl = "https://gitee.com/example-dev/Nyral/releases/download/%s/nyral-%s.apk",
        );
    }

    /**
     * parseReleases never builds a Release with an empty tag, but readCache can, because a missing
     * field becomes an empty string; this is why latestVersion filters empty tags.
     */
    data class Release(
        val tag: String,
        val name: String,
        val body: String,
        val publishedAt: String,
        val htmlUrl: String,
    )

    /**
     * When built by race or readCache, releases is never empty. latencyMs is the wall time of the
     * winning source's request plus parse.
     */
    data class Snapshot(
        val source: Source,
        val latencyMs: Long,
        val releases: List<Release>,
    )

    /**
     * 更新包下载通道，见 [downloadUrl]。
     *
     * - [OFFICIAL] 官方直链，与版本无关。
     * - [GITHUB] GitHub Release asset。
     * - [GITEE] Gitee Release asset。
     */
    enum class Channel { OFFICIAL, GITHUB, GITEE }

    // ---------- 对外 API ----------

    /**
     * 距上次检查不到 [CHECK_INTERVAL_MS] 时直接 return；
     * 超过则更新时间戳并调用 [check]——有新版时进 [toastUpdateAvailable]。
     */
    fun checkIfDue(ctx: Context) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastAt = sp.getLong(KEY_LAST_CHECK_AT, 0L)
        // A check runs when none was recorded (0), when the stored time lies in the future (the
        // clock moved back), or when at least 6h have passed. With a last check at 10:00, the
        // method returns at 15:59 and runs at 16:00.
        if (lastAt > 0 && lastAt <= now && now - lastAt < CHECK_INTERVAL_MS) return
        // The timestamp is written before the race starts. A failed or empty race therefore still
        // counts as a check, and the next automatic attempt waits another 6h.
        sp.edit().putLong(KEY_LAST_CHECK_AT, now).apply()
        check(ctx)
    }

    /**
     * 立刻起后台线程跑完整竞速，胜者落盘；远端最新版本高于本地时 toast。
     * **不**更新 [KEY_LAST_CHECK_AT]。
     */
    fun check(ctx: Context) {
        Thread {
            // race returns null on timeout or when every source failed, and in that case nothing
            // is saved or shown.
            val result = race(ctx) ?: return@Thread
            if (result.releases.isEmpty()) return@Thread
            saveCache(ctx, result)
            // This is null only when every cached tag is empty.
            val remote = latestVersion(result) ?: return@Thread
            val local = currentVersion(ctx)
            // Only a strictly greater remote toasts. For example, remote v1.2.0 against local 1.2
            // compares as [1,2,0] vs [1,2,0-padded], gives 0, and shows no toast.
            if (compareVersion(remote, local) > 0) toastUpdateAvailable(ctx, remote)
        }.start()
    }

    /**
     * 读上次落盘的竞速胜者及其写入时间（`at`）；无缓存、无有效 release 或解析失败时返回 null。
     */
    fun readCache(ctx: Context): Pair<Snapshot, Long>? {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = sp.getString(KEY_SNAP, null) ?: return null
        return try {
            val obj = JSONObject(raw)
            val sourceName = obj.optString("source", Source.GITHUB.name)
            // A missing or unknown source name falls back to GITHUB instead of discarding the
            // whole cache.
            val source = runCatching { Source.valueOf(sourceName) }.getOrDefault(Source.GITHUB)
            val updatedAt = obj.optLong("at", 0L)
            val relArr = obj.optJSONArray("releases") ?: JSONArray()
            // Non-object entries are dropped, and missing string fields become empty strings via
            // optString.
            val releases = (0 until relArr.length()).mapNotNull { i ->
                val r = relArr.optJSONObject(i) ?: return@mapNotNull null
                Release(
                    tag = r.optString("tag"),
                    name = r.optString("name"),
                    body = r.optString("body"),
                    publishedAt = r.optString("publishedAt"),
                    htmlUrl = r.optString("htmlUrl"),
                )
            }
            // An empty list is reported as "no cache", so callers never receive a snapshot without
            // releases.
            if (releases.isEmpty()) null
            else Pair(
                Snapshot(source, obj.optLong("latency", 0L), releases),
                updatedAt,
            )
        } catch (_: Exception) {
            // Malformed JSON in the stored string is treated the same as having no cache.
            null
        }
    }

    /**
     * 后台跑一轮竞速，胜者落盘；结果（无胜者时为 null）经主线程投递给 [cb]。
     */
    fun refresh(ctx: Context, cb: (Snapshot?) -> Unit) {
        // The worker thread only holds the application context, so a passed Activity is not
        // referenced for the up-to-11s race.
        val appCtx = ctx.applicationContext
        Thread(ActivityRunnable(appCtx, cb, 21)).start()
    }

    /** [refresh] 的后台线程体：竞速、胜者落盘，再经主线程把结果交给 [cb]。 */
    @JvmStatic
    fun raceAndDeliver(appCtx: Context, cb: (Snapshot?) -> Unit) {
            val fresh = race(appCtx)
            if (fresh != null) saveCache(appCtx, fresh)
            // The callback always runs on the main thread and receives null when the race had no
            // winner. Unlike check, refresh neither toasts nor updates the last-check time.
            main.post(ActivityRunnable(cb, fresh, 22))
    }

    /** 主线程上把竞速结果（可能为 null）交给回调。 */
    @JvmStatic
    fun invokeCallback(cb: (Snapshot?) -> Unit, snap: Snapshot?) {
        cb(snap)
    }

    /**
     * 前台周期重检：先 [checkIfDue] 一次，之后每 [CHECK_INTERVAL_MS] + 1min 再调一次；
     * 已在轮询时不重复注册。
     */
    fun startForegroundPolling(ctx: Context) {
        val appCtx = ctx.applicationContext
        // This runs on every call, even when polling is already active; its own 6h throttle keeps
        // repeated calls from starting extra races.
        checkIfDue(appCtx)
        if (pollTask != null) return
        // 比节流间隔多一分钟，到点时 checkIfDue 已过节流
        pollTask = object : Runnable {
            override fun run() {
                checkIfDue(appCtx)
                // The task re-posts itself after each run, so the chain continues until
                // stopForegroundPolling removes it.
                main.postDelayed(this, CHECK_INTERVAL_MS + 60_000L)
            }
        }.also { main.postDelayed(it, CHECK_INTERVAL_MS + 60_000L) }
    }

    fun stopForegroundPolling() {
        // Removing the callback and then clearing pollTask lets a later startForegroundPolling
        // register a fresh chain.
        pollTask?.let { main.removeCallbacks(it) }
        pollTask = null
    }

    /**
     * This is non-null exactly while a polling chain is posted, and it is the only thing
     * preventing double registration.
     */
    private var pollTask: Runnable? = null

    /** The "update_feed_url" setting: when set, every source fetches its release list from it. */
    private const val KEY_FEED_URL = "update_feed_url"
    @Volatile private var feedUrl: String? = null

    // ---------- 竞速主体 ----------

    /**
     * 各源并发竞速：每个源起一根守护线程 + [raceFetch]；首个**非空** release 列表锁定胜者。
     * 出胜者、全部完成或 [RACE_TIMEOUT_MS] 超时即返回（不透传错误）。
     */
    private fun race(ctx: Context): Snapshot? {
        feedUrl = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_FEED_URL, null)?.takeIf { it.isNotBlank() }
        // lock only serializes the compareAndSet calls; race itself just polls winner and done.
        val lock = Any()
        val winner = AtomicReference<Snapshot?>(null)
        val done = AtomicInteger(0)
        val total = Source.entries.size

        // Threads are daemons and are not joined. After race returns on a winner or on timeout,
        // the slower fetches keep running, and their results go to a winner reference nobody
        // reads.
        Source.entries.forEach { s ->
            Thread {
                raceFetch(s, lock, done, winner)
            }.apply { isDaemon = true; start() }
        }

        val deadline = System.currentTimeMillis() + RACE_TIMEOUT_MS
        // The loop polls every 25ms instead of blocking. If one source wins after 300ms, the loop
        // exits within about 25ms more; if both fail, it exits once done reaches 2; at worst it
        // ends after 11s.
        while (System.currentTimeMillis() < deadline) {
            if (winner.get() != null) break
            if (done.get() >= total) break
            // An interrupt stops the wait early, and race returns whatever winner holds at that
            // moment.
            try { Thread.sleep(25) } catch (_: InterruptedException) { break }
        }
        return winner.get()
    }

    /**
     * 单源获取；成功且含至少一条 release 才可成为胜者。
     * 失败一律静默 — 由上层计数推进，不打断。
     */
    private fun raceFetch(
        s: Source, lock: Any,
        done: AtomicInteger, winner: AtomicReference<Snapshot?>,
    ) {
        val start = System.currentTimeMillis()
        val releases = fetchReleases(s)
        val latency = System.currentTimeMillis() - start
        if (!releases.isNullOrEmpty()) {
            synchronized(lock) {
                // compareAndSet from null keeps only the first non-empty result. A source that
                // finishes later, even with more releases, never replaces it.
                winner.compareAndSet(null, Snapshot(s, latency, releases))
            }
        }
        // done is incremented after the winner is set, so when race sees done equal to total, any
        // winner is already visible.
        done.incrementAndGet()
    }

    /**
     * 单源拉取 + 解析：每次新建短超时客户端；非 200、无响应体或出错时返回 null。
     */
    private fun fetchReleases(s: Source): List<Release>? {
        return try {
            // Any exception during the request, reading or JSON parsing yields null, which
            // raceFetch treats as a failed source.
            val resp = OkHttpClient.Builder().apply {
                connectTimeout(NET_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
                readTimeout(NET_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            }.build().newCall(
                Request.Builder().apply {
                    url(feedUrl ?: s.api)
                    header("Accept", "application/json")
                    header("User-Agent", "Nyral-Android")
                }.build(),
            ).execute()
            // use closes the response on every path, including the early null returns inside the
            // block.
            resp.use { r ->
                if (r.code != 200) return null
                val text = r.body?.string() ?: return null
                parseReleases(text, s)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 解析 releases 端点返回：数组或单个对象，其余返回 null —— 跳过 `draft` / `prerelease`，按
     * [compareVersion] 降序排。无有效条目时返回 null。
     */
    private fun parseReleases(text: String, s: Source): List<Release>? {
        val trimmed = text.trim()
        // A single-object response is wrapped into a one-element array so both shapes share the
        // loop. Text starting with anything else, such as an HTML error page, returns null.
        val arr: JSONArray = when {
            trimmed.startsWith("[") -> JSONArray(trimmed)
            trimmed.startsWith("{") -> JSONArray().put(JSONObject(trimmed))
            else -> return null
        }
        val list = ArrayList<Release>()
        for (i in 0 until arr.length()) {
            val r = arr.optJSONObject(i) ?: continue
            if (r.optBoolean("draft", false)) continue
            if (r.optBoolean("prerelease", false)) continue
            val tag = r.optString("tag_name", "").trim()
            // Entries without tag_name are dropped, because the tag drives sorting, version checks
            // and download URLs.
            if (tag.isEmpty()) continue
            // published_at 为空时退回 created_at；html_url 为空时退回源的 releases 页
            val publishedAt = r.optString("published_at").ifBlank { r.optString("created_at") }
            val htmlUrl = r.optString("html_url").ifBlank { s.page }
            // If the display name is blank, the tag is used instead.
            val name = r.optString("name").trim().ifBlank { tag }
            list.add(Release(tag, name, r.optString("body"), publishedAt, htmlUrl))
        }
        if (list.isEmpty()) return null
        // Releases are sorted newest first by swapping the compareVersion arguments. Tags v1.9,
        // v2.0 and v1.10 become v2.0, v1.10, v1.9: the comparison is numeric, not lexical.
        list.sortWith { a, b -> compareVersion(b.tag, a.tag) }
        return list
    }

    // ---------- 缓存 ----------

    private fun saveCache(ctx: Context, r: Snapshot) {
        try {
            val releases = JSONArray().apply {
                r.releases.forEach { rel ->
                    put(JSONObject()
                        .put("tag", rel.tag)
                        .put("name", rel.name)
                        .put("body", rel.body)
                        .put("publishedAt", rel.publishedAt)
                        .put("htmlUrl", rel.htmlUrl)
                    )
                }
            }
            // "at" records when the snapshot was saved, not when it was fetched, and readCache
            // returns it as the second value of its pair.
            val obj = JSONObject()
                .put("source", r.source.name)
                .put("latency", r.latencyMs)
                .put("at", System.currentTimeMillis())
                .put("releases", releases)
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_SNAP, obj.toString()).apply()
        } catch (_: Exception) {
            /* 写入失败静默 — 下次竞速再尝试 */
        }
    }

    // ---------- Toast ----------

    /**
     * 同一个新版本号 [TOAST_INTERVAL_MS] 内只提示一次；版本号一旦变化立即再 toast。
     * toast 经 [Handler] 派发主线程（本方法可从任意线程调用）。
     */
    private fun toastUpdateAvailable(ctx: Context, version: String) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastAt = sp.getLong(KEY_LAST_TOAST_AT, 0L)
        val lastVer = sp.getString(KEY_LAST_TOAST_VER, null)
        // Suppression applies only when the same version was toasted less than 24h ago with a
        // non-future timestamp. For example, v1.3 toasted at 08:00 is skipped at 20:00 and shown
        // again at 08:00 the next day, while v1.4 is shown at once.
        val withinSuppressWindow =
            lastVer == version && lastAt in 1..now && now - lastAt < TOAST_INTERVAL_MS
        if (withinSuppressWindow) return
        // The state is saved before posting, so the 24h window starts when the decision is made,
        // not when the toast is displayed.
        sp.edit().putLong(KEY_LAST_TOAST_AT, now).putString(KEY_LAST_TOAST_VER, version).apply()
        val appCtx = ctx.applicationContext
        main.post {
            Toast.makeText(appCtx, appCtx.getString(R.string.upd_toast_new, version), Toast.LENGTH_LONG).show()
        }
    }

    private const val KEY_LAST_TOAST_AT = "update_last_toast_at"
    private const val KEY_LAST_TOAST_VER = "update_last_toast_version"

    /**
     * This main-looper Handler is shared by refresh callbacks, polling and toasts, so all of them
     * run on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // ---------- 版本比较 ----------

    /**
     * 逐段比较版本字符串（只保留 0-9/.）：拆段后逐位数值比较。正数=a 更新、负数=b 更新、0=相等。
     */
    fun compareVersion(a: String, b: String): Int {
        // Characters other than digits and dots are removed first, so v1.2 becomes [1,2]. Empty
        // segments from leading or doubled dots are dropped, and a segment too large for Int
        // counts as 0.
        val pa = a.replace(Regex("[^0-9.]"), "").split(".").filter { it.isNotEmpty() }.map { it.toIntOrNull() ?: 0 }
        val pb = b.replace(Regex("[^0-9.]"), "").split(".").filter { it.isNotEmpty() }.map { it.toIntOrNull() ?: 0 }
        // Missing trailing segments count as 0, so 1.2 and 1.2.0 are equal, while 1.2.1 beats 1.2
        // at the third segment.
        val max = maxOf(pa.size, pb.size)
        for (i in 0 until max) {
            val av = pa.getOrElse(i) { 0 }
            val bv = pb.getOrElse(i) { 0 }
            if (av != bv) return if (av > bv) 1 else -1
        }
        return 0
    }

    /** 当前安装包的 versionName。 */
    fun currentVersion(ctx: Context): String = try {
        // The fallback is "0", which compareVersion treats as lowest, so any remote tag with a
        // non-zero segment counts as newer.
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "0"
    } catch (_: Exception) { "0" }

    /**
     * 用 [DownloadManager] 下载指定 tag 的 APK 到公共 [Environment.DIRECTORY_DOWNLOADS]，
     * 状态显示在系统通知栏。调用方传 tag，由 [downloadUrl] 按 [Channel] 拼 URL。
     *
     * @return true 表示已入队，false 表示入队失败。不等下载完成。
     */
    fun download(ctx: Context, channel: Channel, tag: String): Boolean {
        val url = downloadUrl(channel, tag)
        return try {
            // 文件名补秒级时间戳，每次下载都是新文件。
            val stamp = SimpleDateFormat("MMdd-HHmmss", Locale.US)
                .format(Date(System.currentTimeMillis()))
            // For tag v1.2 the file name becomes nyral-v1.2-MMdd-HHmmss.apk, using the current
            // local month, day and time.
            val name = "nyral-$tag-$stamp.apk"
            val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val req = DownloadManager.Request(Uri.parse(url))
                .setTitle("Nyral $tag")
                .setDescription("正在下载更新包")
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, name)
                .setMimeType("application/vnd.android.package-archive")
            // enqueue returns the download id, and a non-negative id counts as queued. Any
            // exception while building or enqueuing the request becomes false.
            dm.enqueue(req) >= 0L
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 按通道拼下载 URL。
     * [Channel.OFFICIAL] 走官方直链（无 tag）；GITHUB / GITEE 用对应源的 [Source.dl] 模板。
     */
    fun downloadUrl(channel: Channel, tag: String): String = when (channel) {
        // The tag is ignored on this channel; only the GitHub and Gitee channels put it into the
        // URL.
        Channel.OFFICIAL -> OFFICIAL_URL
        Channel.GITHUB -> String.format(Locale.US, Source.GITHUB.dl, tag, tag)
        Channel.GITEE -> String.format(Locale.US, Source.GITEE.dl, tag, tag)
    }

    /** 官方直链：版本无关，永远是最新包。 */
    private const val OFFICIAL_URL = "https://nyral.example/dl/nyral-latest.apk"

    /**
     * 打开更新页 [UpdateActivity]；非 Activity 上下文补 NEW_TASK，失败静默。
     */
    fun openPage(ctx: Context) {
        runCatching {
            val i = Intent(ctx, UpdateActivity::class.java)
            // Starting an activity from a non-Activity context without NEW_TASK throws, and
            // runCatching swallows that or any other failure.
            if (ctx !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(i)
        }
    }

    /**
     * 从快照取最高版本 tag（按 [compareVersion] 比较，跳过空 tag）；无则返回 null。
     */
    fun latestVersion(snap: Snapshot): String? =
        snap.releases.filter { it.tag.isNotEmpty() }
            .fold<Release, Release?>(null) { acc, r ->
                if (acc == null || compareVersion(acc.tag, r.tag) < 0) r else acc
            }?.tag
}
