/*
 * Stand-in for an image-generation service (not a real one): a small HTTP server on 127.0.0.1 that
 * needs "Authorization: Bearer <any key>" on its API routes and makes a PNG from each prompt.
 *  - POST /v1/images/generations {prompt, size}: sync, answers {"data":[{"url":".../img/ID.png"}]};
 *  - POST /api/v1/services/aigc/text2image/image-synthesis {prompt, size}: async submit, answers
 *    {"output":{"task_id":ID,"task_status":"PENDING"}};
 *  - GET /api/v1/tasks/ID: RUNNING on the first poll, then SUCCEEDED with output.results[0].url;
 *  - GET /img/ID.png: the image, sized from "size" ("W*H" or "WxH", at most 512 a side), filled
 *    with a colour worked out from the prompt and striped once per word of it.
 * Run it alone with: java -cp target/test-classes:<test classpath> stubs.ImageGenStub [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ImageGenStub implements AutoCloseable {
    private final HttpServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, JSONObject> jobs = new ConcurrentHashMap<>();
    private final Map<String, Integer> polls = new ConcurrentHashMap<>();
    /** "METHOD path" of each request, in order; tests read what the app sent. */
    public final List<String> requests = new ArrayList<>();

    public ImageGenStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "image-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** The colour the image of this prompt is filled with. */
    public static Color colorOf(String prompt) {
        return new Color(prompt.trim().hashCode() & 0xffffff);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            synchronized (requests) {
                requests.add(ex.getRequestMethod() + " " + path);
            }
            if (path.startsWith("/img/")) {
                JSONObject job = jobs.get(path.substring(5).replace(".png", ""));
                if (job == null) send(ex, 404, "text/plain", "no image".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/png", png(job));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                json(ex, 401, new JSONObject().put("error", new JSONObject().put("message", "missing api key")));
                return;
            }
            if (path.equals("/v1/images/generations") && ex.getRequestMethod().equals("POST")) {
                String id = newJob(ex);
                // The request's n and response_format are not read: exactly one image is always
                // returned, as a URL, whereas the images API this route copies can return several
                // images or base64 data.
                json(ex, 200, new JSONObject().put("created", System.currentTimeMillis() / 1000)
                        .put("data", new JSONArray().put(new JSONObject().put("url", imageUrl(id)))));
            } else if (path.equals("/api/v1/services/aigc/text2image/image-synthesis") && ex.getRequestMethod().equals("POST")) {
                String id = newJob(ex);
                json(ex, 200, new JSONObject().put("output", new JSONObject().put("task_id", id).put("task_status", "PENDING")));
            } else if (path.startsWith("/api/v1/tasks/") && jobs.containsKey(path.substring(14))) {
                String id = path.substring(14);
                // The task finishes by poll count, with RUNNING on the first poll and SUCCEEDED
                // from the second, however quickly the polls come; a real service finishes by
                // elapsed time.
                int n = polls.merge(id, 1, Integer::sum);
                JSONObject output = new JSONObject().put("task_id", id).put("task_status", n < 2 ? "RUNNING" : "SUCCEEDED");
                if (n >= 2) output.put("results", new JSONArray().put(new JSONObject().put("url", imageUrl(id))));
                json(ex, 200, new JSONObject().put("output", output));
            } else {
                json(ex, 404, new JSONObject().put("error", new JSONObject().put("message", "no route " + path)));
            }
        } catch (Exception e) {
            try {
                // Any failure, a blank prompt included, comes back as 400 with a plain-text
                // message rather than the JSON error object the copied APIs return.
                send(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private String newJob(HttpExchange ex) throws Exception {
        JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (body.optString("prompt").isBlank()) throw new IllegalArgumentException("prompt is required");
        String id = "t" + ids.incrementAndGet();
        jobs.put(id, body);
        return id;
    }

    private String imageUrl(String id) {
        return base() + "/img/" + id + ".png";
    }

    private static byte[] png(JSONObject job) throws IOException {
        // Any size is accepted here: each side is clamped to 1..512, and a side that is not a
        // number becomes 256, whereas a real service rejects sizes it does not offer.
        String[] wh = job.optString("size", "256*256").split("[*x]");
        int w = side(wh[0]);
        int h = side(wh.length > 1 ? wh[1] : wh[0]);
        String prompt = job.optString("prompt").trim();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colorOf(prompt));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        int words = prompt.split("\\s+").length;
        for (int i = 0; i < words; i++) g.fillRect(0, h * (2 * i + 1) / (2 * words + 1), w, Math.max(1, h / (4 * words + 2)));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static int side(String s) {
        try {
            return Math.max(1, Math.min(512, Integer.parseInt(s.trim())));
        } catch (NumberFormatException e) {
            return 256;
        }
    }

    private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws Exception {
        ImageGenStub stub = new ImageGenStub(args.length > 0 ? Integer.parseInt(args[0]) : 8791);
        System.out.println("image-generation stand-in at " + stub.base() + " (sync " + stub.base()
                + "/v1/images/generations, async submit " + stub.base() + "/api/v1/services/aigc/text2image/image-synthesis)");
        Thread.currentThread().join();
    }
}
