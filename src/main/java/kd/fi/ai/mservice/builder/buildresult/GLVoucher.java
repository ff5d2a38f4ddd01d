/*
 * Mutable bean with no logic beyond its setters. Ids default to 0 and dates and texts to null,
 * while the two collections start empty. Setting either collection to null puts a new empty one in
 * its place, so their getters never return null. Entries are added through the list returned by
 * getEntryRows.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A general ledger voucher built from source bills by a template: its book, org, period, voucher
 * type, dates and entries, and the template it came from.
 */
public class GLVoucher {
    private long bookId;
    private long orgId;
    /**
     * The only boxed id, so unlike the other ids it can be null when never set.
     */
    private Long periodId;
    private long bookTypeId;
    private long vchTypeId;
    private Date bizDate;
    private Date bookedDate;
    /**
     * Attachment count; 0 unless set.
     */
    private int attachment;
    private String description;
    /**
     * The preview fills this with the book's base currency and uses it as each entry's currency
     * too.
     */
    private long localcur;
    /**
     * Kept as text, while the book and org ids are numbers.
     */
    private String templateId;
    /**
     * A LinkedHashMap, so values keep the order they were put in.
     */
    private Map<String, Object> expandFieldValue = new LinkedHashMap<>();
    private List<GLVoucherEntry> entryRows = new ArrayList<>();

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getVchTypeId() {
        return vchTypeId;
    }

    public void setVchTypeId(long vchTypeId) {
        this.vchTypeId = vchTypeId;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public void setBookedDate(Date bookedDate) {
        this.bookedDate = bookedDate;
    }

    public int getAttachment() {
        return attachment;
    }

    public void setAttachment(int attachment) {
        this.attachment = attachment;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getLocalcur() {
        return localcur;
    }

    public void setLocalcur(long localcur) {
        this.localcur = localcur;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public Map<String, Object> getExpandFieldValue() {
        return expandFieldValue;
    }

    public void setExpandFieldValue(Map<String, Object> expandFieldValue) {
        // Null is replaced by a new empty map; any other map is stored as given, not copied.
        this.expandFieldValue = expandFieldValue == null ? new LinkedHashMap<>() : expandFieldValue;
    }

    public List<GLVoucherEntry> getEntryRows() {
        return entryRows;
    }

    public void setEntryRows(List<GLVoucherEntry> entryRows) {
        this.entryRows = entryRows == null ? new ArrayList<>() : entryRows;
    }
}
