package kd.fi.v2.fah.models.modeling.impl;

import java.io.Serializable;
import java.util.Comparator;

import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.storage.IKeyedItem;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * A field group of an external data model, known by its long number ("entry|goods"), with its
 * fields. Its kind comes from the long number's first word unless set, and its level from the
 * number of words after it unless set; its sequence is its place among its parent's children.
 */
public class DataModelFieldCollection implements IKeyedItem<String>, Iterable<DataModelFieldCfg>, Serializable {
    private static final long serialVersionUID = 2L;

    private final Long id;
    private String number;
    private String name;
    private DefaultDataFieldGroupEnum groupType;
    private Long parentId;
    private int groupSeq;
    private Integer groupLevel;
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

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DefaultDataFieldGroupEnum getGroupType() {
        return groupType != null ? groupType : DefaultDataFieldGroupEnum.getEnumByNumber(number);
    }

    public void setGroupType(DefaultDataFieldGroupEnum groupType) {
        this.groupType = groupType;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public int getGroupSeq() {
        return groupSeq;
    }

    public void setGroupSeq(int groupSeq) {
        this.groupSeq = groupSeq;
    }

    public int getGroupLevel() {
        if (groupLevel != null) {
            return groupLevel;
        }
        return number == null ? 0 : number.split("\\|").length - 1;
    }

    public void setGroupLevel(int groupLevel) {
        this.groupLevel = groupLevel;
    }

    public DataModelFieldCfg get(String fieldNumber) {
        return fields.get(fieldNumber);
    }

    public void add(DataModelFieldCfg field) {
        fields.add(field);
    }

    /** Takes in the field (replacing one of the same number); flush puts the fields in order. */
    public void cache(DataModelFieldCfg field) {
        fields.add(field);
    }

    /** Puts the fields in the order of their seq. */
    public void flush() {
        fields.sort(Comparator.comparingInt(DataModelFieldCfg::getSeq));
    }

    public void clear() {
        fields.clear();
    }

    public boolean isEmpty() {
        return fields.isEmpty();
    }

    public int size() {
        return fields.size();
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
