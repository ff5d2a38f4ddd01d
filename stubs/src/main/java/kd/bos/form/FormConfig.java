// Stand-in for the host platform (kd.bos): a form's configuration. The entity of a form is the
// scenario metadata's "entityTypeId" of the form, or the form id itself.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Store;

public class FormConfig {
    private final String formId;

    public FormConfig(String formId) {
        this.formId = formId;
    }

    public String getEntityTypeId() {
        JSONObject meta = Store.get().getMetadata(formId);
        return meta != null && meta.getString("entityTypeId") != null ? meta.getString("entityTypeId") : formId;
    }
}
