/*
 * Stand-in for an MCP server over Streamable HTTP (not a real service): JSON-RPC 2.0 POSTs to
 * http://127.0.0.1:PORT/mcp. "initialize" opens a session (Mcp-Session-Id header), notifications
 * are answered 202, "tools/list" offers two tools and "tools/call" computes their results:
 *  - add {a, b}: the sum of two numbers;
 *  - word_count {text}: the number of words and characters in the text.
 * A request with an unknown session id gets 404, as a server that dropped the session.
 * Run it alone with: java -cp target/test-classes:<test classpath> stubs.McpStub [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class McpStub implements AutoCloseable {
    private final HttpServer server;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** The JSON-RPC methods received, in order; tests read what the app sent. */
    public final List<String> methods = new ArrayList<>();

    public McpStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mcp-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/mcp", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mcp";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) {
        try {
            // Every request is read as a JSON-RPC POST body, so a GET or DELETE fails to parse and
            // gets 400; the MCP transport has a server answer GET with an SSE stream or 405, and
            // it lets DELETE end a session.
            JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String method = req.optString("method");
            synchronized (methods) {
                methods.add(method);
            }
            String session = ex.getRequestHeaders().getFirst("Mcp-Session-Id");
            if (method.equals("initialize")) {
                session = UUID.randomUUID().toString();
                sessions.add(session);
                ex.getResponseHeaders().set("Mcp-Session-Id", session);
                // The protocol version the client asks for is always echoed back, whereas an MCP
                // server that does not support that version answers with one it does support.
                reply(ex, req, new JSONObject().put("protocolVersion", req.getJSONObject("params").optString("protocolVersion"))
                        .put("capabilities", new JSONObject().put("tools", new JSONObject()))
                        .put("serverInfo", new JSONObject().put("name", "stub-mcp").put("version", "1.0")));
            } else if (session == null || !sessions.contains(session)) {
                // A missing Mcp-Session-Id header gets 404 here, the same as an unknown one,
                // whereas the MCP transport has servers answer a missing id with 400 and keep 404
                // for an unknown or ended session.
                ex.sendResponseHeaders(404, -1);
            } else if (!req.has("id")) {
                ex.sendResponseHeaders(202, -1);
            } else if (method.equals("tools/list")) {
                reply(ex, req, new JSONObject().put("tools", new JSONArray()
                        .put(tool("add", "两数相加。", new JSONObject()
                                .put("a", new JSONObject().put("type", "number")).put("b", new JSONObject().put("type", "number"))))
                        .put(tool("word_count", "统计文本的词数与字符数。", new JSONObject()
                                .put("text", new JSONObject().put("type", "string"))))));
            } else if (method.equals("tools/call")) {
                reply(ex, req, call(req.getJSONObject("params")));
            } else {
                send(ex, new JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id"))
                        .put("error", new JSONObject().put("code", -32601).put("message", "Method not found: " + method)));
            }
        } catch (Exception e) {
            try {
                // A body that is not valid JSON gets a bare 400 with no JSON-RPC error object,
                // whereas JSON-RPC 2.0 defines error -32700 for a parse error.
                ex.sendResponseHeaders(400, -1);
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static JSONObject call(JSONObject params) throws JSONException {
        JSONObject args = params.optJSONObject("arguments");
        if (args == null) args = new JSONObject();
        String text;
        boolean error = false;
        switch (params.optString("name")) {
            case "add":
                if (!args.has("a") || !args.has("b")) {
                    text = "a and b are required";
                    error = true;
                } else {
                    text = new BigDecimal(args.get("a").toString()).add(new BigDecimal(args.get("b").toString()))
                            .stripTrailingZeros().toPlainString();
                }
                break;
            case "word_count":
                String s = args.optString("text").trim();
                text = (s.isEmpty() ? 0 : s.split("\\s+").length) + " words, " + s.length() + " characters";
                break;
            default:
                text = "unknown tool " + params.optString("name");
                error = true;
        }
        return new JSONObject().put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", text)))
                .put("isError", error);
    }

    private static JSONObject tool(String name, String description, JSONObject properties) throws JSONException {
        return new JSONObject().put("name", name).put("description", description)
                .put("inputSchema", new JSONObject().put("type", "object").put("properties", properties));
    }

    private static void reply(HttpExchange ex, JSONObject req, JSONObject result) throws Exception {
        send(ex, new JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id")).put("result", result));
    }

    private static void send(HttpExchange ex, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws Exception {
        McpStub stub = new McpStub(args.length > 0 ? Integer.parseInt(args[0]) : 8790);
        System.out.println("MCP stand-in at " + stub.url());
        Thread.currentThread().join();
    }
}
