package kd.fi.v2.fah.models.event.dispatch;

import java.io.Serializable;

/**
 * One row of a dispatch scheme's rules as a page writes it to temporary data: the org and zone it is
 * for, its serial number there, its condition values (in the order of the zone's condition
 * fields), its validity, the event rule set it dispatches to (dispGrp), and how it changes the
 * stored rule (changeType, a DataChangeTypeEnum code).
 */
public class EventDispatchRuleData implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private java.util.List<Object> inParamKey;
    private Long dispatchId;
    private Integer serialNumber;
    private Long orgId;
    private String valueZone;
    private java.util.Date effectDate;
    private java.util.Date expireDate;
    private Long dispGrp;
    private String batchId;
    private String enable;
    private String needGenEvt;
    private String status;
    private String changeType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public java.util.List<Object> getInParamKey() {
        return inParamKey;
    }

    public void setInParamKey(java.util.List<Object> inParamKey) {
        this.inParamKey = inParamKey;
    }

    public Long getDispatchId() {
        return dispatchId;
    }

    public void setDispatchId(Long dispatchId) {
        this.dispatchId = dispatchId;
    }

    public Integer getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(Integer serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getValueZone() {
        return valueZone;
    }

    public void setValueZone(String valueZone) {
        this.valueZone = valueZone;
    }

    public java.util.Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(java.util.Date effectDate) {
        this.effectDate = effectDate;
    }

    public java.util.Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(java.util.Date expireDate) {
        this.expireDate = expireDate;
    }

    public Long getDispGrp() {
        return dispGrp;
    }

    public void setDispGrp(Long dispGrp) {
        this.dispGrp = dispGrp;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getNeedGenEvt() {
        return needGenEvt;
    }

    public void setNeedGenEvt(String needGenEvt) {
        this.needGenEvt = needGenEvt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }
}
