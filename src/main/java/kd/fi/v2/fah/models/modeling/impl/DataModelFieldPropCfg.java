package kd.fi.v2.fah.models.modeling.impl;

import java.io.Serializable;

import com.alibaba.fastjson.JSONObject;

/**
 * One property of a field of an external data model (see FieldPropEnum): its number, the type of
 * its value, the value, and the name the property page showed for it. A designed default value
 * (defValueDesign) holds JSON: {"funcType": …, "funcParameter": "{\"id\":…,\"number\":…,\"name\":…}"}.
 */
public class DataModelFieldPropCfg implements kd.fi.v2.fah.storage.IKeyedItem<String>, Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    /** The value's class, by name ("java.lang.Integer"). */
    private String dataType;
    private Object propValue;
    private String description;

    public DataModelFieldPropCfg() {
    }

    public DataModelFieldPropCfg(String name, Class<?> dataType, Object propValue, String description) {
        this.name = name;
        this.dataType = dataType == null ? null : dataType.getName();
        this.propValue = propValue;
        this.description = description;
    }

    @Override
    public String fetchKey() {
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Object getPropValue() {
        return propValue;
    }

    public void setPropValue(Object propValue) {
        this.propValue = propValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * One value of the parameter of a designed default value ("id", "number", "name"); null when
     * the property holds no such JSON.
     */
    public String valueByProp(String prop) {
        if (!(propValue instanceof String) || !((String) propValue).trim().startsWith("{")) {
            return null;
        }
        JSONObject json = JSONObject.parseObject((String) propValue);
        Object parameter = json.get("funcParameter");
        JSONObject values = parameter instanceof JSONObject ? (JSONObject) parameter
            : parameter instanceof String ? JSONObject.parseObject((String) parameter) : null;
        return values == null ? null : values.getString(prop);
    }
}
