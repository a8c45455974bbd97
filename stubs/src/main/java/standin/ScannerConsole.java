/*
 * Stand-in for the vulnerability scanner console, on loopback, from the JDK's HTTP server. It
 * serves only the call this project makes, GET /api/3/sites, to a caller bearing the API key of
 * the standin.scanner.key setting; its sites are those of standin.scanner.sites, by name.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScannerConsole {
    private final HttpServer server;

    public ScannerConsole(int port) throws IOException {
        String apiKey = System.getProperty("standin.scanner.key", "scanner-api-key");
        String[] siteNames = System.getProperty("standin.scanner.sites", "Data center,Branch office").split(",");
        server = AutomationService.listen(port);
        server.createContext("/api/3/sites", exchange -> {
            if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                AutomationService.send(exchange, 401, new JSONObject().put("message", "Invalid API key"));
                return;
            }
            JSONArray sites = new JSONArray();
            for (int i = 0; i < siteNames.length; i++) {
                sites.put(new JSONObject().put("id", i + 1).put("name", siteNames[i]));
            }
            AutomationService.send(exchange, 200, new JSONObject().put("resources", sites));
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }
}
