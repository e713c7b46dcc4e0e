// Stand-in for the app's REST backend (which can't be had), written from the app's callers
// (api/LotteryApiService and the models, fragments and adapters that read its answers).
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

/** One request being handled: readers for its parts and writers for the answer. */
public final class Call {

    /** One part of a multipart/form-data body. */
    public static final class Part {
        public final String name;
        /** Null for a plain field. */
        public final String filename;
        public final String contentType;
        public final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    public final BackendStub stub;
    public final HttpExchange exchange;
    private final Matcher path;
    private byte[] body;
    private Map<String, String> query;
    private boolean sent;

    Call(BackendStub stub, HttpExchange exchange, Matcher path) {
        this.stub = stub;
        this.exchange = exchange;
        this.path = path;
    }

    public String method() {
        return exchange.getRequestMethod().toUpperCase();
    }

    /** Group {@code i} of the route's path regex. */
    public String path(int i) {
        return path.group(i);
    }

    public int pathInt(int i) {
        return Integer.parseInt(path.group(i));
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    // ---- query string ----

    public Map<String, String> query() {
        if (query == null) {
            query = parseUrlEncoded(exchange.getRequestURI().getRawQuery());
        }
        return query;
    }

    /** A query parameter, or null when absent. */
    public String query(String name) {
        return query().get(name);
    }

    /** An integer query parameter; {@code def} when absent or empty, 400 when not an integer. */
    public int queryInt(String name, int def) {
        String v = query(name);
        if (v == null || v.isBlank()) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new BackendStub.HttpError(400, name + " must be an integer");
        }
    }

    // ---- bodies ----

    public byte[] body() throws IOException {
        if (body == null) {
            body = exchange.getRequestBody().readAllBytes();
        }
        return body;
    }

    /** An application/x-www-form-urlencoded body (empty map for an empty body). */
    public Map<String, String> form() throws IOException {
        return parseUrlEncoded(new String(body(), StandardCharsets.UTF_8));
    }

    /** A JSON object body (empty object for an empty body); 400 for anything else. */
    public JsonObject json() throws IOException {
        String text = new String(body(), StandardCharsets.UTF_8);
        if (text.isBlank()) {
            return new JsonObject();
        }
        try {
            JsonElement e = JsonParser.parseString(text);
            if (!e.isJsonObject()) {
                throw new BackendStub.HttpError(400, "body must be a JSON object");
            }
            return e.getAsJsonObject();
        } catch (com.google.gson.JsonParseException e) {
            throw new BackendStub.HttpError(400, "body is not valid JSON");
        }
    }

    /** A string member of the JSON body, or null when absent or JSON null. */
    public static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The parts of a multipart/form-data body by name (a later part with the same name wins). */
    public Map<String, Part> multipart() throws IOException {
        String type = header("Content-Type");
        String boundary = null;
        if (type != null) {
            for (String p : type.split(";")) {
                p = p.trim();
                if (p.regionMatches(true, 0, "boundary=", 0, 9)) {
                    boundary = unquote(p.substring(9));
                }
            }
        }
        if (type == null || !type.toLowerCase().startsWith("multipart/") || boundary == null) {
            throw new BackendStub.HttpError(400, "body must be multipart/form-data");
        }
        byte[] b = body();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') {
                break; // closing delimiter
            }
            start = skipLineEnd(b, start);
            int next = indexOf(b, delim, start);
            if (next < 0) {
                throw new BackendStub.HttpError(400, "multipart body is not closed");
            }
            int end = next;
            if (end >= 2 && b[end - 2] == '\r' && b[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && b[end - 1] == '\n') {
                end -= 1;
            }
            Part part = parsePart(b, start, end);
            if (part != null) {
                parts.put(part.name, part);
            }
            pos = next;
        }
        return parts;
    }

    private static Part parsePart(byte[] b, int start, int end) {
        String name = null, filename = null, contentType = null;
        int i = start;
        while (i < end) {
            int lineEnd = i;
            while (lineEnd < end && b[lineEnd] != '\n') {
                lineEnd++;
            }
            String line = new String(b, i, lineEnd - i, StandardCharsets.UTF_8);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            i = Math.min(lineEnd + 1, end);
            if (line.isEmpty()) {
                break; // blank line: headers end here
            }
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String key = line.substring(0, colon).trim().toLowerCase();
            String value = line.substring(colon + 1).trim();
            if (key.equals("content-type")) {
                contentType = value;
            } else if (key.equals("content-disposition")) {
                for (String p : value.split(";")) {
                    p = p.trim();
                    if (p.startsWith("name=")) {
                        name = unquote(p.substring(5));
                    } else if (p.startsWith("filename=")) {
                        filename = unquote(p.substring(9));
                    }
                }
            }
        }
        if (name == null) {
            return null;
        }
        byte[] data = new byte[Math.max(0, end - i)];
        System.arraycopy(b, i, data, 0, data.length);
        return new Part(name, filename, contentType, data);
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') {
            i++;
        }
        if (i < b.length && b[i] == '\n') {
            i++;
        }
        return i;
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = from; i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (b[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String unquote(String s) {
        s = s.trim();
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    static Map<String, String> parseUrlEncoded(String s) {
        if (s == null || s.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    // ---- the user ----

    /** The user of a valid Bearer access token, or null. */
    public Users.Account user() {
        return stub.currentUser(exchange);
    }

    /** The user of a valid Bearer access token; otherwise answers 401. */
    public Users.Account requireUser() {
        Users.Account a = user();
        if (a == null) {
            throw new BackendStub.HttpError(401, "身份认证信息未提供或已过期");
        }
        return a;
    }

    // ---- answering ----

    boolean sent() {
        return sent;
    }

    /** Answers with {@code body} as JSON (a JsonElement or any object Gson can write). */
    public void send(int status, Object body) throws IOException {
        byte[] bytes = BackendStub.GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        send(status, "application/json; charset=utf-8", bytes);
    }

    /** Answers 200 with {@code body} as JSON. */
    public void ok(Object body) throws IOException {
        send(200, body);
    }

    /** Answers with raw bytes; a 204 or 304 status sends no body. */
    public void send(int status, String contentType, byte[] bytes) throws IOException {
        if (sent) {
            throw new IllegalStateException("answer already sent");
        }
        sent = true;
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean noBody = status == 204 || status == 304 || bytes == null;
        exchange.sendResponseHeaders(status, noBody ? -1 : bytes.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
