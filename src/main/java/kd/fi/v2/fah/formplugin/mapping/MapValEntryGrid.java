/*
 * Serves paged rows for a value-mapping entry grid by querying mapping values from the database on
 * each page fetch, not from rows already loaded in the model. Each fetch reads org, filter, search
 * and set-map data from the view's page cache and runs FahMappingUtils.queryMapVal. It then writes
 * the requested slice into the view through a FahValMapEdit helper. setPageRows places a flag in
 * the page cache so that the following fetch restarts at page one, which makes the page cache the
 * state both methods share.
 */
package kd.fi.v2.fah.formplugin.mapping;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.SqlBuilder;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.base.BaseViewPluginProxy;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterInfo1;
import kd.fi.v2.fah.util.PermUtils;
import kd.fi.v2.fah.utils.FahMappingUtils;
import kd.fi.v2.fah.utils.FilterUtils;
import kd.fi.v2.fah.utils.StringUtils;

public class MapValEntryGrid extends EntryGrid {

	@Override
	protected boolean onFetchPageData(int pageIndex, int pageRows) {
	    String orgId = getView().getPageCache().get("EX_ORG_ID");
		// For a concrete org (anything but "root"), template data is refreshed first, using the
		// form's registered FahValMapEdit plugin if one is found, otherwise a new instance bound
		// to this view.
		if (StringUtils.isNotEmpty(orgId) && !"root".equals(orgId)) {
			FahValMapEdit fahValMapEdit = null;
			
			BaseViewPluginProxy viewPluginProxy = (BaseViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
            if (viewPluginProxy != null) {
                for (Object plug : viewPluginProxy.getPlugIns()) {
                    if (plug instanceof FahValMapEdit) {
                        fahValMapEdit = (FahValMapEdit) plug;
                        break;
                    }
                }
            }
            
            if (fahValMapEdit == null) {
                fahValMapEdit = new FahValMapEdit();
                fahValMapEdit.setView(getView());
            }
			
			fahValMapEdit.updateTemplateData(ObjectConverterFactory.getLong(orgId));
		}
		
	    // The flag is consumed once: after page 1 is forced it is removed, so later fetches use
	    // the requested index.
	    String resetCurrentPageIndex = getView().getPageCache().get("resetCurrentPageIndex");
        if ("true".equals(resetCurrentPageIndex)) {
            pageIndex = 1;
            getView().getPageCache().remove("resetCurrentPageIndex");
        }
		// Zero-based offset of the page's first row, e.g. page 3 with 20 rows gives (3-1)*20 = 40.
		int startRowIndex = (pageIndex - 1) * pageRows;

		// The flex-field maps are cached as JSON, while the set maps, entry ids and serial-number
		// sets are Base64-serialized objects.
		HashMap<String, String>[] flexFieldNumMap = (HashMap[]) SerializationUtils.fromJsonString(
				getView().getPageCache().get("flexFieldNumMap"), HashMap[].class);
		HashMap<String, Long> factSetMap = (HashMap<String, Long>) SerializationUtils
				.deSerializeFromBase64(getView().getPageCache().get("fahValueSetMap"));
		HashMap<String, Long> accountSetMap = (HashMap<String, Long>) SerializationUtils
				.deSerializeFromBase64(getView().getPageCache().get("accountMap"));
		TreeView treev = (TreeView) this.getView().getControl("treeviewap");
		FahValMapEdit fahValMapEdit = new FahValMapEdit();
		fahValMapEdit.setView(getView());
		Map<Integer, Long[]> deSerializeFromBase64 = (Map<Integer, Long[]>) SerializationUtils
				.deSerializeFromBase64(getView().getPageCache().get("ENTRY_ID"));
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		
		// Each serial-number set stays null when its cache entry is empty and is passed to
		// queryMapVal as null.
		Set<Integer> neddExcludeSerialNums = null;
		if (!StringUtils.isEmpty(getView().getPageCache().get("neddExcludeSerialNums"))) {
			neddExcludeSerialNums = (Set<Integer>) SerializationUtils
					.deSerializeFromBase64(getView().getPageCache().get("neddExcludeSerialNums"));
		}
		Set<Integer> filterSerialNums = null;
		if (!StringUtils.isEmpty(getView().getPageCache().get("filterSerialNums"))) {
			filterSerialNums = (Set<Integer>) SerializationUtils
					.deSerializeFromBase64(getView().getPageCache().get("filterSerialNums"));
		}
		Collection<Long> allPermOrgs;
		// A concrete org limits the query to that single org; otherwise every org permitted for
		// fah_valmap_typenew on this form is used.
		if (StringUtils.isNotEmpty(orgId) && !"root".equals(orgId)) {
            allPermOrgs = Collections.singletonList(ObjectConverterFactory.getLong(orgId));
        } else {
            allPermOrgs = PermUtils.getAllPermOrgs(this.getModel(), getView().getPageCache().get("ORG_CACHE"), true,
                    "fah_valmap_typenew", fahValMapEdit.getPKId());
        }
		
		String searchInfo = getView().getPageCache().get("searchCache");
        SqlBuilder searchBuilder;
        // With no cached search an empty SqlBuilder is used; otherwise the serialized filter
        // groups are converted into one.
        if (StringUtils.isEmpty(searchInfo)) {
            searchBuilder = new SqlBuilder();
        } else {
            List<List<SimpleQFilterInfo1>> info = (List<List<SimpleQFilterInfo1>>) SerializationUtils.deSerializeFromBase64(searchInfo);
            searchBuilder = FilterUtils.toSqlBuilder3(info);
        }

		DataSet dateSet = FahMappingUtils.queryMapVal(dataEntity.getLong("id"), allPermOrgs,
				filterSerialNums, neddExcludeSerialNums, flexFieldNumMap, fahValMapEdit.getUniquePageId(getView()), searchBuilder);
		FahValMapEdit fahValMapEdit2 = new FahValMapEdit();
		fahValMapEdit2.setValueToPageBySplitPage(getView(), startRowIndex, dateSet, deSerializeFromBase64,
				flexFieldNumMap, factSetMap, accountSetMap, false);

		
		// The entry is refreshed while the grid state reports page 1, and the grid's own page
		// index is then put back.
		int hisPageIndex = this.getEntryState().getCurrentPageIndex();
        this.getEntryState().setCurrentPageIndex(1);
        getView().updateView("entryentity");
        this.getEntryState().setCurrentPageIndex(hisPageIndex);
        
		// Offset and page size are recorded on the entity state for this grid's key, and the model
		// is then marked unchanged so loading a page does not count as an edit.
		dataEntity.getDataEntityState().setEntryStartRowIndex(this.getKey(), startRowIndex);
		dataEntity.getDataEntityState().setEntryPageSize(this.getKey(), pageRows);
		getModel().setDataChanged(false);
		
		return true;
	}

	public void setRowDataByNumber(List<Map<String, Object>> rowData) {
	
	}

	@Override
	public void setPageRows(int rows) {
		AbstractGrid.GridState entryState = getEntryState();
		
		// Forces the fetch below to start at page 1 whatever index entryState currently holds.
		getView().getPageCache().put("resetCurrentPageIndex", "true");
		super.setPageRows(rows);
		// onFetchPageData returns true on every path, so super.setPageRows runs a second time
		// after the fetch.
		if (this.onFetchPageData(entryState.getCurrentPageIndex(), rows)) {
			super.setPageRows(rows);
		}

	}

}
