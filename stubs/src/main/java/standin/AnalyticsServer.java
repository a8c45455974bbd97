/*
 * Stand-in for the analytics server, on loopback, from the JDK's HTTP server. It serves only the
 * call this project makes, POST /api/reports/<report>/rows with the rows as a JSON array, to a
 * caller bearing the API key of the standin.analytics.key setting; GET /standin/rows shows what
 * arrived, by report.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsServer {
    private final HttpServer server;
    private final JSONObject received = new JSONObject();

    public AnalyticsServer(int port) throws IOException {
        String apiKey = System.getProperty("standin.analytics.key", "analytics-api-key");
        server = AutomationService.listen(port);
        server.createContext("/api/reports/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization")) || path.length != 5) {
                AutomationService.send(exchange, 401, new JSONObject().put("message", "Invalid API key"));
                return;
            }
            JSONArray rows = new JSONArray(AutomationService.form(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).get("rows"));
            synchronized (received) {
                rows.forEach(row -> received.append(path[3], row));
            }
            AutomationService.send(exchange, 200, new JSONObject().put("received", rows.length()));
        });
        server.createContext("/standin/rows", exchange -> AutomationService.send(exchange, 200, received));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }
}
