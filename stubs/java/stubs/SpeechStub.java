/*
 * Stand-in for an OpenAI-style text-to-speech endpoint (not the real service), the one the app's
 * HTTP reading voice (DeepSeekTts) calls: a small HTTP server on 127.0.0.1 that answers
 * POST .../audio/speech {"input", "speed", ...} with a WAV clip computed from the text: one short
 * tone per character, its pitch taken from the character's code point, its length divided by
 * "speed". It answers WAV whatever "response_format" asks for. A request whose bearer key is not
 * the one the stand-in was made with gets 401; an empty "input" gets 400.
 * Run it alone with: java -cp target/test-classes:<test classpath> stubs.SpeechStub [port] [key]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class SpeechStub implements AutoCloseable {
    private static final int RATE = 8000;
    private static final int TONE_MS = 60;

    private final HttpServer server;
    private final String key;
    /** The texts asked for, oldest first; tests read what the app sent. */
    public final List<String> inputs = new ArrayList<>();

    public SpeechStub(int port, String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "speech-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL a provider points at, e.g. http://127.0.0.1:PORT/v1 */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().endsWith("/audio/speech")) {
                send(ex, 404, "text/plain", "no route".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, "application/json", "{\"error\":{\"message\":\"bad key\"}}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String text = req.optString("input");
            if (text.isBlank()) {
                send(ex, 400, "application/json", "{\"error\":{\"message\":\"empty input\"}}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            synchronized (inputs) {
                inputs.add(text);
            }
            send(ex, 200, "audio/wav", wav(text, req.optDouble("speed", 1.0)));
        } catch (Exception e) {
            send(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** 16-bit mono PCM: per character a sine tone of 300-1300 Hz from its code point. */
    static byte[] wav(String text, double speed) {
        int perTone = (int) (RATE * TONE_MS / 1000 / Math.max(0.25, speed));
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        text.codePoints().forEach(cp -> {
            double hz = Character.isWhitespace(cp) ? 0 : 300 + cp % 1000;
            for (int i = 0; i < perTone; i++) {
                short s = (short) (hz == 0 ? 0 : 8000 * Math.sin(2 * Math.PI * hz * i / RATE));
                pcm.write(s & 0xFF);
                pcm.write((s >> 8) & 0xFF);
            }
        });
        byte[] data = pcm.toByteArray();
        ByteBuffer b = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data.length).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data.length).put(data);
        return b.array();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        SpeechStub s = new SpeechStub(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? args[1] : "sk-speech");
        System.out.println("speech stand-in at " + s.baseUrl());
    }
}
