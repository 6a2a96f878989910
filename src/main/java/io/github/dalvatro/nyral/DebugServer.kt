/*
 * A small HTTP/1 server for diagnostics, off unless switched on in the "debug_server" settings
 * (the settings screen's debug card writes them and stops or restarts the server).
 * It listens on the set port, on loopback only unless LAN access is on, and serves JSON built by
 * DebugStateKt: GET /health (chat health), /state (configuration and stores), /ui (window,
 * permissions, layout), GET /trace (UI frame trace) and POST /trace {"on":bool}. When a token is
 * set, each request must carry it in X-Debug-Token or ?token=. The accept loop and each client run
 * on their own daemon threads (ActivityRunnable kinds 7 and 8).
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs an opt-in HTTP diagnostics server over a plain ServerSocket, set up from the debug_server
 * preferences: enabled, port, lan and token. init records the chat activity weakly and calls
 * start. start binds once per running cycle, guarded by the running flag, and starts a daemon
 * accept thread; each accepted connection gets its own daemon thread running handleClient.
 * handleClient reads the header block, checks the token, reads a capped body and dispatches by
 * path, and the connection is closed after every request. stop closes the socket, which ends
 * acceptLoop.
 */
object DebugServer {
    private const val PREFS = "debug_server"
    private const val DEFAULT_PORT = 8765
    /**
     * Header bytes allowed; a request whose header block is longer than 16 KiB gets no response.
     */
    private const val MAX_HEADER = 16 * 1024
    /**
     * Content-Length is clamped to this, so at most 64 KiB of a body is read and the rest is left
     * unread.
     */
    private const val MAX_BODY = 64 * 1024

    /**
     * Held weakly so the server never keeps a destroyed chat activity alive; main then reads null,
     * and routes that need it answer 400.
     */
    @Volatile private var mainRef: WeakReference<MainActivity>? = null
    @Volatile private var socket: ServerSocket? = null

    /** 当前聊天页(已销毁则为 null) */
    internal val main: MainActivity? get() = mainRef?.get()

    /**
     * True from a successful compareAndSet in start until stop runs, binding fails, or acceptLoop
     * ends on the current socket.
     */
    internal val running = AtomicBoolean(false)

    internal fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(c: Context): Boolean = prefs(c).getBoolean("enabled", false)

    fun port(c: Context): Int = prefs(c).getInt("port", DEFAULT_PORT)

    fun lanEnabled(c: Context): Boolean = prefs(c).getBoolean("lan", false)

    /** 聊天页创建时登记自己, 并在开启时启动服务。 */
    fun init(activity: MainActivity) {
        mainRef = WeakReference(activity)
        start(activity.applicationContext)
    }

    /** 开启且未运行时绑定端口并启动接收线程。 */
    internal fun start(c: Context) {
        // compareAndSet lets just one caller through when init and DebugService both call start; a
        // failed bind clears the flag again.
        if (!isEnabled(c) || !running.compareAndSet(false, true)) return
        try {
            val addr = if (lanEnabled(c)) InetAddress.getByName("0.0.0.0") else InetAddress.getLoopbackAddress()
            val ss = ServerSocket(port(c), 16, addr)
            socket = ss
            Thread(ActivityRunnable(ss, c.applicationContext, 7), "nyral-debug-accept").apply { isDaemon = true }.start()
            LogStore.i("main", "调试服务已启动 ${addr.hostAddress}:${ss.localPort}")
        } catch (e: Exception) {
            running.set(false)
            LogStore.w("main", "调试服务启动失败: ${e.message}")
        }
    }

    /** Closes the listening socket; the accept loop then ends. */
    internal fun stop() {
        val ss = socket ?: return
        socket = null
        running.set(false)
        runCatching { ss.close() }
    }

    @JvmStatic
    fun acceptLoop(ss: ServerSocket, ctx: Context) {
        try {
            // accept throws once the socket is closed, which is how stop ends this loop.
            while (!ss.isClosed) {
                val s = ss.accept()
                Thread(ActivityRunnable(s, ctx, 8), "nyral-debug-client").apply { isDaemon = true }.start()
            }
        } catch (_: IOException) {
        } finally {
            runCatching { ss.close() }
            // The identity check stops an old loop that ends after stop and a new start from
            // clearing the newer socket and the running flag.
            if (socket === ss) { socket = null; running.set(false) }
        }
    }

