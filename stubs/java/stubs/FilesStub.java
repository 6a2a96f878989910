/*
 * Stand-in for the app's plain HTTP hosts (not the real services): a small server on 127.0.0.1
 * that serves the files of one folder and keeps what is posted to it.
 *  - GET /PATH answers the file PATH under the folder (404 when there is none), honouring
 *    "Range: bytes=N-" with 206 and a Content-Range: the update check's release feed and the model
 *    download's files.
 *  - POST /PATH keeps the path, the headers and the body in `posts` and answers
 *    {"ok":true,"bytes":N}; when a token is set, a post whose X-Auth-Token differs gets 401: the
 *    crash upload and the feedback endpoints.
 * Run it alone with: java -cp target/test-classes:<test classpath> stubs.FilesStub DIR [port] [token]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FilesStub implements AutoCloseable {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    /** One request as received. */
    public static final class Hit {
        public final String method, path, body;
        public final Map<String, List<String>> headers;

        Hit(String method, String path, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            List<String> v = headers.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }
    }

    private final HttpServer server;
    private final File root;
    private final String token;
    /** Posts received, oldest first. */
    public final List<Hit> posts = new CopyOnWriteArrayList<>();
    /** Gets received, oldest first (the Range header shows where a download resumed). */
    public final List<Hit> gets = new CopyOnWriteArrayList<>();

    public FilesStub(File root, int port, String token) throws IOException {
        this.root = root;
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "files-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Hit hit = new Hit(ex.getRequestMethod(), path, ex.getRequestHeaders(), body);
        if (hit.method.equals("POST")) {
            if (token != null && !token.equals(hit.header("X-Auth-Token"))) {
                send(ex, 401, "{\"error\":\"bad token\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            posts.add(hit);
            send(ex, 200, ("{\"ok\":true,\"bytes\":" + body.getBytes(StandardCharsets.UTF_8).length + "}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        gets.add(hit);
        File f = new File(root, path);
        if (!f.isFile() || !f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            send(ex, 404, "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long len = f.length(), from = 0;
        Matcher m = RANGE.matcher(String.valueOf(hit.header("Range")));
        boolean ranged = m.find();
        if (ranged) from = Math.min(Long.parseLong(m.group(1)), len);
        byte[] part = new byte[(int) (len - from)];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(from);
            in.readFully(part);
        }
        if (ranged) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
        send(ex, ranged ? 206 : 200, part);
    }

    private static void send(HttpExchange ex, int code, byte[] b) throws IOException {
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    public static void main(String[] args) throws Exception {
        FilesStub s = new FilesStub(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8090,
                args.length > 2 ? args[2] : null);
        System.out.println("serving " + args[0] + " at " + s.url(""));
    }
}
