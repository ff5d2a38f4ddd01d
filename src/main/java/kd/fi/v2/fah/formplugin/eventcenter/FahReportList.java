/*
 * Serves a report of voucher generation results for one request. The opening form passes a message
 * code, a skip flag and a request id as custom parameters. Before the list builds its data, a
 * private provider is installed that takes those parameters and counts the matching result rows
 * once. On each page load, the provider fetches that page's rows, adds display columns, and
 * resolves bill type names, dispatch scheme names and event numbers with batched lookups. Clicking
 * an event number opens the linked event bills: a single bill form for one id, or a filtered event
 * list for several.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.v2.fah.constant.enums.event.BillDataProcessErrorCategoryEnum;
import kd.fi.v2.fah.dao.GenResultDao;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 凭证生成百分百的报表
 */
public class FahReportList extends AbstractListPlugin {

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// All three custom parameters come from the caller. The skip flag is cast to a primitive
		// boolean, so that parameter has to be set.
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String msgCode = (String) parameter.getCustomParam("msgCode");
		boolean isSkip = (Boolean) parameter.getCustomParam("isSkip");
		Long requestId = (Long) parameter.getCustomParam("requestId");
		// The provider captures the parameters and the total count when it is constructed, so
		// different parameters need a new provider.
		MyListDataProvider listDataProvider = new MyListDataProvider(msgCode, isSkip, requestId);
		args.setListDataProvider(listDataProvider);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		if ("eventnumber".equals(args.getFieldName())) {// 事件单据选择
			// Cancels the default hyperlink handling so that only the navigation below runs.
			args.setCancel(true);
			BillList billList = (BillList) getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			LinkQueryPkIdCollection linkQueryPkIds = new LinkQueryPkIdCollection();
			// A primary key value may hold several ids joined by commas, and each part must parse
			// as a long. For example, "101,102" yields two link ids. Empty key values are skipped.
			for (Object pk : selectedRows.getPrimaryKeyValues()) {
				if (StringUtils.isEmpty(pk)) {
					continue;
				}
				for (String id : String.valueOf(pk).split(",")) {
					linkQueryPkIds.add(new LinkQueryPkId(Long.parseLong(id)));
				}
			}
			// Nothing opens when no row is selected or every selected key was empty.
			if (linkQueryPkIds.isEmpty()) {
				return;
			}
			// Several ids open the event list restricted to exactly those ids. A single id opens
			// that event bill directly.
			if (linkQueryPkIds.size() > 1) {
				ListShowParameter list = new ListShowParameter();
				list.setBillFormId("fah_event");
				list.setLinkQueryPkIdCollection(linkQueryPkIds);
				list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				getView().showForm(list);
			} else {
				BillShowParameter list = new BillShowParameter();
				list.setFormId("fah_event");
				list.setPkId(linkQueryPkIds.get(0).getPkId());
				list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				getView().showForm(list);
			}
		}
	}

	/**
	 * Supplies the report's page rows from GenResultDao in place of the list's own query. Both
	 * count methods return the total fetched once in the constructor, so paging is driven by that
	 * figure.
	 */
	private static class MyListDataProvider extends ListDataProvider {
		String msgCode;
		boolean isSkip;
		Long requestId;
		int count;

		public MyListDataProvider(String msgCode, boolean isSkip, Long requestId) {
			super();
			this.msgCode = msgCode;
			this.isSkip = isSkip;
			this.requestId = requestId;
			this.count = GenResultDao.getCount(isSkip, msgCode, requestId);
		}

		@Override
		public DynamicObjectCollection getData(int startIndex, int length) {
			// The base result is kept only for its row type. It is cleared, and string columns are
			// added so the custom rows can carry bill number, event number, message code, message
			// and bill id.
			DynamicObjectCollection data = super.getData(startIndex, length);
			DynamicObjectCollection rows = data;
			rows.clear();
			rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("billno", String.class, ""));// 业务单据编号
			rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("eventnumber", String.class, ""));// 事件编号
			rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("msgcode", String.class, ""));
			rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("msg", String.class, ""));
			rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("billid", String.class, ""));
			// Bill types, dispatch ids and bill ids are collected while the rows are filled. This
			// lets names and event numbers be resolved with one query each instead of one per row.
			Set<String> billTypes = new HashSet<>(5);
			Set<Long> disPatchIds = new HashSet<>(5);
			Set<Long> billIds = new HashSet<>(16);
			for (Map<String, Object> row : GenResultDao.getDataByRequestId(isSkip, msgCode, requestId, startIndex,
					length)) {
				DynamicObject rowData = new DynamicObject(rows.getDynamicObjectType());
				Long billId = (Long) row.get("billid");
				String billType = (String) row.get("billtype");
				billTypes.add(billType);
				billIds.add(billId);
				rowData.set("billtype", billType);
				rowData.set("billno", row.get("billno"));
				rowData.set("billid", billId);
				Long disPatchId = (Long) row.get("dispatch");
				rowData.set("dispatch", disPatchId);
				disPatchIds.add(disPatchId);
				// The message column holds the description of the matching error category, not the
				// raw code from the result row.
				rowData.set("msgcode",
						BillDataProcessErrorCategoryEnum.getBillStatusErrorByCode((String) row.get("msgcode")).getDesc()
								.getDescription());
				rowData.set("msg", row.get("msg"));
				rows.add(rowData);
			}
			// The map is keyed by bill type id. Below, each row's bill type string is replaced by
			// the loaded entity object, and a row with no match gets null.
			Map<Object, DynamicObject> billTypeMap = BusinessDataServiceHelper.loadFromCache("bos_entityobject", "id,name",
					new QFilter[] { new QFilter("id", "in", billTypes) });
			Map<Object, DynamicObject> disPatchMap = null;
			Map<String, Set<String>[]> eventNumberMap = null;
			// Dispatch scheme names and event numbers are loaded only when not skipping. Skipped
			// results keep the raw dispatch id and leave the event number empty.
			if (!isSkip) {
				disPatchMap = BusinessDataServiceHelper.loadFromCache("fah_evt_dispatch_scheme", "id,name",
						new QFilter[] { new QFilter("id", "in", disPatchIds) });
				eventNumberMap = GenResultDao.getEventNumberByRequestId(requestId, billTypes, billIds);
			}
			for (DynamicObject row : rows) {
				String billType = row.getString("billtype");
				long billId = row.getLong("billid");
				if (eventNumberMap != null) {
					// Event numbers are keyed by bill type followed by bill id. The first set
					// holds event numbers and the second holds their ids, each joined with commas.
					// For example, two numbers become one string such as "E1,E2", and the ids go
					// into the id column the same way.
					Set<String>[] event = eventNumberMap.get(billType + billId);
					if (event != null && event.length != 0) {
						row.set("eventnumber", String.join(",", event[0]));
						row.set("id", String.join(",", event[1]));
					}
				}
				if (disPatchMap != null) {
					row.set("dispatch", disPatchMap.get(row.getLong("dispatch")));
				}
				if (billTypeMap != null) {
					row.set("billtype", billTypeMap.get(row.getString("billtype")));
				}
			}
			return rows;
		}
		
		/**
		 * Reports the constructor's total rather than the size of the current page.
		 */
		public int getRealCount() {
			return count;
		}
		
		public int getBillDataCount() {
			return count;
		}
		

	}

}
