package kd.fi.ai;

/**
 * The value a voucher entry takes for one common assist field (comassist1, comassist2…).
 */
public class ComAssistData {
    private String fieldKey;
    private Object result;

    public ComAssistData() {
    }

    public ComAssistData(String fieldKey, Object result) {
        this.fieldKey = fieldKey;
        this.result = result;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
