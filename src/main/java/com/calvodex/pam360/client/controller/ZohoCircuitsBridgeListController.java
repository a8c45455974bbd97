/*
 * The bridge list view.
 */
package com.calvodex.pam360.client.controller;

import com.adventnet.client.view.web.DefaultViewController;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZohoCircuitsBridgeListController extends DefaultViewController {
    public static Map<Long, String> bridgeStatusMap = new ConcurrentHashMap<>();
    public static String latestBridgeVersion;
}
