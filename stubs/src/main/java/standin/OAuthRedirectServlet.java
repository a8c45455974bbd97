/*
 * Stand-in for the host platform: the OAuth redirect address of the example host. It refuses a
 * state that is not the one the configure view put in the session; otherwise the project's
 * ZohoCircuitsAuthCodeDetails exchanges the code and the refresh token is stored with the app.
 */
package standin;

import com.adventnet.passtrix.oauthexternal.OAuthAppUtils;
import com.calvodex.pam360.integration.pta.oauth.ZohoCircuitsAuthCodeDetails;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class OAuthRedirectServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Object state = request.getSession().getAttribute("AUTHCODESTATE");
        response.setContentType("application/json");
        if (state == null || !state.equals(request.getParameter("state"))) {
            response.setStatus(400);
            response.getWriter().write(new JSONObject().put("authorized", false).put("message", "Invalid state").toString());
            return;
        }
        request.getSession().removeAttribute("AUTHCODESTATE");
        try {
            JSONObject tokens = new ZohoCircuitsAuthCodeDetails(request.getParameter("code")).exchange();
            OAuthAppUtils.storeRefreshToken("ZohoCircuits", tokens.getString("refresh_token"));
            response.getWriter().write(new JSONObject().put("authorized", true).toString());
        } catch (Exception exception) {
            response.setStatus(502);
            response.getWriter().write(new JSONObject().put("authorized", false).put("message", exception.getMessage()).toString());
        }
    }
}
