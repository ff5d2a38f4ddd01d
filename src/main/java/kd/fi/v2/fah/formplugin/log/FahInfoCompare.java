/*
 * Fills a change-comparison form from a JSON change description passed in as a show parameter.
 * afterCreateNewData writes one main-grid row per changed field. For header rows it stores their
 * child change lists in the page cache, keyed by row index. Clicking a field name in the main grid
 * reads that cache back, rebuilds the sub grid from the clicked row's children and switches to the
 * entry tab. Clicking the bill-name label switches back to the bill tab and hides the entry
 * caption. Drill-down therefore depends on the cache written at creation and on both listeners
 * attached in registerListener.
 */
package kd.fi.v2.fah.formplugin.log;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.utils.StringUtils;

public class FahInfoCompare extends AbstractFormPlugin implements HyperLinkClickListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String changejson = (String) this.getView().getFormShowParameter().getCustomParam("changejson_tag");
        String billName = (String) this.getView().getFormShowParameter().getCustomParam("billname");
        ((Label) this.getControl("billname")).setText(billName);
        // The cast requires the parsed object to be a LinkedHashMap; rows are numbered in its
        // iteration order, and its keys are never used, only its values.
        LinkedHashMap<String, LinkedHashMap<String, Object>> revisionFields = (LinkedHashMap) SerializationUtils.fromJsonString(changejson, Map.class);
        // index is the position of the row just created, which holds only while the grid starts
        // empty; the first change lands on row 0, the second on row 1.
        int index = 0;
        Map<Integer, List<LinkedHashMap<String, Object>>> entryInfos = new HashMap<>();
        IDataModel dataModel = this.getModel();
        for (LinkedHashMap<String, Object> revisionField : revisionFields.values()) {
            dataModel.createNewEntryRow("entryentity");
            dataModel.setValue("changetype", revisionField.get("changeType"), index);
            dataModel.setValue("changefieldname", revisionField.get("name"), index);
            // Dashes are written first so that header rows, which skip the else branch, still show
            // "-" in both value columns.
            dataModel.setValue("beforevalue", "-", index);
            dataModel.setValue("aftervalue", "-", index);
            // A row counts as a header only when "head" is present and true. Its own before/after
            // values are ignored, and its child list is kept under its row index, so a header that
            // is the third change is stored under key 2. If sonRevisionFields is not a List, the
            // row gets no drill-down.
            if (revisionField.get("head") != null && (boolean) revisionField.get("head")) {
                Object sonRevisionFields = revisionField.get("sonRevisionFields");
                if (sonRevisionFields instanceof List) {
                    entryInfos.put(index, (List<LinkedHashMap<String, Object>>) sonRevisionFields);
                }
            } else {
                String beforeValue = (String) revisionField.get("beforeValue");
                String afterValue = (String) revisionField.get("afterValue");
                // Null or empty values display as "-".
                dataModel.setValue("beforevalue", StringUtils.isEmpty(beforeValue) ? "-" : beforeValue, index);
                dataModel.setValue("aftervalue", StringUtils.isEmpty(afterValue) ? "-" : afterValue, index);
            }
            index++;
        }
        // The cache is written only when some header row had a child list; hyperLinkClick treats a
        // missing cache as nothing to drill into.
        if (!entryInfos.isEmpty()) {
            // 缓存
            this.getPageCache().put("entryInfos", SerializationUtils.serializeToBase64(entryInfos));
        }
        // The arrow and entry caption stay hidden until a header row is opened.
        this.getView().setVisible(false, "arrow", "entryname");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Grid hyperlinks are routed to hyperLinkClick, and clicks on the billname label to click.
        entryGrid.addHyperClickListener(this);
        this.addClickListeners("billname");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String entryInfos = this.getPageCache().get("entryInfos");
        // Only clicks in the field-name column act, and only when afterCreateNewData cached at
        // least one child list.
        if (!StringUtils.isEmpty(entryInfos) &&
                "changefieldname".equals(evt.getFieldName())) {
            IDataModel dataModel = this.getModel();
            Map<Integer, List<LinkedHashMap<String, Object>>> entryInfoMap =
                    (Map<Integer, List<LinkedHashMap<String, Object>>>) SerializationUtils.deSerializeFromBase64(entryInfos);
            int index = evt.getRowIndex();
            // Plain field rows have no cached entry, so clicking them changes nothing.
            if (entryInfoMap.get(index) != null) {
                int entryIndex = 0;
                // The sub grid is cleared first so that entryIndex 0 matches the first new row and
                // rows from a previously opened header do not remain.
                dataModel.deleteEntryData("subentry");
                for (LinkedHashMap<String, Object> revisionField : entryInfoMap.get(index)) {
                    dataModel.createNewEntryRow("subentry");
                    dataModel.setValue("entrychangetype", revisionField.get("changeType"), entryIndex);
                    dataModel.setValue("entrychangefieldname", revisionField.get("name"), entryIndex);
                    String beforeValue = (String) revisionField.get("beforeValue");
                    String afterValue = (String) revisionField.get("afterValue");
                    dataModel.setValue("entrybeforevalue", StringUtils.isEmpty(beforeValue) ? "-" : beforeValue, entryIndex);
                    dataModel.setValue("entryaftervalue", StringUtils.isEmpty(afterValue) ? "-" : afterValue, entryIndex);
                    entryIndex++;
                }
                Tab tab = (Tab) this.getControl("comparedata");
                tab.activeTab("entry");
                Label entryname = (Label) this.getControl("entryname");
                // The caption shows the name of the clicked main-grid row.
                entryname.setText((String) this.getModel().getValue("changefieldname", index));
                this.getView().setVisible(true, "arrow", "entryname");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the bill-name label acts here; it undoes the tab switch and caption made by
        // hyperLinkClick.
        if ("billname".equals(((Control) evt.getSource()).getKey())) {
            Tab tab = (Tab) this.getControl("comparedata");
            tab.activeTab("bill");
            this.getView().setVisible(false, "arrow", "entryname");
        }
    }
}
