// Stand-in for the app's REST backend (which can't be had), written from the app's callers
// (api/LotteryApiService and the models, fragments and adapters that read its answers).
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP server on 127.0.0.1 holding everything in memory. Requests are routed by method and
 * a regex on the path (without the leading "/"; a trailing "/" in the pattern is optional). Handlers
 * run one at a time on a single thread, so the in-memory data needs no locking.
 *
 * <p>An endpoint group is a class with a {@code register(BackendStub)} method that calls
 * {@link #handle}; add one line for it in the constructor.
 */
public final class BackendStub {

    /** Handles one request; see {@link Call} for reading it and answering. */
    public interface Handler {
        void handle(Call call) throws Exception;
    }

    /** Thrown by a handler (or a {@link Call} helper) to answer with an error body. */
    public static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int status;

        public HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private record Route(String method, Pattern path, Handler handler) {}

    public static final int DEFAULT_PORT = 8765;

    /** Writes nulls too, so keys such as "avatar" are present with null values. */
    public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final List<Route> routes = new ArrayList<>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "backend-stub");
        t.setDaemon(true);
        return t;
    });

    /** Users, tokens and e-mail codes. */
    public final Users users;
    /** The draws of the six lottery types. */
    public final Lottery lottery;
    /** Who follows whom. */
    public final Follows follows;
    /** Articles, their likes and views. */
    public final Articles articles;
    /** Comments and replies on articles, and their likes. */
    public final Comments comments;
    /** The home tab's ad and activity banners. */
    public final Banners banners;

    /** The my tab's notifications' read state, follow lists and app updates. */
    public final My my;

    /** A notification for the my tab: type "like", "comment", "reply" or "follow". */
    public record Notice(int id, int recipientId, String type, String content, int senderId, String createdAt) {}

    /** Notifications raised by other users' actions, oldest first. */
    public final List<Notice> notices = new ArrayList<>();

    /** For tests: the next request whose path (without its leading "/") matches answers 503. */
    public volatile Pattern failNext;

    public BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);

        users = Users.register(this);
        lottery = Lottery.register(this);
        Analysis.register(this);
        CheckIn.register(this);
        follows = Follows.register(this);
        articles = Articles.register(this);
        comments = Comments.register(this);
        Media.register(this);
        Editor.register(this);
        banners = Banners.register(this);
        my = My.register(this);
    }

    /** Creates and starts a server; port 0 picks a free port (see {@link #port()}). */
    public static BackendStub start(int port) throws IOException {
        BackendStub stub = new BackendStub(port);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The port actually bound. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** For example "http://127.0.0.1:8765/", the form of the app's API_BASE_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /**
     * Registers a route. The regex is matched against the whole path without its leading "/", for
     * example {@code handle("DELETE", "api/user-images/(\\d+)/", ...)}; groups are read with
     * {@link Call#path(int)}. Routes are tried in registration order.
     */
    public void handle(String method, String pathRegex, Handler handler) {
        String regex = pathRegex.startsWith("/") ? pathRegex.substring(1) : pathRegex;
        if (regex.endsWith("/")) {
            regex = regex + "?";
        }
        routes.add(new Route(method.toUpperCase(), Pattern.compile(regex), handler));
    }

    /** The user of a valid, unexpired {@code Authorization: Bearer <access>} header, or null. */
    public Users.Account currentUser(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        return users.accountForAccessToken(auth.substring(7).trim());
    }

    /** Records a notification for {@code recipientId}; one's own actions notify nobody. */
    public synchronized void notify(int recipientId, String type, String content, int senderId) {
        if (recipientId != senderId) {
            notices.add(new Notice(notices.size() + 1, recipientId, type, content, senderId,
                    java.time.LocalDateTime.now().withNano(0).toString()));
        }
    }

    /** A body in the {code, message, data} shape of the app's BaseResponse. */
    public static JsonObject base(int code, String message, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.add("data", GSON.toJsonTree(data));
        return o;
    }

    /**
     * The error body: {code, message, data: {error}}. LoginFragment reads data.error from an error
     * body; a BaseResponse reader finds code and message.
     */
    public static JsonObject errorBody(int status, String message) {
        JsonObject data = new JsonObject();
        data.addProperty("error", message);
        return base(status, message, data);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Call call = null;
        try {
            String path = exchange.getRequestURI().getPath();
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            String method = exchange.getRequestMethod().toUpperCase();
            Pattern fail = failNext;
            if (fail != null && fail.matcher(path).matches()) {
                failNext = null;
                throw new HttpError(503, "service unavailable");
            }
            boolean pathKnown = false;
            for (Route route : routes) {
                Matcher m = route.path.matcher(path);
                if (!m.matches()) {
                    continue;
                }
                pathKnown = true;
                if (!route.method.equals(method)) {
                    continue;
                }
                call = new Call(this, exchange, m);
                route.handler.handle(call);
                if (!call.sent()) {
                    throw new IllegalStateException("handler for " + method + " /" + path + " sent no answer");
                }
                return;
            }
            if (pathKnown) {
                throw new HttpError(405, "method " + method + " not allowed");
            }
            throw new HttpError(404, "not found: /" + path);
        } catch (HttpError e) {
            answerError(exchange, call, e.status, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            answerError(exchange, call, 500, "internal error: " + e);
        } finally {
            exchange.close();
        }
    }

    private void answerError(HttpExchange exchange, Call call, int status, String message) throws IOException {
        if (call != null && call.sent()) {
            return;
        }
        if (call == null) {
            call = new Call(this, exchange, null);
        }
        call.send(status, errorBody(status, message));
    }

    /** Starts a server on the port given as the first argument (default 8765) until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendStub stub = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("backend stand-in listening on " + stub.baseUrl());
        Thread.currentThread().join();
    }
}
