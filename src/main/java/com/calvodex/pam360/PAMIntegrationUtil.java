/*
 * Helpers behind PAMIntegrationServlet's request types. An integration's settings are its request
 * fields, all but requestType, stored as one JSON per app name through ExternalIntegrationUtil:
 * storeIntegration stores them and removeIntegration removes them, for every enable and disable.
 * Where the outside product calls this server, enabling also stores a new random EXTERNALAPPTOKEN
 * for it and answers it once. Each helper answers isSuccess and message, plus what it looks up.
 */
package com.calvodex.pam360;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.utils.ExternalIntegrationUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pam360.integration.pta.QntrlConnector;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.HexFormat;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static. Most public helpers answer a JSONObject built by result, so callers can
 * read isSuccess and message. getDetailsWithTokensHidden is an exception: it answers the stored
 * settings, or null.
 */
public class PAMIntegrationUtil
{
	/**
	 * Holds the rows that map a console site to a resource. Each row carries APPNAME, so disabling
	 * a scanner integration can delete only that app's rows.
	 */
	private static final String MAPPINGS = "PAM_NexposeMapping";

	/** The reports that this server syncs to the analytics server: name, table, time column. */
	private static final String[][] ANALYTICS_REPORTS = {
			{"ResourceAudit", "Ptrx_Audit", "AUDITTIME"},
			{"PrivilegedProcessAudit", "PAM_CircuitAudit", "EXECUTEDTIME"}};

	/**
	 * Each answer starts here, and later put calls add to the same object. For example,
	 * result(true, "").put("SITES", s) gives {isSuccess:true, message:"", SITES:s}.
	 */
	public static JSONObject result(boolean isSuccess, String message)
	{
		return new JSONObject().put("isSuccess", isSuccess).put("message", message);
	}

	/** Stores the request's fields as the app's settings; a request without HOSTNAME stores nothing. */
	public static JSONObject storeIntegration(HttpServletRequest request, String appName, boolean withExternalToken) throws Exception
	{
		String hostName = request.getParameter("HOSTNAME");
		// This check runs before anything is built or stored. A null appName, or a missing or
		// empty HOSTNAME, answers failure with no write, even when withExternalToken is set.
		if (appName == null || hostName == null || hostName.isEmpty())
		{
			return result(false, I18NUserUtil.getMsg("java.integration.hostname_required"));
		}
		JSONObject details = new JSONObject();
		// Only the first value of each parameter is kept, so PORT=443&PORT=8443 stores 443.
		// requestType is left out because it names the request and is not a setting. APPNAME, when
		// sent, is stored like any other field.
		request.getParameterMap().forEach((name, values) -> {
			if (!"requestType".equals(name))
			{
				details.put(name, values[0]);
			}
		});
		// The enabled message is built before the token is added. A request with a token therefore
		// answers the same message, plus one more field.
		JSONObject response = result(true, I18NUserUtil.getMsg("java.integration.enabled", new Object[] {appName}));
		if (withExternalToken)
		{
			// 24 random bytes give a 48-character hex token. It goes into the stored settings and
			// into this answer. The answer is the one place the caller sees it, because
			// getDetailsWithTokensHidden masks it afterwards.
			byte[] token = new byte[24];
			new SecureRandom().nextBytes(token);
			details.put("EXTERNALAPPTOKEN", HexFormat.of().formatHex(token));
			response.put("EXTERNALAPPTOKEN", details.getString("EXTERNALAPPTOKEN"));
		}
		// The store is the last step, so an exception in any earlier step leaves nothing stored by
		// this call.
		ExternalIntegrationUtil.storeIntegrationAppDetails(appName, details);
		return response;
	}

	public static JSONObject removeIntegration(String appName) throws Exception
	{
		// When no settings exist, this answers not configured and touches no storage. A second
		// disable of the same app therefore reports failure.
		if (ExternalIntegrationUtil.getIntegrationAppDetailsAsJson(appName) == null)
		{
			return result(false, I18NUserUtil.getMsg("java.integration.not_configured", new Object[] {appName}));
		}
		ExternalIntegrationUtil.removeIntegrationAppDetails(appName);
		return result(true, I18NUserUtil.getMsg("java.integration.disabled", new Object[] {appName}));
	}

