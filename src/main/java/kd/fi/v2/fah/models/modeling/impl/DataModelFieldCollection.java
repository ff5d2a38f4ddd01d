package kd.fi.v2.fah.models.modeling.impl;

import java.io.Serializable;

import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.storage.IKeyedItem;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * A field group of an external data model, known by its long number ("entry|goods"), with its
 * fields. Its kind comes from the long number's first word and its level from the number of words
 * after it.
 */
public class DataModelFieldCollection implements IKeyedItem<String>, Iterable<DataModelFieldCfg>, Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;
    private final BaseMutableArrayMapStorage<String, DataModelFieldCfg> fields = new BaseMutableArrayMapStorage<>();

    public DataModelFieldCollection(Long id, String number, String name) {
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

    public DefaultDataFieldGroupEnum getGroupType() {
        return DefaultDataFieldGroupEnum.getEnumByNumber(number);
    }

    public int getGroupLevel() {
        return number == null ? 0 : number.split("\\|").length - 1;
    }

    public DataModelFieldCfg get(String fieldNumber) {
        return fields.get(fieldNumber);
    }

    public void add(DataModelFieldCfg field) {
        fields.add(field);
    }

    public BaseMutableArrayMapStorage<String, DataModelFieldCfg> getFields() {
        return fields;
    }

    /** The group's fields. */
    public BaseMutableArrayMapStorage<String, DataModelFieldCfg> getCollections() {
        return fields;
    }

    @Override
    public java.util.Iterator<DataModelFieldCfg> iterator() {
        return fields.iterator();
    }
}
