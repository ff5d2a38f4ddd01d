package kd.fi.v2.fah.models.modeling.impl;

import java.io.Serializable;

import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * The configuration of an external data model of the new app: its number and its field groups.
 */
public class DataModelCfg implements Iterable<DataModelFieldCollection>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private final BaseMutableArrayMapStorage<String, DataModelFieldCollection> collections = new BaseMutableArrayMapStorage<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public BaseMutableArrayMapStorage<String, DataModelFieldCollection> getCollections() {
        return collections;
    }

    public DataModelFieldCollection get(String longNumber) {
        return collections.get(longNumber);
    }

    /** The field groups, in their order. */
    @Override
    public java.util.Iterator<DataModelFieldCollection> iterator() {
        return collections.iterator();
    }

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
