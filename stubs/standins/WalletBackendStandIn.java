/*
 * Serves payment sessions over HTTP on the loopback address, keeping them in an in-memory map
 * keyed by id, each with a random token, an "open" status and its product. POST /api/sessions
 * makes one and returns its id and token; other requests to /api/sessions/<id> must send that
 * token in a TOKEN header, and PUT sets the status while the rest read it. A Google Play
 * notification sets the status to "done" when its header token, payload token, session id and
 * product id all match one session.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the wallet backend, a server that cannot be had here: a small HTTP server on
 * loopback that keeps its sessions in memory and serves the calls the plug-in makes.
 * Run alone: java standins.WalletBackendStandIn [port], with org.json on the class path.
 */
public class WalletBackendStandIn {

    public static class Session {
        public int SessionId;
        public String Token = UUID.randomUUID().toString();
        public String Status = "open";
        public String ProductId;
        public String CustomId;
        public String CustomData;
    }

    private final HttpServer mServer;
    private final Map<Integer, Session> mSessions = new ConcurrentHashMap<>();

    /**
     * Starts serving on the given port of 127.0.0.1; 0 takes a free one.
     */
    public WalletBackendStandIn(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/api/sessions", this::handleSessions);
        mServer.createContext("/provider/notifications/google-play", this::handleGooglePlayNotification);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("wallet stand-in serving at " + new WalletBackendStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public Session getSession(int sessionId) {
        return mSessions.get(sessionId);
    }

    /**
     * A new open session for the product, as POST /api/sessions makes it.
     */
    public synchronized Session createSession(String productId) {
        Session session = new Session();
        session.SessionId = mSessions.size() + 1;
        session.ProductId = productId;
        mSessions.put(session.SessionId, session);
        return session;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handleSessions(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/api/sessions") && method.equals("POST")) {
                JSONObject body = readBody(exchange);
                if (!body.has("productId")) {
                    respond(exchange, 400, "productId missing");
                    return;
                }
                Session session = createSession(body.getString("productId"));
                session.CustomId = body.optString("customId", null);
                session.CustomData = body.optString("customData", null);
                respond(exchange, 200, new JSONObject().put("sessionId", session.SessionId).put("token", session.Token).toString());
                return;
            }
            Session session = mSessions.get(Integer.parseInt(path.substring("/api/sessions/".length())));
            if (session == null) {
                respond(exchange, 404, "no such session");
            } else if (!session.Token.equals(exchange.getRequestHeaders().getFirst("TOKEN"))) {
                respond(exchange, 401, "wrong token");
            } else if (method.equals("PUT")) {
                session.Status = readBody(exchange).getString("status");
                respond(exchange, 200, "{}");
            } else {
                respond(exchange, 200, new JSONObject().put("status", session.Status).put("productId", session.ProductId).toString());
            }
        } catch (JSONException | RuntimeException e) {
            respond(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    /**
     * The receipt must come with the token of the session its developer payload names, for that
     * session's product.
     */
    private void handleGooglePlayNotification(HttpExchange exchange) throws IOException {
        try {
            JSONObject data = new JSONObject(readBody(exchange).getString("data"));
            JSONObject developerPayload = new JSONObject(data.getString("developerPayload"));
            Session session = mSessions.get(developerPayload.getInt("sessionId"));
            String token = exchange.getRequestHeaders().getFirst("TOKEN");
            if (session == null || !session.Token.equals(token) || !token.equals(developerPayload.getString("token"))
                    || !session.ProductId.equals(data.getString("productId"))) {
                respond(exchange, 400, "receipt does not match the session");
            } else {
                session.Status = "done";
                respond(exchange, 200, "{}");
            }
        } catch (JSONException e) {
            respond(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