	/** The app's stored settings with the tokens shown only as present, or null when none are stored. */
	public static JSONObject getDetailsWithTokensHidden(String appName) throws Exception
	{
		JSONObject details = ExternalIntegrationUtil.getIntegrationAppDetailsAsJson(appName);
		// Each of the two token keys that is present is replaced by a placeholder that only says a
		// token exists. Absent keys stay absent, and a null lookup falls through to return null.
		for (String token : new String[] {"APPTOKEN", "EXTERNALAPPTOKEN"})
		{
			if (details != null && details.has(token))
			{
				details.put(token, "--AUTH Token Available--");
			}
		}
		return details;
	}

	/** The address of the app's server from its settings: PROTOCOL (https when not given), HOSTNAME and PORT. */
	private static String serverURL(JSONObject details)
	{
		return details.optString("PROTOCOL", "https") + "://" + details.getString("HOSTNAME") + ":" + details.getString("PORT");
	}

	public static JSONObject enableNexposeIntegration(HttpServletRequest request) throws Exception
	{
		// Stores the settings under a fixed app name, with an outside-product token for the later
		// callback.
		return storeIntegration(request, "InsightVM", true);
	}

	public static JSONObject disableVulnerabilityScannerIntegration(HttpServletRequest request) throws Exception
	{
		String appName = request.getParameter("APPNAME");
		// The answer of removeIntegration is returned as it is, but the app's mappings are deleted
		// either way, even when the settings were not configured.
		JSONObject response = removeIntegration(appName);
		DataObject mappings = PersistenceHandler.getNewDO();
		mappings.deleteRows(MAPPINGS, new Criteria(Column.getColumn(MAPPINGS, "APPNAME"), appName, QueryConstants.EQUAL));
		PersistenceHandler.update(mappings);
		return response;
	}

	/** The console's sites, asked at the stored address with the stored API key, and the stored mappings. */
	public static JSONObject fetchNexposeDetails(HttpServletRequest request, String appName) throws Exception
	{
		JSONObject details = ExternalIntegrationUtil.getIntegrationAppDetailsAsJson(appName);
		if (details == null)
		{
			return result(false, I18NUserUtil.getMsg("java.integration.not_configured", new Object[] {appName}));
		}
		// The sites come from the resources array of the console's answer. A non-2xx answer throws
		// out of this method, so no partial answer with only mappings is returned.
		JSONArray sites = QntrlConnector.call("GET", serverURL(details) + "/api/3/sites", details.getString("APPTOKEN")).getJSONArray("resources");
		JSONArray mappings = new JSONArray();
		// Each stored mapping of this app becomes one entry. ACCOUNTID is read with get because it
		// stays null until an account is mapped, and clearNexposeAccountMapping sets it back to
		// null.
		Iterator<Row> rows = PersistenceHandler.getObjects(MAPPINGS,
				new Criteria(Column.getColumn(MAPPINGS, "APPNAME"), appName, QueryConstants.EQUAL)).getRows(MAPPINGS);
		while (rows.hasNext())
		{
			Row row = rows.next();
			mappings.put(new JSONObject().put("MAPPINGID", row.getLong("MAPPINGID")).put("SITEID", row.getString("SITEID"))
					.put("RESOURCEID", row.getLong("RESOURCEID")).put("ACCOUNTID", row.get("ACCOUNTID")));
		}
		return result(true, "").put("SITES", sites).put("MAPPINGS", mappings);
	}

	private static Row mapping(HttpServletRequest request) throws Exception
	{
		// Long.valueOf throws NumberFormatException when MAPPINGID is missing or not numeric. An
		// id with no row makes getFirstRow throw, so callers never get a null row.
		return PersistenceHandler.getObjects(MAPPINGS, new Criteria(Column.getColumn(MAPPINGS, "MAPPINGID"),
				Long.valueOf(request.getParameter("MAPPINGID")), QueryConstants.EQUAL)).getFirstRow(MAPPINGS);
	}

