/*
 * The bridge list view. When it is shown, the automation service's bridges give each bridge's
 * status text, which the list's status menu item reads from bridgeStatusMap, and the latest bridge
 * version, which the upgrade dialog compares with; each stored bridge's VERSION is brought up to
 * the version that the service reports for it.
 */
package com.calvodex.pam360.client.controller;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.calvodex.pam360.integration.pta.QntrlConnector;
import com.calvodex.pam360.integration.pta.QntrlDataCache;
import com.calvodex.pam360.integration.pta.utils.ZohoCircuitIntegrationUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZohoCircuitsBridgeListController extends DefaultViewController
{
    public static Map<Long, String> bridgeStatusMap = new ConcurrentHashMap<>();
    public static String latestBridgeVersion;

    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception
    {
        super.updateViewModel(viewCtx);
        QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
        JSONObject bridgeInfo = QntrlConnector.getBridgeInfo(qntrlDataCache.getString("orgName"), qntrlDataCache.getString("workspaceId"));
        latestBridgeVersion = bridgeInfo.optString("latest_version", null);
        JSONArray bridges = bridgeInfo.getJSONArray("bridges");
        bridgeStatusMap.clear();
        for (int i = 0; i < bridges.length(); i++)
        {
            JSONObject bridge = bridges.getJSONObject(i);
            Long bridgeId = Long.valueOf(bridge.getString("id"));
            // A disabled bridge shows as disabled whatever its process is doing.
            bridgeStatusMap.put(bridgeId, bridge.getBoolean("enabled") ? bridge.getString("status") : I18NUserUtil.getMsg("java.PMPUtils.disabled"));
            ZohoCircuitIntegrationUtils.updateColumn("PAM_QntrlBridge", new Criteria(Column.getColumn("PAM_QntrlBridge", "BRIDGEID"), bridgeId, QueryConstants.EQUAL),
                    "VERSION", bridge.getString("version"));
        }
    }
}
