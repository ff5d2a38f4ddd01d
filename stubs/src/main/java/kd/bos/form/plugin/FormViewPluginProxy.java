// Stand-in for the host platform (kd.bos): the plug-ins of a form page. The runner's page offers
// none as a service, so a control that looks for its form's plug-in makes its own.
package kd.bos.form.plugin;

import kd.bos.mvc.base.BaseViewPluginProxy;

public class FormViewPluginProxy extends BaseViewPluginProxy {
}