	private static JSONObject updateMapping(Row mapping) throws Exception
	{
		// Both saving and clearing an account write the changed row back here, and both answer the
		// same saved message.
		DataObject mappings = PersistenceHandler.getNewDO();
		mappings.updateRow(mapping);
		PersistenceHandler.update(mappings);
		return result(true, I18NUserUtil.getMsg("java.integration.mapping_saved"));
	}

	public static JSONObject createNexposeMapping(HttpServletRequest request) throws Exception
	{
		String resourceName = request.getParameter("RESOURCENAME");
		// The resource is found by name. An unknown name answers failure before any row is built.
		Long resourceId = PersistenceHandler.getResourceId(resourceName, null);
		if (resourceId == null)
		{
			return result(false, I18NUserUtil.getMsg("java.integration.resource_not_found", new Object[] {resourceName}));
		}
		Row mapping = new Row(MAPPINGS);
		// The app name is fixed and matches the name that enableNexposeIntegration stores settings
		// under. Disabling that app by name therefore deletes these rows.
		mapping.set("APPNAME", "InsightVM");
		mapping.set("SITEID", request.getParameter("SITEID"));
		mapping.set("RESOURCEID", resourceId);
		DataObject mappings = PersistenceHandler.getNewDO();
		mappings.addRow(mapping);
		PersistenceHandler.update(mappings);
		// MAPPINGID is read back after the update. The answer carries the id that the later save,
		// clear and delete requests send to find this row.
		return result(true, I18NUserUtil.getMsg("java.integration.mapping_saved")).put("MAPPINGID", mapping.getLong("MAPPINGID"));
	}

	public static JSONObject deleteNexposeRowMapping(HttpServletRequest request) throws Exception
	{
		DataObject mappings = PersistenceHandler.getNewDO();
		// Rows are deleted by MAPPINGID alone. The answer is success whenever the update does not
		// throw, and the number of rows matched is not checked.
		mappings.deleteRows(MAPPINGS, new Criteria(Column.getColumn(MAPPINGS, "MAPPINGID"),
				Long.valueOf(request.getParameter("MAPPINGID")), QueryConstants.EQUAL));
		PersistenceHandler.update(mappings);
		return result(true, I18NUserUtil.getMsg("java.integration.mapping_deleted"));
	}

	/** The account must be one of the mapped resource's accounts. */
	public static JSONObject saveNexposeAccountMapping(HttpServletRequest request) throws Exception
	{
		Row mapping = mapping(request);
		String accountName = request.getParameter("ACCOUNTNAME");
		// The account is looked up under the mapping's own RESOURCEID. An account name that
		// belongs only to another resource gives null, and the mapping is left as it was.
		Long accountId = PersistenceHandler.getAccountId(mapping.getLong("RESOURCEID"), accountName);
		if (accountId == null)
		{
			return result(false, I18NUserUtil.getMsg("java.integration.account_not_found", new Object[] {accountName}));
		}
		mapping.set("ACCOUNTID", accountId);
		return updateMapping(mapping);
	}

	public static JSONObject clearNexposeAccountMapping(HttpServletRequest request) throws Exception
	{
		Row mapping = mapping(request);
		mapping.set("ACCOUNTID", null);
		return updateMapping(mapping);
	}

	public static JSONObject configureSIEMIntegration(HttpServletRequest request) throws Exception
	{
		// The app name comes from the request, so each SIEM integration is stored under a name of
		// its own. Storing here does not repeat the free-name check of validateSIEMDetails.
		return storeIntegration(request, request.getParameter("APPNAME"), false);
	}

