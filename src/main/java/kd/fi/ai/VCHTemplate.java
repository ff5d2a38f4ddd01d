/*
 * Models a voucher template as one JSON document. deserializeFromString builds the whole object
 * graph from the stored text, and serializeToString writes it back under the single key "json".
 * Between those calls the object changes only through plain getters and setters. The list and map
 * fields start empty, while most nested settings objects start null until set. Dates are kept both
 * as strings (vchDateSet, bizDateSet) and as formula sets (vchDateSet2, bizDateSet2), and the
 * entries are reached through bizGroups.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.VCHEntryOrder;

/**
 * A voucher template: the source bill, the voucher header settings (voucher type, dates, creator,
 * filter, merge and order of entries) and its business groups of entries. It is stored as JSON in the
 * fxml column of ai_vchtemplate.
 */
public class VCHTemplate {
    /**
     * Boxed, so a template that has not been stored has no id and getId returns null.
     */
    private Long id;
    /**
     * Boxed like id, so it is null until the creating org is set.
     */
    private Long createOrgId;
    private String billNo;
    /**
     * Starts as an empty LocaleString, so the description can be read per language without a null
     * check.
     */
    private LocaleString description = new LocaleString();
    private boolean event;
    /**
     * A primitive, so it reads 0 until set; getDescriptionString in VchFormulaFilterset takes the
     * event flag together with the source bill number.
     */
    private long eventClassId;
    private String sourceBill;
    private long acctTableId;
    /**
     * Starts as an empty list, so a template with no book types loops zero times.
     */
    private List<Long> bookTypeIds = new ArrayList<>();
    /**
     * Boxed Boolean, so null is a third state next to true and false, and unboxing it without a
     * check can throw.
     */
    private Boolean buildbizvoucher;
    /**
     * Null until set, like the creator, filter, merge and order settings below, so readers must
     * handle a template that lacks them.
     */
    private VchTplVoucherTypes vchTypesSet;
    private String acctOrgSet;
    /**
     * The voucher date as a formula set; vchDateSet further down holds the same setting as a
     * string, and each is serialized on its own.
     */
    private VchExpireDate vchDateSet2;
    private VchTplCreator creatorSet;
    /**
     * The business date as a formula set, paired with the string field bizDateSet in the same way.
     */
    private VchExpireDate bizDateSet2;
    private String vchDateSet;
    private String bizDateSet;
    private String referenceSet;
    private String referencedescSet;
    private String paymentstatus;
    private String payer;
    private String attachment;
    /**
     * Starts null, unlike the condition of a VchFormulaFilterSetRow, which starts as an empty
     * expression.
     */
    private VchTplExpression filterSet;
    private String unionFieldKeys;
    private String unionFieldValue;
    private String extVchTplFieldJson;
    /**
     * A primitive, so it reads false until set.
     */
    private boolean submit;
    private String relationshipSourcebill;
    private String targetField;
    private String sourceField;
    /**
     * Starts empty, and its setter stores the given list itself, including null.
     */
    private List<String> relationshipSourcebillcol = new ArrayList<>();
    /**
     * LinkedHashMap keeps insertion order, so the source-to-target pairs iterate and serialize in
     * the order they were added.
     */
    private Map<String, String> sourceAndTargetFieldcol = new LinkedHashMap<>();
    /**
     * An enum from the builder package that is null until set, like entryOrder below.
     */
    private GLVoucherUnionType unionType;
    private VCHEntryOrder entryOrder;
    private VchTplEntryMergeOption entryMergeOption;
    /**
     * Starts empty, and setBizGroups keeps it non-null.
     */
    private List<VchTplBizGroup> bizGroups = new ArrayList<>();

    /** Reads a template from its stored JSON; langJsons, the texts per language, are kept in the JSON itself. */
    public static VCHTemplate deserializeFromString(String json, ILocaleValue<String> langJsons) {
        // Returns a new instance filled from json alone, so each call builds a separate object
        // graph.
        return SerializationUtils.fromJsonString(json, VCHTemplate.class);
    }

