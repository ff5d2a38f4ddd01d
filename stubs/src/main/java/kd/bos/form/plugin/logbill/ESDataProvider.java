// Stand-in for the host platform (kd.bos): the data provider of a log bill list (the host keeps
// these logs in a search index); here it reads the page of stored log rows that pass the filters.
package kd.bos.form.plugin.logbill;

import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;

public class ESDataProvider extends ListDataProvider {
    private final IFormView formView;

    public ESDataProvider(IFormView formView) {
        this.formView = formView;
        setEntityId(formView.getEntityId());
    }

    public IFormView getFormView() {
        return formView;
    }
}
