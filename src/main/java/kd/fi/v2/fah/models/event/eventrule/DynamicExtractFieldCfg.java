/*
 * Describes a dynamic extract field: the page and field its value comes from, the data type of its
 * output with any base or assistant data it refers to, and the extract modes it allows. All state
 * is plain fields with getters and setters, and nothing is validated.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.ExtractModeEnum;

/**
 * The configuration of a dynamic extract field: the field of the page (sourcePage, sourceField),
 * the data type of its value (with the base data or assistant data it refers to) and the ways of
 * getting the value it offers.
 */
public class DynamicExtractFieldCfg implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String sourcePage;
    private String sourceField;
    private String name;
    private DataValueTypeEnum outputDataType;
    private String baseProp;
    private Long assistProp;
    /**
     * Starts empty rather than null, so callers can add modes in place through the list that
     * getEnableFunctions returns.
     */
    private List<ExtractModeEnum> enableFunctions = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSourcePage() {
        return sourcePage;
    }

    public void setSourcePage(String sourcePage) {
        this.sourcePage = sourcePage;
    }

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataValueTypeEnum getOutputDataType() {
        return outputDataType;
    }

    public void setOutputDataType(DataValueTypeEnum outputDataType) {
        this.outputDataType = outputDataType;
    }

    public String getBaseProp() {
        return baseProp;
    }

    public void setBaseProp(String baseProp) {
        this.baseProp = baseProp;
    }

    public Long getAssistProp() {
        return assistProp;
    }

    public void setAssistProp(Long assistProp) {
        this.assistProp = assistProp;
    }

    public List<ExtractModeEnum> getEnableFunctions() {
        return enableFunctions;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through this object, and
     * a null passed here is kept as is.
     */
    public void setEnableFunctions(List<ExtractModeEnum> enableFunctions) {
        this.enableFunctions = enableFunctions;
    }
}
