/*
 * List plugin that runs LicenseUtil.checkFahLicenseWithTips on the view when new data is created;
 * item clicks go straight to the base class.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.v2.fah.utils.LicenseUtil;

public class FahBizDimCombineList extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        LicenseUtil.checkFahLicenseWithTips(this.getView());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

}
