package kd.fi.v2.fah.formbuilder;

import java.io.Serializable;

import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;

/**
 * What a form for the data of an external data model is built from: the model, its configuration,
 * the app the form belongs to and the number of the form to build.
 */
public class DynamicFormConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long modelId;
    private String modelNumber;
    private String modelName;
    private String bizAppId;
    private String formNumber;
    private boolean publish;
    private DataModelCfg dataModelCfg;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public boolean isPublish() {
        return publish;
    }

    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    public DataModelCfg getDataModelCfg() {
        return dataModelCfg;
    }

    public void setDataModelCfg(DataModelCfg dataModelCfg) {
        this.dataModelCfg = dataModelCfg;
    }
}
