/*
 * Checks the license and shows tips to the user as soon as the list page creates its new data.
 */
package kd.fi.v2.fah.formplugin;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.v2.fah.utils.LicenseUtil;

public class FahLicenseCheckPlugin extends AbstractListPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        LicenseUtil.checkFahLicenseWithTips(this.getView());
    }
}
