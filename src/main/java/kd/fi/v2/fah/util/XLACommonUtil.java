package kd.fi.v2.fah.util;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Opens the subledger entries (accounting entries) made from events.
 */
public class XLACommonUtil {

    /**
     * Opens, in a new tab, the list of subledger entries of the events: the final ones
     * (fah_ae_header) when isFormal, else the ones still being made (fah_ae_header_temp).
     */
    public static void viewSubLedger(IFormView view, List<Object> eventIds, boolean isFormal) {
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(isFormal ? "fah_ae_header" : "fah_ae_header_temp");
        list.setFormId("bos_list");
        list.getListFilterParameter().getQFilters().add(new QFilter("srceventid", "in", eventIds));
        list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        list.setHasRight(true);
        view.showForm(list);
    }
}