    @JvmStatic
    fun handleClient(sock: Socket, ctx: Context) {
        try {
            sock.use { s ->
                s.soTimeout = 5000
                val input = s.getInputStream()
                val out = s.getOutputStream()
                // Nothing is written when the header is too long or the peer closed early.
                val head = readHead(input) ?: return
                val lines = head.split("\r\n")
                val parts = lines.first().split(' ')
                if (parts.size < 2) { writeJson(out, 400, JSONObject().put("error", "bad request"), true); return }
                val method = parts[0].uppercase()
                val target = parts[1]
                val headers = HashMap<String, String>()
                for (l in lines.drop(1)) {
                    val i = l.indexOf(':')
                    // Names are lower-cased so lookups match any case; lines with no colon after
                    // the first character are skipped, and a repeated header keeps its last value.
                    if (i > 0) headers[l.substring(0, i).trim().lowercase()] = l.substring(i + 1).trim()
                }
                val path = target.substringBefore('?')
                // Example: target "/browser/read?max=200&x" gives path "/browser/read" and query
                // {max=200}; pairs without '=' are dropped.
                val query = target.substringAfter('?', "").split('&').filter { it.contains('=') }
                    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                val token = prefs(ctx).getString("token", "").orEmpty()
                // An empty token setting turns the check off; otherwise the header or the query
                // parameter must equal it exactly.
                if (token.isNotEmpty() && headers["x-debug-token"] != token && query["token"] != token) {
                    writeJson(out, 401, JSONObject().put("error", "token required"), true)
                    return
                }
                // A missing or non-numeric Content-Length means no body, and a negative one is
                // clamped to 0.
                val len = headers["content-length"]?.toIntOrNull()?.coerceIn(0, MAX_BODY) ?: 0
                val body = if (len > 0) String(readN(input, len), Charsets.UTF_8) else ""
                // POST /trace is matched before the GET form, and /input answers only to POST; on
                // the other paths any method is served as a read.
                when {
                    path == "/health" || path == "/chat" -> writeJson(out, 200, DebugStateKt.chatStateJson(this, ctx), true)
                    path == "/state" -> writeJson(out, 200, DebugStateKt.stateJson(this, ctx), true)
                    path == "/ui" -> writeJson(out, 200, DebugStateKt.uiJson(this, ctx), true)
                    path == "/trace" && method == "POST" -> DebugStateKt.traceSet(this, out, body)
                    path == "/trace" -> writeJson(out, 200, DebugStateKt.traceJson(this), true)
                    path.startsWith("/browser/") -> browserRoute(out, path, query, body)
                    path == "/input" && method == "POST" -> inputRoute(out, body)
                    path == "/" -> writeJson(out, 200, JSONObject().put("routes",
                        JSONArray(listOf("GET /health", "GET /state", "GET /ui", "GET /trace", "POST /trace {\"on\":true}"))), true)
                    else -> writeJson(out, 404, JSONObject().put("error", "no route $path"), true)
                }
            }
        } catch (e: Exception) {
            // Errors, including timeouts from the 5 s socket read limit, are only logged, so the
            // client may get no reply.
            LogStore.w("main", "调试请求处理失败: ${e.message}")
        }
    }

    // 读到空行为止的请求头(ISO-8859-1); 超长或连接提前关闭返回 null
    private fun readHead(input: InputStream): String? {
        val buf = ByteArrayOutputStream()
        var last4 = 0
        while (buf.size() < MAX_HEADER) {
            val b = input.read()
            if (b < 0) return null
            buf.write(b)
            // last4 keeps the last four bytes read, so 0x0D0A0D0A is the CRLF CRLF that ends the
            // header block.
            last4 = (last4 shl 8) or b
            // trimEnd drops the closing blank line, so splitting yields only the request line and
            // header lines.
            if (last4 == 0x0D0A0D0A) return String(buf.toByteArray(), Charsets.ISO_8859_1).trimEnd()
        }
        return null
    }

    private fun readN(input: InputStream, n: Int): ByteArray {
        val b = ByteArray(n)
        var got = 0
        while (got < n) {
            val r = input.read(b, got, n - got)
            // Stops at end of stream and returns only the bytes received, so a short body is
            // passed on truncated.
            if (r < 0) break
            got += r
        }
        return b.copyOf(got)
    }
}