	/** A SIEM integration's name is valid only when no integration has it yet. */
	public static JSONObject validateSIEMDetails(HttpServletRequest request) throws Exception
	{
		String appName = request.getParameter("APPNAME");
		// A missing APPNAME counts as taken, so it answers failure with the name-exists message.
		boolean isFree = appName != null && ExternalIntegrationUtil.getIntegrationAppDetailsAsJson(appName) == null;
		return result(isFree, I18NUserUtil.getMsg(isFree ? "java.integration.name_available" : "java.integration.name_exists"));
	}

	public static JSONObject disableSIEMIntegration(HttpServletRequest request) throws Exception
	{
		return removeIntegration(request.getParameter("APPNAME"));
	}

	public static JSONObject enableELAIntegration(HttpServletRequest request) throws Exception
	{
		return storeIntegration(request, "ELA", false);
	}

	public static JSONObject disableELAIntegration(HttpServletRequest request) throws Exception
	{
		// This must use the same literal as enableELAIntegration, or disabling reports not
		// configured.
		return removeIntegration("ELA");
	}

	public static JSONObject enableADMPIntegration(HttpServletRequest request) throws Exception
	{
		return storeIntegration(request, "ADMP", false);
	}

	public static JSONObject disableADMPIntegration(HttpServletRequest request) throws Exception
	{
		return removeIntegration("ADMP");
	}

	public static JSONObject enableACPIntegration(HttpServletRequest request) throws Exception
	{
		return storeIntegration(request, "ACP", false);
	}

	public static JSONObject enableUEBAIntegartion(HttpServletRequest request) throws Exception
	{
		// Stores with an outside-product token, which remoteDisableADSFIntegration checks before
		// it removes the same "UEBA" settings.
		return storeIntegration(request, "UEBA", true);
	}

	public static JSONObject disableUEBAIntegration(HttpServletRequest request) throws Exception
	{
		return removeIntegration("UEBA");
	}

	/** The outside product's own call: it must bring the token that enabling stored for it. */
	public static JSONObject remoteDisableADSFIntegration(HttpServletRequest request) throws Exception
	{
		JSONObject details = ExternalIntegrationUtil.getIntegrationAppDetailsAsJson("UEBA");
		// Missing settings, or a token that differs from the stored one, answer invalid token and
		// remove nothing. getString throws when the stored settings lack EXTERNALAPPTOKEN.
		if (details == null || !details.getString("EXTERNALAPPTOKEN").equals(request.getParameter("EXTERNALAPPTOKEN")))
		{
			return result(false, I18NUserUtil.getMsg("java.integration.invalid_token"));
		}
		return removeIntegration("UEBA");
	}

	public static JSONObject getAnalyticsPlusDetails(HttpServletRequest request) throws Exception
	{
		// The settings reach the page only after getDetailsWithTokensHidden, so stored tokens are
		// never answered.
		JSONObject details = getDetailsWithTokensHidden("AnalyticsPlus");
		return details == null ? result(false, I18NUserUtil.getMsg("java.integration.not_configured", new Object[] {"AnalyticsPlus"}))
				: result(true, "").put("DETAILS", details);
	}

	/** The report's last sync: its time and the last AUDITID sent, or null before the first sync. */
	private static Row lastSync(String reportName) throws Exception
	{
		DataObject syncs = PersistenceHandler.getObjects("PAM_AnalyticsSync",
				new Criteria(Column.getColumn("PAM_AnalyticsSync", "REPORTNAME"), reportName, QueryConstants.EQUAL));
		// When no row matched, the DataObject lacks the table, and that is how a report that has
		// never synced is told apart.
		return syncs.containsTable("PAM_AnalyticsSync") ? syncs.getFirstRow("PAM_AnalyticsSync") : null;
	}

	/** The tab's left view: each report that this server syncs, with its last sync time when it has one. */
	public static JSONObject getAdvancedAnalyticsLeftView(HttpServletRequest request) throws Exception
	{
		JSONArray reports = new JSONArray();
		for (String[] report : ANALYTICS_REPORTS)
		{
			Row lastSync = lastSync(report[0]);
			// org.json drops a key that is put with null. A report that has never synced therefore
			// has no LASTSYNCTIME field at all, not a null one.
			reports.put(new JSONObject().put("REPORTNAME", report[0]).put("LASTSYNCTIME", lastSync == null ? null : lastSync.getString("LASTSYNCTIME")));
		}
		return result(true, "").put("REPORTS", reports);
	}

