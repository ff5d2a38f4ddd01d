package kd.fi.v2.fah.models.modeling.impl;

import java.io.Serializable;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.storage.IKeyedItem;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * A field of an external data model: its number and name, how it was created, its data type, its
 * field of the sending system (apifield), whether it is enabled, shown and must be filled (and the
 * condition under which it must), for base data the entity it refers to (by number) and for
 * assistant data the group (by id), and its properties (length, scale, default...).
 */
public class DataModelFieldCfg implements IKeyedItem<String>, Serializable {
    private static final long serialVersionUID = 2L;

    private Long id;
    private String number;
    private String name;
    private String createType;
    private DataValueTypeEnum dataType;
    private boolean enable = true;
    private String apifield;
    private String refBaseProp;
    private Long refAssistProp;
    private BaseMutableArrayMapStorage<String, DataModelFieldPropCfg> props;
    private boolean visible = true;
    private boolean required;
    private String requiredCondition;
    /** The field's row in its group, from 0. */
    private int seq;

    public DataModelFieldCfg(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    @Override
    public String fetchKey() {
        return number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getCreateType() {
        return createType;
    }

    public void setCreateType(String createType) {
        this.createType = createType;
    }

    public DataValueTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataValueTypeEnum dataType) {
        this.dataType = dataType;
    }

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getApifield() {
        return apifield;
    }

    public void setApifield(String apifield) {
        this.apifield = apifield;
    }

    public String getRefBaseProp() {
        return refBaseProp;
    }

    public void setRefBaseProp(String refBaseProp) {
        this.refBaseProp = refBaseProp;
    }

    public Long getRefAssistProp() {
        return refAssistProp;
    }

    public void setRefAssistProp(Long refAssistProp) {
        this.refAssistProp = refAssistProp;
    }

    public BaseMutableArrayMapStorage<String, DataModelFieldPropCfg> getProps() {
        return props;
    }

    public void setProps(BaseMutableArrayMapStorage<String, DataModelFieldPropCfg> props) {
        this.props = props;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getRequiredCondition() {
        return requiredCondition;
    }

    public void setRequiredCondition(String requiredCondition) {
        this.requiredCondition = requiredCondition;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
