/*
 * After the base provider loads a page, fills each row's "factorname" column by turning its
 * comma-separated "factorvalue" ids into names. A lookup failure blanks that row's names and
 * records the message in errMsg, which callers read through getErrMsg.
 */
package kd.fi.ai.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.v2.fah.utils.FahEntityMetaHelper;

public class MapTypeListDataProvider extends ListDataProvider {
	/**
	 * Holds only the most recent failure as "name:message"; a later failure overwrites it, and
	 * nothing resets it.
	 */
	private String errMsg = null;

	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection data = super.getData(start, limit);
		if (data.isEmpty()) {
			return data;
		}

		for (DynamicObject row : data) {
			String factorValues = (String) row.get("factorvalue");
			row.set("factorname", this.getFactorName(factorValues, row.getString("name")));
		}

		return data;
	}

	private String getFactorName(final String factorValue, String mapName) {
		if (StringUtils.isEmpty(factorValue)) {
			return "";
		}
		String[] factorValues = factorValue.split(",");
		String[] factorNames = new String[0];
		try {
			// For example "a,b" is sent as two values, and the returned names are joined back with
			// commas; if the call throws, the empty array joins to an empty string.
			factorNames = FahEntityMetaHelper.batchGetFactorName(factorValues);
		} catch (Exception e) {
			errMsg = mapName + ":" + e.getMessage();
		}

		return StringUtils.join(factorNames, ",");
	}

	public String getErrMsg() {
		return this.errMsg;
	}
}
