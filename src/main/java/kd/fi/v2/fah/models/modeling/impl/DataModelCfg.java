package kd.fi.v2.fah.models.modeling.impl;

import java.io.Serializable;

import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * The configuration of an external data model of the new app: its record (id) and the model it is
 * a version of (masterId), its number, name, version, creator, group, bill template and
 * description, and its field groups by long number.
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

    private Long masterId;
    private Integer version;
    private Long creatorId;
    private Long group;
    private String templateno;
    private String description;

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Long getGroup() {
        return group;
    }

    public void setGroup(Long group) {
        this.group = group;
    }

    /** The number of the bill template the fields were taken from. */
    public String getTemplateno() {
        return templateno;
    }

    public void setTemplateno(String templateno) {
        this.templateno = templateno;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The number of field groups. */
    public int size() {
        return collections.size();
    }

    /** The place of the group among the groups, from 0; -1 when there is no such group. */
    public int getIndex(String longNumber) {
        return collections.getIndex(longNumber);
    }

    public DataModelFieldCollection removeByIndex(int index) {
        return collections.removeByIndex(index);
    }

    /** Takes in the group (replacing one of the same long number); flush puts the groups in order. */
    public void cache(DataModelFieldCollection group) {
        collections.add(group);
    }

    /** Puts every group after the groups above it, so that a parent always comes before its children. */
    public void flush() {
        collections.sort(java.util.Comparator.comparingInt(DataModelFieldCollection::getGroupLevel));
    }

    /** Whether the group has groups below it. */
    public boolean isEntryGroupEntry(String longNumber) {
        return !getEntryHierarchyIndexList(longNumber).isEmpty();
    }

    /** The long numbers of all groups below the group (children, their children...), in order. */
    public java.util.List<String> getEntryHierarchyIndexList(String longNumber) {
        java.util.List<String> below = new java.util.ArrayList<>();
        if (longNumber == null) {
            return below;
        }
        String prefix = longNumber + "|";
        for (DataModelFieldCollection group : collections) {
            if (group.getNumber() != null && group.getNumber().startsWith(prefix)) {
                below.add(group.getNumber());
            }
        }
        return below;
    }
}
