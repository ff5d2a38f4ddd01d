/*
 * List plugin that runs the license check with tips against its own view whenever new data is
 * created.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.v2.fah.utils.LicenseUtil;

public class AiAsstacttypeList extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //执行许可校验
        LicenseUtil.checkFahLicenseWithTips(this.getView());

    }

}
