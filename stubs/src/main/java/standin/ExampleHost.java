/*
 * Stand-in for the host platform: the example host. It does the host's part and no more: Jetty
 * with BASIC login from the users file, the project's servlet, its web API methods, its views and
 * menus, and the scheduler's timer. Settings are system properties; see README.md.
 */
package standin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.menuhandler.PMPEmberMenuHandler;
import com.adventnet.persistence.Persistence;
import com.calvodex.pam360.integration.PAMIntegrationServlet;
import com.calvodex.pam360.integration.pta.PTAWebAPIRequestMethods;
import com.calvodex.passtrix.framework.factory.PasstrixAPIFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;
import org.json.JSONObject;

public class ExampleHost {
    private static final Logger LOGGER = Logger.getLogger(ExampleHost.class.getName());

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("host.port", 8080);
        System.setProperty("pam.access.url", System.getProperty("pam.access.url", "http://127.0.0.1:" + port));
        Persistence.connect().close();
        AutomationService service = new AutomationService(Integer.getInteger("pta.service.port", 8091));
        System.setProperty("pta.region.domain", System.getProperty("pta.region.domain", service.url()));
        ScannerConsole scanner = new ScannerConsole(Integer.getInteger("standin.scanner.port", 8092));
        AnalyticsServer analytics = new AnalyticsServer(Integer.getInteger("standin.analytics.port", 8093));
        System.setProperty("qntrl.bridge.version", System.getProperty("qntrl.bridge.version", "2.1.0"));

        Properties registrations = new Properties();
        registrations.load(ExampleHost.class.getClassLoader().getResourceAsStream("views.properties"));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
        context.setSecurityHandler(login());
        context.addFilter(new FilterHolder((Filter) (request, response, chain) -> {
            AuthUtil.setUserCredential(((HttpServletRequest) request).getRemoteUser());
            try {
                chain.doFilter(request, response);
            } finally {
                AuthUtil.setUserCredential(null);
            }
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(PAMIntegrationServlet.class, "/PAMIntegrationServlet");
        context.addServlet(OAuthRedirectServlet.class, "/oauth/redirect");
        context.addServlet(new ServletHolder(json((request, name) ->
                PTAWebAPIRequestMethods.class.getMethod(name, HttpServletRequest.class).invoke(null, request))), "/api/pta/*");
        context.addServlet(new ServletHolder(json((request, name) -> {
            DefaultViewController controller = (DefaultViewController) Class.forName(registrations.getProperty(name))
                    .getDeclaredConstructor().newInstance();
            ViewContext viewContext = new ViewContext(name, request);
            controller.updateViewModel(viewContext);
            return controller.getModelAsJSON(viewContext);
        })), "/view/*");
        context.addServlet(new ServletHolder(json((request, name) -> {
            PMPEmberMenuHandler handler = (PMPEmberMenuHandler) Class.forName(registrations.getProperty("menu." + name))
                    .getDeclaredConstructor().newInstance();
            ViewContext viewContext = new ViewContext(request.getParameter("viewName"), request);
            TransformerContext row = new TransformerContext(typedRow(request));
            return new JSONObject().put("handleMenuItem", handler.handleMenuItem(name, viewContext, row))
                    .put("extraOptions", handler.getExtraOptions(name, viewContext, row));
        })), "/menu/*");

        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(context);
        server.start();
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(() -> {
            try {
                PasstrixAPIFactory.getSchedulerAPI().runDueSchedules();
            } catch (Exception exception) {
                LOGGER.log(Level.WARNING, "Scheduler run failed", exception);
            }
        }, 5, Integer.getInteger("scheduler.interval.seconds", 20), TimeUnit.SECONDS);
        LOGGER.info("Example host at " + System.getProperty("pam.access.url") + ", automation service at " + service.url()
                + ", scanner console on port " + scanner.port() + ", analytics server on port " + analytics.port());
        server.join();
    }

    private static ConstraintSecurityHandler login() throws IOException {
        Properties users = new Properties();
        users.load(ExampleHost.class.getClassLoader().getResourceAsStream("users.properties"));
        UserStore store = new UserStore();
        for (String login : users.stringPropertyNames()) {
            String[] user = users.getProperty(login).split("\\|", -1);
            store.addUser(login, Credential.getCredential(user[0]), user[2].isEmpty() ? new String[0] : user[2].split(","));
        }
        HashLoginService loginService = new HashLoginService("PAM");
        loginService.setUserStore(store);
        Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, Constraint.ANY_AUTH);
        constraint.setAuthenticate(true);
        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec("/*");
        mapping.setConstraint(constraint);
        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        security.setAuthenticator(new BasicAuthenticator());
        security.setLoginService(loginService);
        security.addConstraintMapping(mapping);
        return security;
    }

    /** A row for a menu item: each request parameter typed as the column of that name is. */
    private static Map<String, Object> typedRow(HttpServletRequest request) throws Exception {
        Map<String, Object> row = new HashMap<>();
        for (String name : request.getParameterMap().keySet()) {
            Object type = Persistence.queryValue("SELECT DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE COLUMN_NAME=?", name);
            String value = request.getParameter(name);
            row.put(name, "BIGINT".equals(type) ? (Object) Long.valueOf(value) : "INTEGER".equals(type) ? (Object) Integer.valueOf(value) : value);
        }
        return row;
    }

    interface Handler {
        Object handle(HttpServletRequest request, String name) throws Exception;
    }

    /** A servlet that answers the handler's result, for the name after the servlet's path, as JSON. */
    private static HttpServlet json(Handler handler) {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                try {
                    response.getWriter().write(String.valueOf(handler.handle(request, request.getPathInfo().substring(1))));
                } catch (Exception exception) {
                    LOGGER.log(Level.WARNING, request.getRequestURI(), exception);
                    response.sendError(500, String.valueOf(exception));
                }
            }
        };
    }
}
