package kd.fi.v2.fah.models.event.acctrule;

import java.io.Serializable;

import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * An accounting rule's configuration: its head (id, number, name, event rule, enable), one
 * {@link AcctPurposeCollection} per accounting purpose, and the dynamic extract field settings its
 * parts refer to by id.
 */
public class AcctRuleCfg implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private Long eventRuleId;
    private String enable;
    private final BaseMutableArrayMapStorage<Long, AcctPurposeCollection> collections = new BaseMutableArrayMapStorage<>();
    private BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> dynamicExtractFieldCfgs =
        new BaseMutableArrayMapStorage<>();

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getEventRuleId() {
        return eventRuleId;
    }

    public void setEventRuleId(Long eventRuleId) {
        this.eventRuleId = eventRuleId;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    /** The purposes' configurations, in the order they were added. */
    public BaseMutableArrayMapStorage<Long, AcctPurposeCollection> getCollections() {
        return collections;
    }

    /** The configuration of the accounting purpose, or null. */
    public AcctPurposeCollection get(Long acctPurposeId) {
        return collections.get(acctPurposeId);
    }

    /** The configuration at a position (in the order added), or null. */
    public AcctPurposeCollection get(int position) {
        AcctPurposeCollection[] values = collections.getValues();
        return values != null && position >= 0 && position < values.length ? values[position] : null;
    }

    public void add(AcctPurposeCollection collection) {
        collections.add(collection);
    }

    public AcctPurposeCollection removeEx(Long acctPurposeId) {
        return collections.removeEx(acctPurposeId);
    }

    /** The purposes' configurations; null when there are none. */
    public AcctPurposeCollection[] getValues() {
        return collections.getValues();
    }

    public BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> getDynamicExtractFieldCfgs() {
        return dynamicExtractFieldCfgs;
    }

    public void setDynamicExtractFieldCfgs(BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> cfgs) {
        this.dynamicExtractFieldCfgs = cfgs;
    }
}
