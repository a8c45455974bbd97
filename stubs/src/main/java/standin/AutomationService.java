/*
 * Stand-in for the outside automation service and its accounts (OAuth) server, on loopback, from
 * the JDK's HTTP server, with its state in memory. The authorization page approves at once; the
 * token endpoint grants authorization_code and refresh_token; API calls need a token it issued.
 * It holds one org, the workspaces and custom modules made in it, the bridges, and circuit
 * executions. Bridges appear as a real bridge registers itself, here by POST /standin/bridges
 * (url, version); GET /standin/bridges and /standin/executions show everything, the keys handed
 * to bridges and the inputs included.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutomationService {
    private final HttpServer server;
    private final AtomicLong ids = new AtomicLong(700000);
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final String orgName = System.getProperty("standin.org", "pamorg");
    private final Map<String, JSONArray> workspaces = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> bridges = new ConcurrentHashMap<>();
    private final JSONArray executions = new JSONArray();
    private final String latestVersion = System.getProperty("standin.bridge.latest", "2.1.0");

    static {
        // Answers go out at once rather than waiting on the caller's delayed acknowledgement.
        System.setProperty("sun.net.httpserver.nodelay", "true");
    }

    /** An HTTP server on loopback; the stand-ins all start theirs here. */
    static HttpServer listen(int port) throws IOException {
        return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    }

    public AutomationService(int port) throws IOException {
        server = listen(port);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public JSONObject registerBridge(String url, String version) {
        JSONObject bridge = new JSONObject().put("id", String.valueOf(ids.incrementAndGet())).put("url", url)
                .put("version", version).put("status", "Running").put("enabled", true);
        bridges.put(bridge.getString("id"), bridge);
        return bridge;
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> form = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static JSONObject error(String message) {
        return new JSONObject().put("error", message);
    }

    private String token() {
        String accessToken = UUID.randomUUID().toString();
        accessTokens.add(accessToken);
        return accessToken;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            Map<String, String> form = form(exchange.getRequestURI().getRawQuery());
            form.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String route = method + " /" + path[0] + (path.length > 1 ? "/" + path[1] : "");
            switch (route) {
                case "GET /oauth/authorize": {
                    String code = UUID.randomUUID().toString();
                    codes.put(code, new String[] {form.get("client_id"), form.get("redirect_uri")});
                    String redirect = form.get("redirect_uri");
                    exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                            + "&state=" + URLEncoder.encode(form.getOrDefault("state", ""), StandardCharsets.UTF_8));
                    send(exchange, 302, "");
                    return;
                }
                // In this stub any grant_type other than authorization_code, including a missing
                // one, is handled as a refresh_token grant; an OAuth token endpoint instead
                // refuses a grant type it does not support with the unsupported_grant_type error.
                case "POST /oauth/token": {
                    String[] client = "authorization_code".equals(form.get("grant_type")) ? codes.remove(form.getOrDefault("code", ""))
                            : refreshTokens.get(form.getOrDefault("refresh_token", ""));
                    // On the authorization_code grant this stub checks only client_id and
                    // redirect_uri, not client_secret, unlike an OAuth server, which authenticates
                    // a client that was issued credentials at this step; the secret sent with that
                    // request is then the one required on the refresh grant.
                    if (client == null || !client[0].equals(form.get("client_id"))
                            || client.length == 2 && !client[1].equals(form.get("redirect_uri"))
                            || client.length == 3 && !client[2].equals(form.get("client_secret"))) {
                        send(exchange, 400, error("invalid_grant"));
                        return;
                    }
                    // Access tokens issued here are never expired or revoked, though expires_in
                    // gives an hour, unlike an OAuth server, where a token stops being accepted
                    // once that lifetime has passed.
                    JSONObject tokens = new JSONObject().put("access_token", token())
                            .put("token_type", "Bearer").put("expires_in", 3600);
                    if (client.length == 2) {
                        String refreshToken = UUID.randomUUID().toString();
                        refreshTokens.put(refreshToken, new String[] {client[0], null, form.get("client_secret")});
                        tokens.put("refresh_token", refreshToken);
                    }
                    send(exchange, 200, tokens);
                    return;
                }
                case "POST /standin/bridges":
                    send(exchange, 200, registerBridge(form.get("url"), form.getOrDefault("version", latestVersion)));
                    return;
                case "GET /standin/bridges":
                    send(exchange, 200, new JSONArray(bridges.values()));
                    return;
                case "GET /standin/executions":
                    send(exchange, 200, executions);
                    return;
                default:
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (!"api".equals(path[0]) || authorization == null || !accessTokens.contains(authorization.replace("Bearer ", ""))) {
                send(exchange, 401, error("invalid_oauth_token"));
                return;
            }
            send(exchange, 200, api(method, path, form));
        } catch (NotFound exception) {
            send(exchange, 404, error(exception.getMessage()));
        } catch (IllegalStateException exception) {
            send(exchange, 409, error(exception.getMessage()));
        }
    }

    static class NotFound extends RuntimeException {
        NotFound(String what) {
            super(what + " not found");
        }
    }

    private JSONObject bridge(String id) {
        JSONObject bridge = bridges.get(id);
        if (bridge == null) {
            throw new NotFound("Bridge " + id);
        }
        return bridge;
    }

    private static JSONObject shown(JSONObject bridge) {
        JSONObject shown = new JSONObject(bridge.toMap());
        shown.remove("api_key");
        return shown;
    }

    /** The API under /api/v1: orgs, then /{org}/workspaces..., /{org}/bridges/{id}... */
    private JSONObject api(String method, String[] path, Map<String, String> form) {
        if (path.length == 3 && "orgs".equals(path[2])) {
            return new JSONObject().put("orgs", new JSONArray().put(new JSONObject().put("id", "1").put("name", orgName)));
        }
        if (path.length < 4 || !orgName.equals(path[2])) {
            throw new NotFound("Org");
        }
        if ("bridges".equals(path[3]) && path.length >= 5) {
            JSONObject bridge = bridge(path[4]);
            if ("DELETE".equals(method)) {
                boolean stopped = "Stopped".equals(bridge.getString("status"));
                if (stopped) {
                    bridges.remove(path[4]);
                }
                return new JSONObject().put("is_deleted", stopped);
            }
            String command = form.getOrDefault("command", "");
            bridge.put("status", "stop".equals(command) ? "Stopped" : "start".equals(command) ? "Running" : bridge.get("status"));
            return new JSONObject().put("command", command).put("status", bridge.getString("status"));
        }
        if (!"workspaces".equals(path[3])) {
            throw new NotFound("Resource");
        }
        if (path.length == 4 && "POST".equals(method)) {
            String id = String.valueOf(ids.incrementAndGet());
            workspaces.put(id, new JSONArray());
            return new JSONObject().put("id", id).put("name", form.get("name"));
        }
        JSONArray modules = workspaces.get(path.length > 4 ? path[4] : "");
        if (modules == null) {
            throw new NotFound("Workspace");
        }
        String part = path.length > 5 ? path[5] : "";
        if ("modules".equals(part)) {
            if ("GET".equals(method)) {
                return new JSONObject().put("modules", modules);
            }
            JSONObject module = new JSONObject().put("id", String.valueOf(ids.incrementAndGet())).put("name", form.get("name"));
            modules.put(module);
            return module;
        }
        if ("bridges".equals(part) && path.length == 6) {
            JSONArray list = new JSONArray();
            bridges.values().forEach(bridge -> list.put(shown(bridge)));
            return new JSONObject().put("bridges", list).put("latest_version", latestVersion);
        }
        if ("bridges".equals(part) && path.length == 8) {
            JSONObject bridge = bridge(path[6]);
            if ("disable".equals(path[7])) {
                bridge.put("enabled", false);
            } else if ("upgrade".equals(path[7])) {
                bridge.put("version", latestVersion);
            } else if (!bridge.getBoolean("enabled")) {
                throw new IllegalStateException("Bridge " + path[6] + " is disabled");
            } else {
                form.forEach((name, value) -> bridge.put(name, value));
            }
            return shown(bridge);
        }
        if ("circuits".equals(part) && path.length == 8) {
            JSONObject execution = new JSONObject().put("execution_id", String.valueOf(ids.incrementAndGet()))
                    .put("circuit_id", path[6]).put("input", form.get("input"));
            executions.put(execution);
            return execution;
        }
        throw new NotFound("Resource");
    }
}
