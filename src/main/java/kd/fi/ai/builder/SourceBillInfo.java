/*
 * A plain bean that names a bill by its entity number and its id.
 */
package kd.fi.ai.builder;

/**
 * 正在生成凭证的来源单据：单据实体及单据 id
 */
public class SourceBillInfo {
    private String entityNumber;
    /**
     * The id is a primitive long, so an unset bill reads as 0, not null.
     */
    private long billId;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }
}
