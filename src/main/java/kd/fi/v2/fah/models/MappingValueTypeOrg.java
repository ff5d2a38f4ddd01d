package kd.fi.v2.fah.models;

import java.io.Serializable;

/**
 * An organisation that a mapping type (a value mapping, a dimension group, a dispatch scheme)
 * applies to. Custom rows were typed in by the user rather than picked from the organisations.
 */
public class MappingValueTypeOrg implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String description;
    private String orgType;
    private boolean custom;

    public MappingValueTypeOrg() {
    }

    public MappingValueTypeOrg(Long id, String number, String name, String description, String orgType, boolean custom) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.description = description;
        this.orgType = orgType;
        this.custom = custom;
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

    public String getDescription() {
        return description;
    }

    public String getOrgType() {
        return orgType;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    @Override
    public String toString() {
        return number + "(" + id + ")";
    }
}