    /** The stored forms of the template: "json", the whole template. */
    public Map<String, String> serializeToString() {
        // LinkedHashMap keeps the key order stable; the map has exactly one entry, so a caller
        // asking for any other key gets null.
        Map<String, String> out = new LinkedHashMap<>();
        // One string holds the whole object, with bizGroups and all nested settings.
        out.put("json", SerializationUtils.toJsonString(this));
        return out;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public boolean isEvent() {
        return event;
    }

    public void setEvent(boolean event) {
        this.event = event;
    }

    public long getEventClassId() {
        return eventClassId;
    }

    public void setEventClassId(long eventClassId) {
        this.eventClassId = eventClassId;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public long getAcctTableId() {
        return acctTableId;
    }

    public void setAcctTableId(long acctTableId) {
        this.acctTableId = acctTableId;
    }

    public List<Long> getBookTypeIds() {
        return bookTypeIds;
    }

    public void setBookTypeIds(List<Long> bookTypeIds) {
        // Stores the given list itself, so a null argument makes getBookTypeIds return null.
        this.bookTypeIds = bookTypeIds;
    }

    public Boolean getBuildbizvoucher() {
        return buildbizvoucher;
    }

    public void setBuildbizvoucher(Boolean buildbizvoucher) {
        this.buildbizvoucher = buildbizvoucher;
    }

    public VchTplVoucherTypes getVchTypesSet() {
        return vchTypesSet;
    }

    public void setVchTypesSet(VchTplVoucherTypes vchTypesSet) {
        this.vchTypesSet = vchTypesSet;
    }

    public String getAcctOrgSet() {
        return acctOrgSet;
    }

    public void setAcctOrgSet(String acctOrgSet) {
        this.acctOrgSet = acctOrgSet;
    }

    public VchExpireDate getVchDateSet2() {
        return vchDateSet2;
    }

    public void setVchDateSet2(VchExpireDate vchDateSet2) {
        this.vchDateSet2 = vchDateSet2;
    }

    public VchTplCreator getCreatorSet() {
        return creatorSet;
    }

    public void setCreatorSet(VchTplCreator creatorSet) {
        this.creatorSet = creatorSet;
    }

    public VchExpireDate getBizDateSet2() {
        return bizDateSet2;
    }

    public void setBizDateSet2(VchExpireDate bizDateSet2) {
        this.bizDateSet2 = bizDateSet2;
    }

    public String getVchDateSet() {
        return vchDateSet;
    }

    public void setVchDateSet(String vchDateSet) {
        this.vchDateSet = vchDateSet;
    }

    public String getBizDateSet() {
        return bizDateSet;
    }

    public void setBizDateSet(String bizDateSet) {
        this.bizDateSet = bizDateSet;
    }

    public String getReferenceSet() {
        return referenceSet;
    }

    public void setReferenceSet(String referenceSet) {
        this.referenceSet = referenceSet;
    }

    public String getReferencedescSet() {
        return referencedescSet;
    }

    public void setReferencedescSet(String referencedescSet) {
        this.referencedescSet = referencedescSet;
    }

    public String getPaymentstatus() {
        return paymentstatus;
    }

    public void setPaymentstatus(String paymentstatus) {
        this.paymentstatus = paymentstatus;
    }

    public String getPayer() {
        return payer;
    }

    public void setPayer(String payer) {
        this.payer = payer;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(VchTplExpression filterSet) {
        this.filterSet = filterSet;
    }

    public String getUnionFieldKeys() {
        return unionFieldKeys;
    }

    public void setUnionFieldKeys(String unionFieldKeys) {
        this.unionFieldKeys = unionFieldKeys;
    }

    public String getUnionFieldValue() {
        return unionFieldValue;
    }

    public void setUnionFieldValue(String unionFieldValue) {
        this.unionFieldValue = unionFieldValue;
    }

    public String getExtVchTplFieldJson() {
        return extVchTplFieldJson;
    }

    public void setExtVchTplFieldJson(String extVchTplFieldJson) {
        this.extVchTplFieldJson = extVchTplFieldJson;
    }

    public boolean isSubmit() {
        return submit;
    }

    public void setSubmit(boolean submit) {
        this.submit = submit;
    }

    public String getRelationshipSourcebill() {
        return relationshipSourcebill;
    }

    public void setRelationshipSourcebill(String relationshipSourcebill) {
        this.relationshipSourcebill = relationshipSourcebill;
    }

    public String getTargetField() {
        return targetField;
    }

    public void setTargetField(String targetField) {
        this.targetField = targetField;
    }

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public List<String> getRelationshipSourcebillcol() {
        return relationshipSourcebillcol;
    }

    public void setRelationshipSourcebillcol(List<String> relationshipSourcebillcol) {
        // Keeps the caller's list object, so a null argument is stored as null.
        this.relationshipSourcebillcol = relationshipSourcebillcol;
    }

    public Map<String, String> getSourceAndTargetFieldcol() {
        return sourceAndTargetFieldcol;
    }

    public void setSourceAndTargetFieldcol(Map<String, String> sourceAndTargetFieldcol) {
        // Keeps the caller's map object, and any insertion order it has is kept only if it is an
        // ordered map.
        this.sourceAndTargetFieldcol = sourceAndTargetFieldcol;
    }

    /** The id of the stored template row. */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** The org that created the template. */
    public Long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public GLVoucherUnionType getUnionType() {
        return unionType;
    }

    public void setUnionType(GLVoucherUnionType unionType) {
        this.unionType = unionType;
    }

    public VCHEntryOrder getEntryOrder() {
        return entryOrder;
    }

    public void setEntryOrder(VCHEntryOrder entryOrder) {
        this.entryOrder = entryOrder;
    }

    public VchTplEntryMergeOption getEntryMergeOption() {
        return entryMergeOption;
    }

    public void setEntryMergeOption(VchTplEntryMergeOption entryMergeOption) {
        this.entryMergeOption = entryMergeOption;
    }

    public List<VchTplBizGroup> getBizGroups() {
        return bizGroups;
    }

    public void setBizGroups(List<VchTplBizGroup> bizGroups) {
        // Null becomes an empty list, so getBizGroups can be looped over without a null check
        // after this call, unlike the other list setters.
        this.bizGroups = bizGroups == null ? new ArrayList<>() : bizGroups;
    }
}
