/*
 * Holds every setting of one template entry, one field per voucher entry column, with the nested
 * settings in their own beans. Most nested beans and LocaleString fields start as empty objects,
 * so readers can call into them without null checks unless a setter stored null. The only logic is
 * isBlank, which judges whether the entry sets anything from just four things: the account, the
 * explanation and the two amounts. @JsonIgnore keeps isBlank out of the JSON that Jackson writes
 * for this bean.
 */
package kd.fi.ai;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.dataentity.entity.LocaleString;

/**
 * An entry of a template's business group: its entry type, account, dimensions, direction, cash
 * flow, currency, rate, amounts, quantity and price, explanation and the other settings of the
 * voucher entry it makes. Amounts left to the system are "@autoCal".
 */
public class VchTplEntry {
    /**
     * The id is a String and the seq a primitive int, so an unnumbered entry reads as seq 0.
     */
    private String id;
    private int seq;
    /**
     * A primitive long that reads as 0 when no entry type is chosen. The name beside it starts as
     * an empty LocaleString.
     */
    private long vchEntryTypeId;
    private LocaleString vchEntryTypeName = new LocaleString();
    /**
     * Defaults to false, so balancing is off unless it is set.
     */
    private boolean autoBal;
    /**
     * Each nested setting starts as a fresh empty bean, so a new entry already has a non-null
     * account, dimension, main dimension, direction, cash flow, unit and common assist setting.
     */
    private VchTplAccts acctsSet = new VchTplAccts();
    private VchTplAsst asst = new VchTplAsst();
    private VchTplMainAsst mainAsst = new VchTplMainAsst();
    private VchTplDcs dcs = new VchTplDcs();
    private VchTplCashflow cashflow = new VchTplCashflow();
    private VchTplMeasureUnit measureunit = new VchTplMeasureUnit();
    private VchTplComAssist comassist = new VchTplComAssist();
    /**
     * These plain strings start null. The currency and rate settings have no LocaleString
     * description, unlike the amount, quantity, price, explanation and business number settings
     * below.
     */
    private String oriCurrencySet;
    private String rateSet;
    private String rateDesc;
    private String rateNew;
    private String oriAmountSet;
    private LocaleString oriAmountDesc = new LocaleString();
    /**
     * Read by isBlank in the same way as oriAmountSet.
     */
    private String localAmountSet;
    private LocaleString localAmountDesc = new LocaleString();
    private String quantitySet;
    private LocaleString quantityDesc = new LocaleString();
    private String priceSet;
    private LocaleString priceDesc = new LocaleString();
    /**
     * isBlank counts null or whitespace-only text here as "no explanation".
     */
    private String explanationSet;
    private LocaleString explanationDesc = new LocaleString();
    private String businessNumSet;
    private LocaleString businessNumDesc = new LocaleString();
    /**
     * Starts as an empty expression rather than null.
     */
    private VchTplExpression dataScope = new VchTplExpression();
    /**
     * No initializer, so getExpireDate() is null until it is set.
     */
    private VchExpireDate expireDate;
    /**
     * Both flags default to false.
     */
    private boolean needMerge;
    private boolean canChargeAgainst;
    /**
     * Starts true, so an entry is in use unless it is switched off. Its getter is named getIsuse,
     * not isIsuse, and that name decides the property Jackson uses for it.
     */
    private boolean isuse = true;
    /**
     * belongSource and belongSources are separate strings. This class does not keep one in line
     * with the other.
     */
    private String belongSource;
    private String belongSources;
    private String extVchTplEntryFieldJson;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public long getVchEntryTypeId() {
        return vchEntryTypeId;
    }

    public void setVchEntryTypeId(long vchEntryTypeId) {
        this.vchEntryTypeId = vchEntryTypeId;
    }

    public LocaleString getVchEntryTypeName() {
        return vchEntryTypeName;
    }

    public void setVchEntryTypeName(LocaleString vchEntryTypeName) {
        this.vchEntryTypeName = vchEntryTypeName;
    }

    public boolean isAutoBal() {
        return autoBal;
    }

    public void setAutoBal(boolean autoBal) {
        this.autoBal = autoBal;
    }

    public VchTplAccts getAcctsSet() {
        return acctsSet;
    }

    public void setAcctsSet(VchTplAccts acctsSet) {
        this.acctsSet = acctsSet;
    }

    public VchTplAsst getAsst() {
        return asst;
    }

    public void setAsst(VchTplAsst asst) {
        this.asst = asst;
    }

    public VchTplMainAsst getMainAsst() {
        return mainAsst;
    }

    public void setMainAsst(VchTplMainAsst mainAsst) {
        this.mainAsst = mainAsst;
    }

    public VchTplDcs getDcs() {
        return dcs;
    }

    public void setDcs(VchTplDcs dcs) {
        this.dcs = dcs;
    }

    public VchTplCashflow getCashflow() {
        return cashflow;
    }

    public void setCashflow(VchTplCashflow cashflow) {
        this.cashflow = cashflow;
    }

    public VchTplMeasureUnit getMeasureunit() {
        return measureunit;
    }

    public void setMeasureunit(VchTplMeasureUnit measureunit) {
        this.measureunit = measureunit;
    }

    public VchTplComAssist getComassist() {
        return comassist;
    }

    public void setComassist(VchTplComAssist comassist) {
        this.comassist = comassist;
    }

