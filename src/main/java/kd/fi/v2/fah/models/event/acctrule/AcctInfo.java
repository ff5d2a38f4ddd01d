/*
 * Carries one part of an accounting purpose's setup, keyed by seq through fetchKey so that a keyed
 * storage can hold all the parts of one purpose. Apart from seq, the direction and the two Boolean
 * flags, every field is a Long id. Each field stays null until it is set, and nothing in this
 * class ties a given field to a particular seq.
 */
package kd.fi.v2.fah.models.event.acctrule;

import java.io.Serializable;

import kd.fi.v2.fah.storage.IKeyedItem;

/**
 * One part of an accounting purpose's configuration in an accounting rule, by seq: seq 0 is the
 * purpose's public info (voucher type, creator, attachment, merge rule...), seq n the n-th line of
 * the rule (direction, amount, account, dimensions, cash flow, other fields). Field settings are
 * held as the ids (branch ids) of the rule's dynamic extract field settings.
 */
public class AcctInfo implements IKeyedItem<Integer>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts at 0, so a new instance is keyed as the public-info part until setSeq is called.
     */
    private Integer seq = 0;
    private Long acctGroupId;
    private Long acctOrg;
    private Long acctBook;
    private Long voucherType;
    private Long creator;
    private Long attachment;
    private Long referenceInformation;
    private Long groupmergerule;
    private Long eventLineRuleId;
    /**
     * The direction is held as text, not as an id like the fields around it.
     */
    private String acctDirection;
    /**
     * These are wrapper Booleans, so null means "not set" and is distinct from false.
     */
    private Boolean isneedmerge;
    private Boolean amountreverse;
    /**
     * Despite names such as amount, unitprice or expiredate, these fields are Long like the ones
     * above, so their setters take ids, not decimals or Dates.
     */
    private Long amount;
    private Long currency;
    private Long exchangeRate;
    private Long account;
    private Long assGrp;
    private Long summary;
    private Long cashFlowItem;
    private Long cashFlowItemAssgrp;
    private Long cashFlowsupItem;
    private Long quantity;
    private Long measurement;
    private Long unitprice;
    private Long biznumber;
    private Long expiredate;

    /**
     * Returns the boxed seq unchanged, so a storage keys on the same Integer that getSeq reads as
     * an int.
     */
    @Override
    public Integer fetchKey() {
        return seq;
    }

    /**
     * Maps null to 0 so that callers can use an int without a NullPointerException; fetchKey does
     * no such mapping and would return null in that case.
     */
    public int getSeq() {
        return seq == null ? 0 : seq;
    }

    /**
     * Takes a primitive int, so this setter can never store null.
     */
    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getAcctGroupId() {
        return acctGroupId;
    }

    public void setAcctGroupId(Long acctGroupId) {
        this.acctGroupId = acctGroupId;
    }

    public Long getAcctOrg() {
        return acctOrg;
    }

    public void setAcctOrg(Long acctOrg) {
        this.acctOrg = acctOrg;
    }

    public Long getAcctBook() {
        return acctBook;
    }

    public void setAcctBook(Long acctBook) {
        this.acctBook = acctBook;
    }

    public Long getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(Long voucherType) {
        this.voucherType = voucherType;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Long getAttachment() {
        return attachment;
    }

    public void setAttachment(Long attachment) {
        this.attachment = attachment;
    }

    public Long getReferenceInformation() {
        return referenceInformation;
    }

    public void setReferenceInformation(Long referenceInformation) {
        this.referenceInformation = referenceInformation;
    }

    public Long getGroupmergerule() {
        return groupmergerule;
    }

    public void setGroupmergerule(Long groupmergerule) {
        this.groupmergerule = groupmergerule;
    }

    public Long getEventLineRuleId() {
        return eventLineRuleId;
    }

    public void setEventLineRuleId(Long eventLineRuleId) {
        this.eventLineRuleId = eventLineRuleId;
    }

    public String getAcctDirection() {
        return acctDirection;
    }

    public void setAcctDirection(String acctDirection) {
        this.acctDirection = acctDirection;
    }

    /**
     * Returns the wrapper, so unboxing it into a boolean throws a NullPointerException while the
     * flag is unset.
     */
    public Boolean getIsneedmerge() {
        return isneedmerge;
    }

    public void setIsneedmerge(Boolean isneedmerge) {
        this.isneedmerge = isneedmerge;
    }

    /**
     * As with getIsneedmerge, unboxing an unset value throws a NullPointerException.
     */
    public Boolean getAmountreverse() {
        return amountreverse;
    }

    public void setAmountreverse(Boolean amountreverse) {
        this.amountreverse = amountreverse;
    }

    public Long getAmount() {
        return amount;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Long getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(Long exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public Long getAccount() {
        return account;
    }

    public void setAccount(Long account) {
        this.account = account;
    }

    public Long getAssGrp() {
        return assGrp;
    }

    public void setAssGrp(Long assGrp) {
        this.assGrp = assGrp;
    }

    public Long getSummary() {
        return summary;
    }

    public void setSummary(Long summary) {
        this.summary = summary;
    }

    public Long getCashFlowItem() {
        return cashFlowItem;
    }

    public void setCashFlowItem(Long cashFlowItem) {
        this.cashFlowItem = cashFlowItem;
    }

    public Long getCashFlowItemAssgrp() {
        return cashFlowItemAssgrp;
    }

    public void setCashFlowItemAssgrp(Long cashFlowItemAssgrp) {
        this.cashFlowItemAssgrp = cashFlowItemAssgrp;
    }

    public Long getCashFlowsupItem() {
        return cashFlowsupItem;
    }

    public void setCashFlowsupItem(Long cashFlowsupItem) {
        this.cashFlowsupItem = cashFlowsupItem;
    }

    public Long getQuantity() {
        return quantity;
    }

    public void setQuantity(Long quantity) {
        this.quantity = quantity;
    }

    public Long getMeasurement() {
        return measurement;
    }

    public void setMeasurement(Long measurement) {
        this.measurement = measurement;
    }

    public Long getUnitprice() {
        return unitprice;
    }

    public void setUnitprice(Long unitprice) {
        this.unitprice = unitprice;
    }

    public Long getBiznumber() {
        return biznumber;
    }

    public void setBiznumber(Long biznumber) {
        this.biznumber = biznumber;
    }

    /**
     * Like every Long getter here, this returns null for an unset value; only getSeq substitutes a
     * default.
     */
    public Long getExpiredate() {
        return expiredate;
    }

    public void setExpiredate(Long expiredate) {
        this.expiredate = expiredate;
    }
}
