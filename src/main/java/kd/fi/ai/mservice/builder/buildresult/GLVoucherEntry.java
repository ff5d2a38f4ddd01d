/*
 * Mutable bean for one voucher line. Amounts, quantity and price start at zero and the exchange
 * rate at one, so a new entry is empty and valued at par; ids default to 0. The account and assist
 * group ids can also be reached through IVoucherEntry. The map and common assist setters put a new
 * empty object in place of null, while the BigDecimal, Date and text setters store whatever they
 * get, null included.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.ai.ComAssistResultDataCol;

/**
 * An entry of a general ledger voucher built from a source bill: description, account and assist
 * group, quantity, currency and amounts, main cash flow, expiry and the common assist values.
 */
public class GLVoucherEntry implements IVoucherEntry {
    private String description;
    private long accountId;
    /**
     * Assist group id, 0 when none is set.
     */
    private long assgrpId;
    private long unitId;
    /**
     * Quantity and price of the line; both zero unless set.
     */
    private BigDecimal qty = BigDecimal.ZERO;
    private BigDecimal price = BigDecimal.ZERO;
    private long oriCurrencyId;
    /**
     * Debit and credit in the original currency; the preview fills one side with the amount and
     * sets the other to zero.
     */
    private BigDecimal oriDebit = BigDecimal.ZERO;
    private BigDecimal oriCredit = BigDecimal.ZERO;
    /**
     * Rate from original to local currency; it stays one when the local amounts simply copy the
     * original ones.
     */
    private BigDecimal localExchangeRate = BigDecimal.ONE;
    /**
     * Debit and credit in the book's local currency, zero unless set.
     */
    private BigDecimal localDebit = BigDecimal.ZERO;
    private BigDecimal localCredit = BigDecimal.ZERO;
    /**
     * Main cash flow item, its assist group and its amount; the ids are 0 and the amount zero
     * unless set.
     */
    private long maincfitemID;
    private long maincfassgrp;
    private BigDecimal maincfamount = BigDecimal.ZERO;
    /**
     * Null unless set.
     */
    private Date expireDate;
    private String businessNum;
    private Map<String, Object> expandFieldValue = new LinkedHashMap<>();
    /**
     * Never null: it starts as a new collection and the setter replaces null with another new one.
     */
    private ComAssistResultDataCol comAssist = new ComAssistResultDataCol();

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Both account accessors belong to IVoucherEntry, so code holding only that interface can
     * replace the account.
     */
    @Override
    public long getAccountId() {
        return accountId;
    }

    @Override
    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    @Override
    public long getAssgrpId() {
        return assgrpId;
    }

    @Override
    public void setAssgrpId(long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public long getOriCurrencyId() {
        return oriCurrencyId;
    }

    public void setOriCurrencyId(long oriCurrencyId) {
        this.oriCurrencyId = oriCurrencyId;
    }

    public BigDecimal getOriDebit() {
        return oriDebit;
    }

    public void setOriDebit(BigDecimal oriDebit) {
        this.oriDebit = oriDebit;
    }

    public BigDecimal getOriCredit() {
        return oriCredit;
    }

    public void setOriCredit(BigDecimal oriCredit) {
        this.oriCredit = oriCredit;
    }

    public BigDecimal getLocalExchangeRate() {
        return localExchangeRate;
    }

    /**
     * No null check here: a null rate is stored as given.
     */
    public void setLocalExchangeRate(BigDecimal localExchangeRate) {
        this.localExchangeRate = localExchangeRate;
    }

    public BigDecimal getLocalDebit() {
        return localDebit;
    }

    public void setLocalDebit(BigDecimal localDebit) {
        this.localDebit = localDebit;
    }

    public BigDecimal getLocalCredit() {
        return localCredit;
    }

    public void setLocalCredit(BigDecimal localCredit) {
        this.localCredit = localCredit;
    }

    public long getMaincfitemID() {
        return maincfitemID;
    }

    public void setMaincfitemID(long maincfitemID) {
        this.maincfitemID = maincfitemID;
    }

    public long getMaincfassgrp() {
        return maincfassgrp;
    }

    public void setMaincfassgrp(long maincfassgrp) {
        this.maincfassgrp = maincfassgrp;
    }

    public BigDecimal getMaincfamount() {
        return maincfamount;
    }

    public void setMaincfamount(BigDecimal maincfamount) {
        this.maincfamount = maincfamount;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public String getBusinessNum() {
        return businessNum;
    }

    public void setBusinessNum(String businessNum) {
        this.businessNum = businessNum;
    }

    public Map<String, Object> getExpandFieldValue() {
        return expandFieldValue;
    }

    public void setExpandFieldValue(Map<String, Object> expandFieldValue) {
        this.expandFieldValue = expandFieldValue == null ? new LinkedHashMap<>() : expandFieldValue;
    }

    public ComAssistResultDataCol getComAssist() {
        return comAssist;
    }

    public void setComAssist(ComAssistResultDataCol comAssist) {
        this.comAssist = comAssist == null ? new ComAssistResultDataCol() : comAssist;
    }
}
