/*
 * Serves integration settings requests as JSON: the requestType parameter picks one static helper,
 * the helper builds a JSON object from the request, and that object is written as the whole
 * response body. GET and POST both go through getMethod, so every action is reachable by either
 * verb. The content type and encoding are set before any dispatch, so they apply even when nothing
 * is written. When requestType is missing nothing is written and the body stays empty. The write
 * is the last step, so any exception from a helper is logged and leaves the body empty, with no
 * error status set.
 */
package com.calvodex.pam360.integration;

import com.adventnet.passtrix.utils.ExternalIntegrationUtil;
import com.calvodex.pam360.PAMIntegrationUtil;
import com.calvodex.pam360.utils.RPAIntegrationUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class PAMIntegrationServlet extends HttpServlet
{
	/**
	 * Shared by all requests; getMethod uses it only to record exceptions at SEVERE.
	 */
	private static Logger logger = Logger.getLogger(PAMIntegrationServlet.class.getName());

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// POST and GET share one handler, so the method used never changes which action runs.
		getMethod(req, resp);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		getMethod(req, resp);
	}

	/**
	 * The casts hold because doGet and doPost only ever pass HTTP request and response objects
	 * here.
	 */
	protected void getMethod(ServletRequest req, ServletResponse resp) throws IOException, ServletException
	{
		try
		{
			final HttpServletRequest request = (HttpServletRequest) req;
			final HttpServletResponse response = (HttpServletResponse) resp;
			// Headers are set before the writer is obtained at the end, which they need in order
			// to take effect.
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");

			String reqType = request.getParameter("requestType");

			// Starts as an empty object so that the default case can add a message, and a details
			// request for any other app name returns "{}".
			JSONObject json = new JSONObject();

			if (reqType != null)
			{
				switch (reqType)
				{
					case "enableNexposeIntegration":
						json = PAMIntegrationUtil.enableNexposeIntegration(request);
						break;

					case "disableVulnerabilityScannerIntegration":
						json = PAMIntegrationUtil.disableVulnerabilityScannerIntegration(request);
						break;

					case "getIntegrationDetails":
						// Only the one app name is answered; for any other APPNAME, json stays as
						// the empty object created above.
						if("InsightVM".equals(request.getParameter("APPNAME"))){
							json = ExternalIntegrationUtil.getIntegrationAppDetailsAsJson("InsightVM");
							// Hide stored tokens from the client
							if(json != null)
							{
								// Keys that are absent stay absent, so the client can tell whether
								// a token is stored without ever receiving its value.
								if (json.has("APPTOKEN")){
									json.put("APPTOKEN","--AUTH Token Available--");
								}
								if (json.has("EXTERNALAPPTOKEN")){
									json.put("EXTERNALAPPTOKEN","--AUTH Token Available--");
								}
							}
							else
							{
								// No stored settings answer the empty object, as other app names do.
								json = new JSONObject();
							}
						}
						break;
					
					case "createNexposeMapping":
						json = PAMIntegrationUtil.createNexposeMapping(request);
						break;
						
					case "deleteNexposeRowMapping":
						json = PAMIntegrationUtil.deleteNexposeRowMapping(request);
						break;
						
					case "fetchNexposeDetails":
						json = PAMIntegrationUtil.fetchNexposeDetails(request,"InsightVM");
						break;

					case "saveNexposeAccountMapping":
						json = PAMIntegrationUtil.saveNexposeAccountMapping(request);
						break;

					case "clearNexposeAccountMapping":
						json = PAMIntegrationUtil.clearNexposeAccountMapping(request);
						break;

					case "enableSIEMIntegration":
						json = PAMIntegrationUtil.configureSIEMIntegration(request);
						break;

					case "disableSIEMIntegration":
						json = PAMIntegrationUtil.disableSIEMIntegration(request);
						break;

					case "enableELAIntegration":
						json = PAMIntegrationUtil.enableELAIntegration(request);
						break;

					case "disableELAIntegration":
						json = PAMIntegrationUtil.disableELAIntegration(request);
						break;

					case "enableADMPIntegration":
						json = PAMIntegrationUtil.enableADMPIntegration(request);
						break;

					case "disableADMPIntegration":
						json = PAMIntegrationUtil.disableADMPIntegration(request);
						break;

					case "getAnalyticsPlusTabLeftViewJson":
						json = PAMIntegrationUtil.getAdvancedAnalyticsLeftView(request);
						break;
					
					case "getAnalyticsPlusDetails":
						json = PAMIntegrationUtil.getAnalyticsPlusDetails(request);
						break;
					
					case "syncAnalyticsPlusReports":
						json = PAMIntegrationUtil.syncAnalyticsPlusReports(request);
						break;
						
					case "automationAnywhereAddUser":
						json = RPAIntegrationUtil.automationAnywhereAddUser(request);
						break;
						
					case "AADeleteUser":
						json = RPAIntegrationUtil.automationAnywhereDeleteUser(request);
						break;
						
					case "enableRPAIntegration":
						json = RPAIntegrationUtil.enableRPAIntegration(request);
						break;

					case "disableRPAIntegration":
						json = RPAIntegrationUtil.disableRPAIntegration(request);
						break;
						
					case "checkIfUserNameExists":
						json = RPAIntegrationUtil.isRPAUserNameExists(request);
						break;
						
					case "isRPAHostNameExists":
						json = RPAIntegrationUtil.isRPAHostNameExists(request);
						break;

					case "enableUEBAIntegration":
						json = PAMIntegrationUtil.enableUEBAIntegartion(request);
						break;

					case "disableUEBAIntegration":
						json = PAMIntegrationUtil.disableUEBAIntegration(request);
						break;

					case "enableCortexIntegration":
						json = RPAIntegrationUtil.enableCortexIntegration(request);
						break;

					case "disableCortexIntegration":
						json = RPAIntegrationUtil.disableCortexIntegration(request);
						break;
					// Enabling goes through PAMIntegrationUtil, while disabling and the tab view
					// below go through ACPIntegrationUtil.
					case "enableACPIntegration":
						json = PAMIntegrationUtil.enableACPIntegration(request);
						break;

					case "disableACPIntegration":
						json = ACPIntegrationUtil.disableACPIntegration(request);
						break;
						
					case "getACPTabViewJson":
						json = ACPIntegrationUtil.getACPTabViewJson(request);
						break;
					
					// This request type is served by remoteDisableADSFIntegration.
					case "remoteDisableUEBAIntegration":
						json = PAMIntegrationUtil.remoteDisableADSFIntegration(request);
						break;
						
					case "validateSyslogAppName":
						json = PAMIntegrationUtil.validateSIEMDetails(request);
						break;

					default:
						// Unknown types still get a normal response, with body {"message":"Wrong
						// Request"}, rather than an error status.
						json.put("message", "Wrong Request");
						break;
				}

				// This is the only write for the response. Every case reaches it only after its
				// helper has returned.
				response.getWriter().write(json.toString());
			}
		}
		catch (Exception ex)
		{
			// Both the message and the stack trace are logged. The client is not told about the
			// failure.
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}
}
