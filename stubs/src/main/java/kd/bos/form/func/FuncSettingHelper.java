// Stand-in for the host platform (kd.bos): opens the function setting form of the formula editor
// with the functions offered, the entity and its field tree; its result comes back to the close
// callback.
package kd.bos.form.func;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class FuncSettingHelper {
    public static final String FORM_ID = "bos_funcsetting";

    public static void show(String funcsXML, String entityNumber, String treeNodes, Object funcSetting, IFormView view,
                            CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.setCustomParam("functiontypes", funcsXML);
        parameter.setCustomParam("entitynumber", entityNumber);
        parameter.setCustomParam("treenodes", treeNodes);
        parameter.setCustomParam("funcsetting", funcSetting);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }
}
