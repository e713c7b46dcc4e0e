// Stand-in for the large-language-model service the app streams its analysis from (an
// OpenAI-compatible chat/completions API, which can't be had), written from the app's callers
// (api/DeepSeekApiClient.streamAnalyzeLotteryData, model/AiAnalysisRequest).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST {base}/chat/completions, answered as Server-Sent Events: {@code data: {"choices":[{"delta":
 * {"content":...}}]}} lines, then {@code data: [DONE]}. It is no language model: the answer is
 * computed from the draws listed in the last user message ("期号: X, 开奖时间: Y, 开奖结果: 1 2 3"
 * lines), as a Markdown table of how often each number appears, the hot and cold numbers, and
 * the numbers it would pick (the most frequent ones, as many as a draw holds).
 */
public final class ModelStub {

    public static final int DEFAULT_PORT = 8766;

    private static final Pattern DRAW_LINE = Pattern.compile("期号:\\s*([^,，]+)[,，].*开奖结果:\\s*(.+)");
    private static final Pattern HEADER = Pattern.compile("请分析以下(.+?)的最近");
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "model-stub");
        t.setDaemon(true);
        return t;
    });

    private ModelStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
    }

    /** Creates and starts a server; port 0 picks a free port. */
    public static ModelStub start(int port) throws IOException {
        ModelStub stub = new ModelStub(port);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** For example "http://127.0.0.1:8766/", the form of the app's MODEL_BASE_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (!path.endsWith("/chat/completions")) {
                error(exchange, 404, "not found: " + path);
                return;
            }
            if (!exchange.getRequestMethod().equalsIgnoreCase("POST")) {
                error(exchange, 405, "method not allowed");
                return;
            }
            // No Authorization header is read, whereas the OpenAI API answers 401 to a request
            // without a valid key.
            String answer;
            try {
                JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                // Only messages is read: model, stream and the sampling options are ignored, so an
                // unknown model is not rejected as the OpenAI API would reject it.
                answer = answer(lastUserMessage(body));
            } catch (RuntimeException e) {
                error(exchange, 400, "bad request: " + e.getMessage());
                return;
            }
            // This is always an event stream, unlike the OpenAI API, which answers with one JSON
            // completion unless the request sets stream to true.
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (String line : answer.split("(?<=\n)")) {
                JsonObject delta = new JsonObject();
                delta.addProperty("content", line);
                JsonObject choice = new JsonObject();
                choice.add("delta", delta);
                JsonArray choices = new JsonArray();
                choices.add(choice);
                // Chunks carry only choices[].delta, without the id, object, created and model
                // fields or the finish_reason of OpenAI's chunks.
                JsonObject event = new JsonObject();
                event.add("choices", choices);
                out.write(("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private static String lastUserMessage(JsonObject body) {
        String content = null;
        for (JsonElement e : body.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            if ("user".equals(m.get("role").getAsString())) {
                content = m.get("content").getAsString();
            }
        }
        if (content == null) {
            throw new IllegalArgumentException("no user message");
        }
        return content;
    }

    /** The Markdown answer for the draws in {@code message}; draws are listed oldest first. */
    static String answer(String message) {
        List<String> issues = new ArrayList<>();
        Map<String, Integer> counts = new TreeMap<>();
        int perDraw = 0;
        for (String line : message.split("\n")) {
            Matcher m = DRAW_LINE.matcher(line);
            if (!m.find()) {
                continue;
            }
            issues.add(m.group(1).trim());
            Matcher n = NUMBER.matcher(m.group(2));
            int inDraw = 0;
            while (n.find()) {
                counts.merge(n.group(), 1, Integer::sum);
                inDraw++;
            }
            perDraw = Math.max(perDraw, inDraw);
        }
        if (issues.isEmpty()) {
            throw new IllegalArgumentException("no draws in the user message");
        }
        Matcher h = HEADER.matcher(message);
        String name = h.find() ? h.group(1) : "";
        List<Map.Entry<String, Integer>> byCount = new ArrayList<>(counts.entrySet());
        byCount.sort((a, b) -> b.getValue() - a.getValue()); // stable: ties keep number order

        StringBuilder sb = new StringBuilder();
        sb.append("## ").append(name).append("号码出现次数统计\n\n");
        sb.append("共分析 ").append(issues.size()).append(" 期（期号 ").append(issues.get(0))
                .append(" 至 ").append(issues.get(issues.size() - 1)).append("）。\n\n");
        sb.append("| 号码 | 出现次数 | 出现频率 |\n|---|---|---|\n");
        for (Map.Entry<String, Integer> e : byCount) {
            sb.append("| ").append(e.getKey()).append(" | ").append(e.getValue()).append(" | ")
                    .append(String.format(Locale.ROOT, "%.1f%%", 100.0 * e.getValue() / issues.size()))
                    .append(" |\n");
        }
        int top = Math.min(3, byCount.size());
        sb.append("\n热号：").append(join(byCount.subList(0, top))).append("\n\n");
        sb.append("冷号：").append(join(byCount.subList(byCount.size() - top, byCount.size()))).append("\n\n");
        sb.append("参考号码：").append(join(byCount.subList(0, Math.min(perDraw, byCount.size())))).append("\n");
        return sb.toString();
    }

    private static String join(List<Map.Entry<String, Integer>> entries) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : entries) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(e.getKey());
        }
        return sb.toString();
    }

    /**
     * OpenAI's error object also has type, param and code; this one has only message.
     */
    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject detail = new JsonObject();
        detail.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", detail);
        byte[] bytes = o.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Starts a server on the port given as the first argument (default 8766) until killed. */
    public static void main(String[] args) throws Exception {
        ModelStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("model stand-in listening on " + stub.baseUrl());
        Thread.currentThread().join();
    }
}
