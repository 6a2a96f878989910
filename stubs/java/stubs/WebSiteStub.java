/*
 * Stand-in for the public web sites that the web, web_save/web_download and browser tools reach
 * (not a real site): a small HTTP server on 127.0.0.1 whose answers are computed from the request.
 *  - GET /page/WORDS: an HTML page built from the path (title WORDS, a paragraph per word, plus a
 *    script and a style block that a text extractor must drop);
 *  - GET /file/NAME?size=N: N bytes computed from NAME and the offset, with an ETag and Range
 *    support (206 + Content-Range, 416 past the end); "&cut=K" closes the connection after K bytes
 *    of a whole-file answer, so a download breaks there and may resume with Range;
 *  - GET /redirect?to=PATH: 302 to PATH;
 *  - anything else: 404 with a small "404 Not Found" page naming the path.
 * Run it alone with: java -cp target/test-classes stubs.WebSiteStub [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebSiteStub implements AutoCloseable {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private final HttpServer server;
    /** "METHOD PATH?QUERY [Range]" of each request, newest last; tests read what the app asked. */
    public final List<String> requests = new ArrayList<>();

    public WebSiteStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "web-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** e.g. http://127.0.0.1:PORT */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Byte i of file NAME: the same for every request, so a resumed file can be checked whole. */
    public static byte byteAt(String name, long i) {
        return (byte) ((i * 31 + name.hashCode()) % 251);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
            String range = ex.getRequestHeaders().getFirst("Range");
            synchronized (requests) {
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + (range == null ? "" : " " + range));
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/page/")) {
                page(ex, path.substring("/page/".length()));
            } else if (path.startsWith("/file/") && q.containsKey("size")) {
                file(ex, path.substring("/file/".length()), Long.parseLong(q.get("size")), range, q.get("cut"));
            } else if (path.equals("/redirect") && q.containsKey("to")) {
                ex.getResponseHeaders().set("Location", q.get("to"));
                send(ex, 302, "text/plain", "moved");
            } else {
                send(ex, 404, "text/html; charset=utf-8",
                        "<html><head><title>404 Not Found</title></head><body><h1>404 Not Found</h1><p>没有页面 " + path + "</p></body></html>");
            }
        } catch (Exception e) {
            try {
                send(ex, 400, "text/plain", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static void page(HttpExchange ex, String words) throws IOException {
        StringBuilder body = new StringBuilder("<html><head><title>").append(words).append("</title>")
                .append("<style>p{color:red}</style><script>var hidden='脚本内容';</script></head><body>")
                .append("<h1>").append(words).append("</h1>");
        String[] parts = words.split("[-\\s]+");
        for (int i = 0; i < parts.length; i++) {
            body.append("<p>第").append(i + 1).append("段: ").append(parts[i]).append(" 共").append(parts[i].length()).append("字</p>");
        }
        body.append("</body></html>");
        send(ex, 200, "text/html; charset=utf-8", body.toString());
    }

    private static void file(HttpExchange ex, String name, long size, String range, String cut) throws IOException {
        String etag = "\"" + Integer.toHexString(name.hashCode()) + "-" + size + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        long from = 0;
        Matcher m = range == null ? null : RANGE.matcher(range);
        String ifRange = ex.getRequestHeaders().getFirst("If-Range");
        if (m != null && m.find() && (ifRange == null || ifRange.equals(etag))) {
            from = Long.parseLong(m.group(1));
            if (from >= size) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
            ex.sendResponseHeaders(206, size - from);
        } else {
            ex.sendResponseHeaders(200, size);
        }
        long stopAt = from == 0 && cut != null ? Long.parseLong(cut) : size;
        OutputStream out = ex.getResponseBody();
        byte[] buf = new byte[8192];
        for (long i = from; i < stopAt; ) {
            int n = (int) Math.min(buf.length, stopAt - i);
            for (int k = 0; k < n; k++) buf[k] = byteAt(name, i + k);
            out.write(buf, 0, n);
            i += n;
        }
        out.flush();
        if (stopAt < size) {
            // a whole-file answer cut short: the client sees the connection end before Content-Length
            throw new IOException("cut at " + stopAt);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws Exception {
        WebSiteStub stub = new WebSiteStub(args.length > 0 ? Integer.parseInt(args[0]) : 8788);
        System.out.println("web stand-in at " + stub.base());
        Thread.currentThread().join();
    }
}
