/*
 * Prepares a modal, single-select lookup list (bos_listf7) for any entity. The list is narrowed to
 * the organization cached on the page when there is one.
 */
package kd.fi.ai.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 打开资料的选择列表
 */
public class CreateFormList {

    /**
     * 实体的单选列表（F7），以模态打开；页面缓存有组织（orgid）时只列出该组织可用的资料。
     */
    public static FormShowParameter createShowListForm(String entityNumber, IPageCache pageCache) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entityNumber);
        parameter.setLookUp(true);
        parameter.setMultiSelect(false);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        String orgId = pageCache.get("orgid");
        // Only an all-digit orgid is used, so a missing or non-numeric cache value opens the list
        // unfiltered. A null filter from the base data service also leaves the list unfiltered.
        if (orgId != null && orgId.matches("\\d+")) {
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, Long.valueOf(orgId));
            if (filter != null) {
                parameter.setListFilterParameter(new ListFilterParameter(filter, null));
            }
        }
        return parameter;
    }
}