    public String getOriCurrencySet() {
        return oriCurrencySet;
    }

    public void setOriCurrencySet(String oriCurrencySet) {
        this.oriCurrencySet = oriCurrencySet;
    }

    public String getRateSet() {
        return rateSet;
    }

    public void setRateSet(String rateSet) {
        this.rateSet = rateSet;
    }

    public String getRateDesc() {
        return rateDesc;
    }

    public void setRateDesc(String rateDesc) {
        this.rateDesc = rateDesc;
    }

    public String getRateNew() {
        return rateNew;
    }

    public void setRateNew(String rateNew) {
        this.rateNew = rateNew;
    }

    public String getOriAmountSet() {
        return oriAmountSet;
    }

    public void setOriAmountSet(String oriAmountSet) {
        this.oriAmountSet = oriAmountSet;
    }

    public LocaleString getOriAmountDesc() {
        return oriAmountDesc;
    }

    public void setOriAmountDesc(LocaleString oriAmountDesc) {
        this.oriAmountDesc = oriAmountDesc;
    }

    public String getLocalAmountSet() {
        return localAmountSet;
    }

    public void setLocalAmountSet(String localAmountSet) {
        this.localAmountSet = localAmountSet;
    }

    public LocaleString getLocalAmountDesc() {
        return localAmountDesc;
    }

    public void setLocalAmountDesc(LocaleString localAmountDesc) {
        this.localAmountDesc = localAmountDesc;
    }

    public String getQuantitySet() {
        return quantitySet;
    }

    public void setQuantitySet(String quantitySet) {
        this.quantitySet = quantitySet;
    }

    public LocaleString getQuantityDesc() {
        return quantityDesc;
    }

    public void setQuantityDesc(LocaleString quantityDesc) {
        this.quantityDesc = quantityDesc;
    }

    public String getPriceSet() {
        return priceSet;
    }

    public void setPriceSet(String priceSet) {
        this.priceSet = priceSet;
    }

    public LocaleString getPriceDesc() {
        return priceDesc;
    }

    public void setPriceDesc(LocaleString priceDesc) {
        this.priceDesc = priceDesc;
    }

    public String getExplanationSet() {
        return explanationSet;
    }

    public void setExplanationSet(String explanationSet) {
        this.explanationSet = explanationSet;
    }

    public LocaleString getExplanationDesc() {
        return explanationDesc;
    }

    public void setExplanationDesc(LocaleString explanationDesc) {
        this.explanationDesc = explanationDesc;
    }

    public String getBusinessNumSet() {
        return businessNumSet;
    }

    public void setBusinessNumSet(String businessNumSet) {
        this.businessNumSet = businessNumSet;
    }

    public LocaleString getBusinessNumDesc() {
        return businessNumDesc;
    }

    public void setBusinessNumDesc(LocaleString businessNumDesc) {
        this.businessNumDesc = businessNumDesc;
    }

    public VchTplExpression getDataScope() {
        return dataScope;
    }

    public void setDataScope(VchTplExpression dataScope) {
        this.dataScope = dataScope;
    }

    public VchExpireDate getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(VchExpireDate expireDate) {
        this.expireDate = expireDate;
    }

    public boolean isNeedMerge() {
        return needMerge;
    }

    public void setNeedMerge(boolean needMerge) {
        this.needMerge = needMerge;
    }

    public boolean isCanChargeAgainst() {
        return canChargeAgainst;
    }

    public void setCanChargeAgainst(boolean canChargeAgainst) {
        this.canChargeAgainst = canChargeAgainst;
    }

    public boolean getIsuse() {
        return isuse;
    }

    public void setIsuse(boolean isuse) {
        this.isuse = isuse;
    }

    public String getBelongSource() {
        return belongSource;
    }

    public void setBelongSource(String belongSource) {
        this.belongSource = belongSource;
    }

    public String getBelongSources() {
        return belongSources;
    }

    public void setBelongSources(String belongSources) {
        this.belongSources = belongSources;
    }

    public String getExtVchTplEntryFieldJson() {
        return extVchTplEntryFieldJson;
    }

    public void setExtVchTplEntryFieldJson(String extVchTplEntryFieldJson) {
        this.extVchTplEntryFieldJson = extVchTplEntryFieldJson;
    }

    /** An entry with no account, no explanation and no amounts of its own sets nothing. */
    @JsonIgnore
    public boolean isBlank() {
        // && binds tighter than ||, so this reads as "acctsSet is null, or (sourcetype is null and
        // constid is 0)". Example: sourcetype null with constid 0 gives true; sourcetype "fix" or
        // constid 5 gives false.
        boolean noAccount = acctsSet == null || acctsSet.getSourcetype() == null && acctsSet.getConstid() == 0L;
        // All four tests must hold, and the direction, dimensions, cash flow, quantity and price
        // are not consulted. Example: no account, explanation "  ", oriAmountSet "@autoCal" and
        // localAmountSet null give true; setting oriAmountSet to "100" makes it false.
        return noAccount && isBlankText(explanationSet) && isAuto(oriAmountSet) && isAuto(localAmountSet);
    }

    /**
     * A null string, "" and whitespace-only text all count as blank, because trim() runs before
     * isEmpty().
     */
    private static boolean isBlankText(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean isAuto(String s) {
        return isBlankText(s) || "@autoCal".equals(s);
    }
}
