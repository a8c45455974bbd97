/*
 * Values of the automation service that this server keeps, such as orgName and workspaceId. They
 * live in the PAM_QntrlDataCache table, so a restart keeps them; a key not set answers null.
 */
package com.calvodex.pam360.integration.pta;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class QntrlDataCache {
	private static final QntrlDataCache INSTANCE = new QntrlDataCache();

	private QntrlDataCache() {
	}

	public static QntrlDataCache getInstance() {
		return INSTANCE;
	}

	private DataObject rows(String key) throws Exception {
		return PersistenceHandler.getObjects("PAM_QntrlDataCache",
				new Criteria(new Column("PAM_QntrlDataCache", "DATAKEY"), key, QueryConstants.EQUAL));
	}

	public Object get(String key) throws Exception {
		DataObject dataObject = rows(key);
		return dataObject.containsTable("PAM_QntrlDataCache") ? dataObject.getFirstRow("PAM_QntrlDataCache").get("DATAVALUE") : null;
	}

	public String getString(String key) throws Exception {
		return (String) get(key);
	}

	public void put(String key, String value) throws Exception {
		DataObject dataObject = rows(key);
		Row row = dataObject.containsTable("PAM_QntrlDataCache") ? dataObject.getFirstRow("PAM_QntrlDataCache") : new Row("PAM_QntrlDataCache");
		row.set("DATAKEY", key);
		row.set("DATAVALUE", value);
		if (dataObject.containsTable("PAM_QntrlDataCache")) {
			dataObject.updateRow(row);
		} else {
			dataObject.addRow(row);
		}
		PersistenceHandler.update(dataObject);
	}
}
