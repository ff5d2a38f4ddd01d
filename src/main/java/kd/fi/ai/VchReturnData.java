/*
 * A plain bean that carries the result of the voucher template settings form back to the template.
 * Only the two-argument constructor fills fields as a pair; everything else is set one setter at a
 * time, and nothing is checked or derived.
 */
package kd.fi.ai;

/**
 * 凭证模板设置界面返回给模板的数据：校验结果、设置引用的单据分录、设置本身（JSON）及来源设置项
 */
public class VchReturnData {
    /**
     * Starts true, so a result built with the no-argument constructor counts as passing until
     * setStatus(false) is called.
     */
    private boolean status = true;
    private String message;
    private String entryName;
    private String dataStr;
    private String formId;

    public VchReturnData() {
    }

    /**
     * Sets only the status and the message; entryName, dataStr and formId stay null until their
     * setters run.
     */
    public VchReturnData(boolean status, String message) {
        this.status = status;
        this.message = message;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public String getDataStr() {
        return dataStr;
    }

    public void setDataStr(String dataStr) {
        this.dataStr = dataStr;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
