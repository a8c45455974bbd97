/*
 * Shared helpers for the integration tests: mock requests made as a named user whose credential
 * becomes the current one, view models rendered through a controller, and direct SQL against
 * persistence. One AutomationService is started lazily, and its URL is published as the
 * pta.region.domain system property. authorize chains these helpers: it saves app details, reads
 * the configure view's redirect URL and state, and follows the service's authorize endpoint to
 * capture its redirect Location. It then replays that redirect into OAuthRedirectServlet on the
 * page's session. All callers of service() in one JVM share a single instance.
 */
package com.calvodex.pam360;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.Persistence;
import com.calvodex.pam360.client.controller.ZohoCircuitsController;
import com.calvodex.pam360.integration.pta.PTAWebAPIRequestMethods;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import standin.AutomationService;
import standin.OAuthRedirectServlet;

/** Requests as the example host makes them, the automation service stand-in, and input data. */
public final class PTATestSupport {
    /**
     * Set on first use and never reset; the synchronized accessor keeps two callers from starting
     * two services.
     */
    private static AutomationService service;

    public static synchronized AutomationService service() throws Exception {
        if (service == null) {
            // Port 0 lets the system choose a free port, so the real address is only known from
            // url() after construction; the property is set right after that.
            service = new AutomationService(0);
            System.setProperty("pta.region.domain", service.url());
        }
        return service;
    }

    /** A request of this user, holding the user's roles, whose credential is made the current one. */
    public static MockHttpServletRequest request(String user, String... params) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteUser(user);
        request.setRequestURI("/test");
        // The credential is made current before its roles are read, so the request carries that
        // user's roles; each later request() call replaces the current user.
        AuthUtil.setUserCredential(user);
        AuthUtil.getUserCredential().getRoles().forEach(request::addUserRole);
        // Parameters come as name and value pairs: request("admin", "clientId", "cid") adds
        // clientId=cid. An odd count makes the last name read past the array end.
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        return request;
    }

    public static JSONObject view(String viewName, MockHttpServletRequest request) throws Exception {
        return view(new ZohoCircuitsController(), viewName, request);
    }

    public static JSONObject view(DefaultViewController controller, String viewName, MockHttpServletRequest request) throws Exception {
        ViewContext context = new ViewContext(viewName, request);
        controller.updateViewModel(context);
        return controller.getModelAsJSON(context);
    }

    /**
     * Callers use the long returned by an INSERT as the new row's key; circuit and the tests'
     * resource inserts do this.
     */
    public static long sql(String sql, Object... params) throws Exception {
        return Persistence.execute(sql, params);
    }

    public static Object value(String sql, Object... params) throws Exception {
        return Persistence.queryValue(sql, params);
    }

    public static long userId(String login) throws Exception {
        // An unknown login gives a null value, and unboxing it to long throws.
        return (Long) value("SELECT USERID FROM Ptrx_Users WHERE LOGINNAME=?", login);
    }

    /** Empties the circuit tables and the host's resources and audits, for a test's own input. */
    public static void clearCircuits() throws Exception {
        // Deletes run in the listed order, each unconditionally; if one fails, the loop stops and
        // the later tables keep their rows.
        for (String table : new String[] {"PAM_CircuitAudit", "PAM_ResourceCircuitMapping", "PAM_CircuitUserShare",
                "PAM_ZohoCircuitsScheduleTask", "PAM_CircuitExecutionInput", "PAM_ZohoCircuits", "Ptrx_Schedule", "Ptrx_Resources", "Ptrx_Audit"}) {
            sql("DELETE FROM " + table);
        }
    }

    /** Inserts a circuit row, as the part of the program that creates circuits does, and answers its PAMCIRCUITID. */
    public static long circuit(String circuitId, String name, String owner) throws Exception {
        return sql("INSERT INTO PAM_ZohoCircuits (CIRCUITID, CIRCUITNAME, DESCRIPTION, OWNERID) VALUES (?, ?, ?, ?)",
                circuitId, name, name + " description", userId(owner));
    }

    /**
     * COUNT(*) comes back as a Long, so the cast holds for any operation type, including one with
     * no rows.
     */
    public static long audits(String operationType) throws Exception {
        return (Long) value("SELECT COUNT(*) FROM Ptrx_Audit WHERE OPERATIONTYPE=?", operationType);
    }

    /** What the service stand-in shows at a path of its own, such as /standin/executions. */
    public static String standin(String path) throws Exception {
        // Goes through service(), so it starts the service if no test has done so yet.
        return get(service().url() + path);
    }

    /** The body that a GET of the address answers. */
    public static String get(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Stores the app, then goes through the accounts stand-in's authorization to the redirect. */
    public static MockHttpServletResponse authorize(boolean rightState) throws Exception {
        String accounts = service().url();
        PTAWebAPIRequestMethods.saveZohoCircuitsAppDetails(request("admin", "clientId", "cid", "clientSecret", "secret", "region", "us"));
        MockHttpServletRequest page = request("admin");
        JSONObject model = view("ZohoCircuitsConfigureView", page);
        // redirect_uri and state are passed as the view gave them, without encoding. The default
        // HttpClient does not follow redirects, so the Location header of the service's reply is
        // read directly; orElseThrow fails the call when there is none.
        String location = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(accounts + "/oauth/authorize?response_type=code"
                + "&client_id=cid&redirect_uri=" + model.getString("REDIRECTURL") + "&state=" + model.getString("AUTHCODESTATE"))).build(),
                HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElseThrow();
        MockHttpServletRequest redirect = request("admin");
        // The redirect reuses the page's session, so the servlet sees the session that the
        // configure view was rendered with.
        redirect.setSession(page.getSession());
        redirect.setMethod("GET");
        // Pulls one query value out of the Location: for ".../cb?code=abc&state=xyz" it gives
        // "abc". If code= is absent, replaceAll matches nothing and the whole Location is sent.
        redirect.addParameter("code", location.replaceAll(".*code=([^&]*).*", "$1"));
        // A false rightState sends a value other than the one the service returned, which
        // exercises the servlet's state mismatch path.
        redirect.addParameter("state", rightState ? location.replaceAll(".*state=([^&]*).*", "$1") : "forged");
        MockHttpServletResponse response = new MockHttpServletResponse();
        new OAuthRedirectServlet().service(redirect, response);
        return response;
    }
}
