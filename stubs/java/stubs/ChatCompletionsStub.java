/*
 * Stand-in for an OpenAI-compatible chat-completions provider (not the real service): a small HTTP
 * server on 127.0.0.1 that answers POST .../chat/completions with an SSE stream (or one JSON body
 * when "stream" is false) and GET .../models. The reply is computed from the request:
 *  - a plain user message is answered with a short Markdown reply built from it (a quote of the
 *    message, a table of its counts and a code block);
 *  - "#think" in the newest message streams reasoning_content before the answer;
 *  - "#tool:NAME {json}" makes the reply a native tool call of NAME with those arguments (split
 *    over several frames); once the request carries the tool's result, the reply reports it. Only
 *    the newest marker counts: the last one in the newest message of the request's first user
 *    message (the app sends the whole conversation as that one text, newest message first); user
 *    messages that the client adds later in the same request (resume, memory and nudge notes)
 *    start no tool;
 *  - when `key` is set, a request without that key gets 401 (as a provider refuses a wrong key);
 *  - "#error:CODE" answers that HTTP status with an error body, "#drop" cuts the stream after the
 *    first part of the reply, "#stall" sends one frame and then nothing; these, like "#think",
 *    count only in the newest message of the last user message.
 * POST .../embeddings answers one vector per input text, computed from its characters (see
 * embeddings below), so that texts sharing more words score a higher cosine.
 * Run it alone with: java -cp target/test-classes stubs.ChatCompletionsStub [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatCompletionsStub implements AutoCloseable {
    private static final Pattern TOOL = Pattern.compile("#tool:([A-Za-z0-9_]+)\\s*(\\{.*\\})?", Pattern.DOTALL);
    private static final Pattern ERROR = Pattern.compile("#error:(\\d{3})");

    private final HttpServer server;
    /** When set, the one API key accepted (Bearer or x-api-key); any other gets 401 on every route. */
    public volatile String key;
    /** Each request body received, newest last; tests read what the app sent. */
    public final List<JSONObject> requests = new ArrayList<>();

    public ChatCompletionsStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "chat-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL a provider points at, e.g. http://127.0.0.1:PORT/v1 */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/v1";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String apiKey = ex.getRequestHeaders().getFirst("x-api-key");
            if (key != null && !(("Bearer " + key).equals(auth) || key.equals(apiKey))) {
                send(ex, 401, error("invalid api key"));
                return;
            }
            if (ex.getRequestMethod().equals("GET") && path.endsWith("/models")) {
                send(ex, 200, new JSONObject().put("object", "list")
                        .put("data", new JSONArray().put(new JSONObject().put("id", "stub-chat").put("object", "model"))).toString());
                return;
            }
            if (ex.getRequestMethod().equals("POST") && path.endsWith("/embeddings")) {
                embeddings(ex);
                return;
            }
            if (!path.endsWith("/chat/completions")) {
                send(ex, 404, error("no route " + path));
                return;
            }
            if ((auth == null || auth.trim().equals("Bearer")) && apiKey == null) {
                send(ex, 401, error("missing api key"));
                return;
            }
            JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (requests) {
                requests.add(req);
            }
            reply(ex, req);
        } catch (Exception e) {
            try {
                send(ex, 400, error(String.valueOf(e.getMessage())));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void reply(HttpExchange ex, JSONObject req) throws Exception {
        JSONArray messages = req.getJSONArray("messages");
        String lastUser = "";
        String toolResult = null;
        String toolName = null;
        String prevRole = "";
        String asked = null;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            String role = m.optString("role");
            if (role.equals("user") && prevRole.equals("tool")) {
                // a note the client adds after a tool result belongs to the same round
            } else if (role.equals("user")) {
                lastUser = textOf(m.opt("content"));
                toolResult = null;
                asked = asked == null ? newestOf(lastUser) : "";
            } else if (role.equals("tool")) {
                toolResult = textOf(m.opt("content"));
            } else if (role.equals("assistant") && m.has("tool_calls")) {
                toolName = m.getJSONArray("tool_calls").getJSONObject(0).getJSONObject("function").optString("name");
            }
            prevRole = role;
        }
        String newest = newestOf(lastUser);
        Matcher err = ERROR.matcher(newest);
        if (err.find()) {
            send(ex, Integer.parseInt(err.group(1)), error("stub error " + err.group(1)));
            return;
        }
        String reasoning = newest.contains("#think") ? "先看清问题：" + summary(lastUser) + "。再组织回答。" : null;
        Matcher tool = TOOL.matcher(asked == null ? "" : asked.substring(Math.max(0, asked.lastIndexOf("#tool:"))));
        boolean found = tool.find();
        String content;
        String callName = null;
        String callArgs = null;
        if (toolResult != null) {
            content = "工具 " + (toolName == null ? "" : toolName) + " 返回：\n\n> " + toolResult.replace("\n", "\n> ");
        } else if (found) {
            callName = tool.group(1);
            callArgs = tool.group(2) == null ? "{}" : tool.group(2);
            content = null;
        } else {
            content = markdownReply(lastUser);
        }
        boolean stream = req.optBoolean("stream", false);
        if (!stream) {
            JSONObject msg = new JSONObject().put("role", "assistant").put("content", content == null ? "" : content);
            if (reasoning != null) msg.put("reasoning_content", reasoning);
            if (callName != null) msg.put("tool_calls", new JSONArray().put(toolCall(0, callName, callArgs)));
            send(ex, 200, new JSONObject().put("id", "stub").put("object", "chat.completion")
                    .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", msg)
                            .put("finish_reason", callName != null ? "tool_calls" : "stop")))
                    .put("usage", usage(messages, content)).toString());
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        if (reasoning != null) {
            for (String part : pieces(reasoning)) frame(out, delta(new JSONObject().put("reasoning_content", part)));
        }
        if (callName != null) {
            frame(out, delta(new JSONObject().put("tool_calls", new JSONArray().put(
                    toolCall(0, callName, "").put("index", 0)))));
            for (String part : pieces(callArgs)) {
                frame(out, delta(new JSONObject().put("tool_calls", new JSONArray().put(new JSONObject()
                        .put("index", 0).put("function", new JSONObject().put("arguments", part))))));
            }
            frame(out, finish("tool_calls"));
        } else {
            List<String> parts = pieces(content);
            for (int i = 0; i < parts.size(); i++) {
                frame(out, delta(new JSONObject().put("content", parts.get(i))));
                if (i == 0 && newest.contains("#stall")) {
                    Thread.sleep(600_000L);
                }
                if (i == parts.size() / 2 && newest.contains("#drop")) {
                    return; // the exchange closes without [DONE]: a dropped stream
                }
            }
            frame(out, finish("stop"));
        }
        JSONObject opts = req.optJSONObject("stream_options");
        if (opts != null && opts.optBoolean("include_usage")) {
            frame(out, new JSONObject().put("choices", new JSONArray()).put("usage", usage(messages, content)));
        }
        out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Each text's vector counts its characters (weight 1) and neighbouring character pairs (weight
     * 2), hashed into 256 slots and scaled to length 1.
     */
    private void embeddings(HttpExchange ex) throws Exception {
        if (ex.getRequestHeaders().getFirst("Authorization") == null) {
            send(ex, 401, error("missing api key"));
            return;
        }
        JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Object input = req.get("input");
        JSONArray texts = input instanceof JSONArray ? (JSONArray) input : new JSONArray().put(input);
        JSONArray data = new JSONArray();
        int dim = 256, tokens = 0;
        for (int i = 0; i < texts.length(); i++) {
            String t = texts.getString(i).toLowerCase();
            double[] v = new double[dim];
            for (int k = 0; k < t.length(); k++) {
                v[Math.floorMod(t.charAt(k) * 31, dim)] += 1;
                if (k + 1 < t.length()) v[Math.floorMod(t.substring(k, k + 2).hashCode(), dim)] += 2;
            }
            double norm = 0;
            for (double x : v) norm += x * x;
            JSONArray e = new JSONArray();
            for (double x : v) e.put(norm == 0 ? 0 : x / Math.sqrt(norm));
            data.put(new JSONObject().put("object", "embedding").put("index", i).put("embedding", e));
            tokens += Math.max(1, t.length() / 2);
        }
        send(ex, 200, new JSONObject().put("object", "list").put("data", data).put("model", req.optString("model"))
                .put("usage", new JSONObject().put("prompt_tokens", tokens).put("total_tokens", tokens)).toString());
    }

    /** The newest message of a conversation text (newest first, each message opened by "用户: " or "助手: "). */
    private static String newestOf(String text) {
        int from = Math.max(0, text.indexOf("用户: "));
        int older = text.indexOf("\n\n助手: ", from), olderUser = text.indexOf("\n\n用户: ", from);
        if (older < 0 || (olderUser >= 0 && olderUser < older)) older = olderUser;
        return text.substring(from, older < 0 ? text.length() : older);
    }

    private static String markdownReply(String text) {
        String t = text.trim();
        int lines = t.isEmpty() ? 0 : t.split("\n").length;
        return "收到你的消息：\n\n> " + t.replace("\n", "\n> ") + "\n\n"
                + "| 项目 | 数值 |\n|---|---|\n| 字符数 | " + t.length() + " |\n| 行数 | " + lines + " |\n\n"
                + "```\n" + new StringBuilder(t).reverse() + "\n```\n";
    }

    private static String summary(String text) {
        String t = text.replace("#think", "").trim();
        return t.length() > 20 ? t.substring(0, 20) + "…" : t;
    }

    private static String textOf(Object content) throws JSONException {
        if (content instanceof JSONArray) {
            StringBuilder sb = new StringBuilder();
            JSONArray parts = (JSONArray) content;
            for (int i = 0; i < parts.length(); i++) {
                JSONObject p = parts.optJSONObject(i);
                if (p != null && p.optString("type").equals("text")) sb.append(p.optString("text"));
            }
            return sb.toString();
        }
        return content == null || content == JSONObject.NULL ? "" : content.toString();
    }

    /** Splits text into frames of up to six characters, as a model streams tokens. */
    private static List<String> pieces(String text) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < text.length(); i += 6) out.add(text.substring(i, Math.min(text.length(), i + 6)));
        return out;
    }

    private static JSONObject toolCall(int index, String name, String args) throws JSONException {
        return new JSONObject().put("id", "call_" + name + "_" + index).put("type", "function")
                .put("function", new JSONObject().put("name", name).put("arguments", args));
    }

    private static JSONObject delta(JSONObject delta) throws JSONException {
        return new JSONObject().put("id", "stub").put("object", "chat.completion.chunk")
                .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("delta", delta)));
    }

    private static JSONObject finish(String reason) throws JSONException {
        return new JSONObject().put("id", "stub").put("object", "chat.completion.chunk")
                .put("choices", new JSONArray().put(new JSONObject().put("index", 0)
                        .put("delta", new JSONObject()).put("finish_reason", reason)));
    }

    private static JSONObject usage(JSONArray messages, String content) throws JSONException {
        int prompt = Math.max(1, messages.toString().length() / 4);
        int completion = content == null ? 1 : Math.max(1, content.length() / 4);
        return new JSONObject().put("prompt_tokens", prompt).put("completion_tokens", completion)
                .put("total_tokens", prompt + completion);
    }

    private static void frame(OutputStream out, JSONObject json) throws Exception {
        out.write(("data: " + json + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        Thread.sleep(5L);
    }

    private static String error(String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message).put("type", "stub_error")).toString();
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws Exception {
        ChatCompletionsStub stub = new ChatCompletionsStub(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("chat-completions stand-in at " + stub.baseUrl());
        Thread.currentThread().join();
    }
}
