/*
 * Holds one flex field and its text value for an entry of a business voucher, tied to that entry
 * by entryId and to a detail by detailid, with a sequence number seq.
 */
package kd.fi.ai;

import java.io.Serializable;

/**
 * One flex field value of a business voucher entry.
 */
public class BizVouSubEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The ids and seq are boxed and stay null until set, so a reader must check them before
     * unboxing.
     */
    private Long entryId;
    private Long detailid;
    private Integer seq;
    private String flexField;
    private String value;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getDetailid() {
        return detailid;
    }

    public void setDetailid(Long detailid) {
        this.detailid = detailid;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public String getFlexField() {
        return flexField;
    }

    public void setFlexField(String flexField) {
        this.flexField = flexField;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints as field=value, so field f1 with value 100 shows as f1=100, and a null part
        // prints as the text null.
        return flexField + "=" + value;
    }
}
