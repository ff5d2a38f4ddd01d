// Stand-in for the host platform (kd.bos): the data model of a form page (the runner's StandinDataModel).
package kd.bos.mvc.form;

import kd.bos.entity.datamodel.IDataModel;

public interface FormDataModel extends IDataModel {
}
