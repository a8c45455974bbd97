/*
 * RPA (AutomationAnywhere, with its bot users) and Cortex helpers behind PAMIntegrationServlet;
 * their settings are stored and removed as PAMIntegrationUtil does for every integration.
 */
package com.calvodex.pam360.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pam360.PAMIntegrationUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Static helpers that each answer a JSON result. Stored integration settings go through
 * PAMIntegrationUtil, while bot users are kept in a separate table that holds a user name and a
 * host name per row.
 */
public class RPAIntegrationUtil
{
	/**
	 * One row per bot user, with USERNAME and HOSTNAME columns. The add, delete and both exists
	 * checks read or write this table.
	 */
	private static final String BOT_USERS = "PAM_RPAUsers";

	/**
	 * Loads the bot rows whose given column equals the value. Callers test containsTable on the
	 * result, so a DataObject with no bot rows means that no user or host matched.
	 */
	private static DataObject botUsers(String column, String value) throws Exception
	{
		return PersistenceHandler.getObjects(BOT_USERS, new Criteria(Column.getColumn(BOT_USERS, column), value, QueryConstants.EQUAL));
	}

	/**
	 * Saves the request's settings under the app name used by the enable and disable pair.
	 */
	public static JSONObject enableRPAIntegration(HttpServletRequest request) throws Exception
	{
		return PAMIntegrationUtil.storeIntegration(request, "AutomationAnywhere", true);
	}

	public static JSONObject disableRPAIntegration(HttpServletRequest request) throws Exception
	{
		DataObject users = PersistenceHandler.getNewDO();
		users.deleteRows(BOT_USERS, null);
		PersistenceHandler.update(users);
		return PAMIntegrationUtil.removeIntegration("AutomationAnywhere");
	}

	public static JSONObject automationAnywhereAddUser(HttpServletRequest request) throws Exception
	{
		String userName = request.getParameter("USERNAME");
		String hostName = request.getParameter("HOSTNAME");
		// Only an absent parameter (null) is refused here; an empty string passes on. The test
		// without HOSTNAME gets the "required" message back before any lookup runs.
		if (userName == null || hostName == null)
		{
			return PAMIntegrationUtil.result(false, I18NUserUtil.getMsg("java.integration.rpa_user_fields_required"));
		}
		// Duplicates are judged by user name alone. A second "bot1" is refused even with another
		// host, but two users may share one host because the host is not checked here.
		if (botUsers("USERNAME", userName).containsTable(BOT_USERS))
		{
			return PAMIntegrationUtil.result(false, I18NUserUtil.getMsg("java.integration.rpa_user_exists", new Object[] {userName}));
		}
		// The new row goes into a fresh DataObject that holds nothing else, so update only inserts
		// this one user.
		Row user = new Row(BOT_USERS);
		user.set("USERNAME", userName);
		user.set("HOSTNAME", hostName);
		DataObject users = PersistenceHandler.getNewDO();
		users.addRow(user);
		PersistenceHandler.update(users);
		return PAMIntegrationUtil.result(true, I18NUserUtil.getMsg("java.integration.rpa_user_added", new Object[] {userName}));
	}

	public static JSONObject automationAnywhereDeleteUser(HttpServletRequest request) throws Exception
	{
		String userName = request.getParameter("USERNAME");
		DataObject users = PersistenceHandler.getNewDO();
		// Deletes by exact user name and answers success whether or not any row matched.
		users.deleteRows(BOT_USERS, new Criteria(Column.getColumn(BOT_USERS, "USERNAME"), userName, QueryConstants.EQUAL));
		PersistenceHandler.update(users);
		return PAMIntegrationUtil.result(true, I18NUserUtil.getMsg("java.integration.rpa_user_deleted", new Object[] {userName}));
	}

	public static JSONObject isRPAUserNameExists(HttpServletRequest request) throws Exception
	{
		// JSONObject.put returns the same object, so isExists is added next to the result's own
		// fields in one reply.
		return PAMIntegrationUtil.result(true, "").put("isExists", botUsers("USERNAME", request.getParameter("USERNAME")).containsTable(BOT_USERS));
	}

	public static JSONObject isRPAHostNameExists(HttpServletRequest request) throws Exception
	{
		return PAMIntegrationUtil.result(true, "").put("isExists", botUsers("HOSTNAME", request.getParameter("HOSTNAME")).containsTable(BOT_USERS));
	}

	public static JSONObject enableCortexIntegration(HttpServletRequest request) throws Exception
	{
		// Same storing path as the bot-user integration, but no bot table is involved in enabling
		// or disabling.
		return PAMIntegrationUtil.storeIntegration(request, "Cortex", true);
	}

	public static JSONObject disableCortexIntegration(HttpServletRequest request) throws Exception
	{
		return PAMIntegrationUtil.removeIntegration("Cortex");
	}
}
