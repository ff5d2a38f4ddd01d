/*
 * Serializable bean for an event rule; every field has a plain getter and setter with no checks.
 * Only two fields start non-null: needAcct defaults to FALSE, and the dynamic extract field
 * storage starts empty. Callers can therefore add value settings without a null test, until a
 * setter replaces either one.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;

import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * An event rule as its page keeps it between requests: the source bill (sourcePage) and entry,
 * the fields that give the organization and the dates, the event class and type, and the value
 * settings of its dynamic extract fields by id.
 */
public class EventRuleModelCfg implements Serializable {
    /**
     * A fixed serialVersionUID keeps the stored form loadable across compatible changes.
     * Serialization also writes the storage and its values, so they must be serializable too.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String sourcePage;
    private String sourceEntry;
    private String bizOrgNum;
    private Long eventClassId;
    private Long eventTypeId;
    private String bizDateNum;
    /**
     * needAcct is a boxed Boolean that defaults to FALSE, but setNeedAcct accepts null. Code that
     * unboxes getNeedAcct must handle null once a setter has run.
     */
    private Boolean needAcct = Boolean.FALSE;
    private String acctDateNum;
    /**
     * The storage is keyed by Long id to a DynamicExtractFieldValueSetData. It starts empty, so
     * the getter returns non-null until a setter passes null.
     */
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

    public String getSourcePage() {
        return sourcePage;
    }

    public void setSourcePage(String sourcePage) {
        this.sourcePage = sourcePage;
    }

    public String getSourceEntry() {
        return sourceEntry;
    }

    public void setSourceEntry(String sourceEntry) {
        this.sourceEntry = sourceEntry;
    }

    public String getBizOrgNum() {
        return bizOrgNum;
    }

    public void setBizOrgNum(String bizOrgNum) {
        this.bizOrgNum = bizOrgNum;
    }

    public Long getEventClassId() {
        return eventClassId;
    }

    public void setEventClassId(Long eventClassId) {
        this.eventClassId = eventClassId;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }

    public void setEventTypeId(Long eventTypeId) {
        this.eventTypeId = eventTypeId;
    }

    public String getBizDateNum() {
        return bizDateNum;
    }

    public void setBizDateNum(String bizDateNum) {
        this.bizDateNum = bizDateNum;
    }

    public Boolean getNeedAcct() {
        return needAcct;
    }

    public void setNeedAcct(Boolean needAcct) {
        this.needAcct = needAcct;
    }

    public String getAcctDateNum() {
        return acctDateNum;
    }

    public void setAcctDateNum(String acctDateNum) {
        this.acctDateNum = acctDateNum;
    }

    /**
     * Returns the live storage, not a copy, so adding or removing entries through it changes this
     * rule.
     */
    public BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> getDynamicExtractFieldCfgs() {
        return dynamicExtractFieldCfgs;
    }

    /**
     * Replaces the whole storage; null is accepted and later returned by the getter.
     */
    public void setDynamicExtractFieldCfgs(BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> dynamicExtractFieldCfgs) {
        this.dynamicExtractFieldCfgs = dynamicExtractFieldCfgs;
    }
}
