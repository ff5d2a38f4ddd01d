/*
 * Holds the fields that getBillListDisplayInfo fills for each source bill of a request, with only
 * getters and setters.
 */
package kd.fi.v2.fah.dto;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One source bill of a generation request, as the request's bill list shows it.
 */
public class RequestTaskBillDto {
    private Long id;
    /**
     * Left null when the bill type's registration names no org field.
     */
    private Long orgId;
    /**
     * The bill type's bos_entityobject record rather than its key; the same object is set on every
     * bill of that type.
     */
    private DynamicObject billType;
    private String billStatus;
    private String billNumber;
    /**
     * Left null when the registration names no date field.
     */
    private Date srcDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public DynamicObject getBillType() {
        return billType;
    }

    public void setBillType(DynamicObject billType) {
        this.billType = billType;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public Date getSrcDate() {
        return srcDate;
    }

    public void setSrcDate(Date srcDate) {
        this.srcDate = srcDate;
    }
}