	/** Sends each report's rows added since its last sync (AUDITID above the last one sent) to the analytics server, and records the sync. */
	public static JSONObject syncAnalyticsPlusReports(HttpServletRequest request) throws Exception
	{
		JSONObject details = ExternalIntegrationUtil.getIntegrationAppDetailsAsJson("AnalyticsPlus");
		if (details == null)
		{
			return result(false, I18NUserUtil.getMsg("java.integration.not_configured", new Object[] {"AnalyticsPlus"}));
		}
		// The total over all reports, used in the message and in ROWSSENT.
		int rowsSent = 0;
		for (String[] report : ANALYTICS_REPORTS)
		{
			Row lastSync = lastSync(report[0]);
			// 0 before the first sync, so every row with a positive AUDITID is sent.
			long lastAuditId = lastSync == null ? 0 : lastSync.getLong("LASTAUDITID");
			// Starts at the last sent id, so a report with no new rows keeps its mark instead of
			// dropping to 0.
			long sentAuditId = lastAuditId;
			JSONArray rows = new JSONArray();
			// The query has no criteria. Every row of the report's table is read, and filtering by
			// AUDITID happens in the loop.
			Iterator<Row> auditRows = PersistenceHandler.persistence.get(new SelectQueryImpl(Table.getTable(report[1]))).getRows(report[1]);
			while (auditRows.hasNext())
			{
				Row row = auditRows.next();
				Timestamp time = (Timestamp) row.get(report[2]);
				// Example: last sent 40, rows 38, 45, 41. Rows 45 and 41 are sent and sentAuditId
				// becomes 45, so the next sync starts above 45. Row order does not matter because
				// Math.max keeps the highest id.
				if (row.getLong("AUDITID") > lastAuditId)
				{
					sentAuditId = Math.max(sentAuditId, row.getLong("AUDITID"));
					JSONObject rowJSON = new JSONObject();
					// Each row is flattened to this fixed column list plus TIME. TIME is the
					// report's own time column as text, and String.valueOf gives "null" for a null
					// time.
					for (String column : new String[] {"AUDITID", "RESOURCENAME", "USERNAME", "OPERATIONTYPE", "PAMCIRCUITID", "CIRCUITNAME", "EXECUTIONID", "LOGINNAME"})
					{
						rowJSON.put(column, row.get(column));
					}
					rows.put(rowJSON.put("TIME", String.valueOf(time)));
				}
			}
			// The post is sent even when rows is empty. A non-2xx answer throws before this
			// report's sync row is written, so its mark stays and the same rows go again next
			// time. Reports already posted in this call keep their new marks.
			QntrlConnector.call("POST", serverURL(details) + "/api/reports/" + report[0] + "/rows", details.getString("APPTOKEN"), "rows", rows.toString());
			rowsSent += rows.length();
			// The new row is keyed by REPORTNAME. updateRow replaces the stored sync when one
			// exists, and addRow creates it on the first sync.
			Row sync = new Row("PAM_AnalyticsSync");
			sync.set("REPORTNAME", report[0]);
			sync.set("LASTSYNCTIME", new Timestamp(System.currentTimeMillis()));
			sync.set("LASTAUDITID", sentAuditId);
			DataObject syncs = PersistenceHandler.getNewDO();
			if (lastSync == null)
			{
				syncs.addRow(sync);
			}
			else
			{
				syncs.updateRow(sync);
			}
			PersistenceHandler.update(syncs);
		}
		// rowsSent counts the rows posted over every report, including reports that sent none.
		return result(true, I18NUserUtil.getMsg("java.integration.reports_synced", new Object[] {rowsSent})).put("ROWSSENT", rowsSent);
	}
}
