package kd.fi.ai;

/**
 * A common assist dimension of an account table: its position (seq), name and the base data it
 * takes values from (valuesourcetype "2": assistant data).
 */
public class CommonAssistItem {
    private int seq;
    private String comassistname;
    private Object valuesource;
    private String valuesourcetype;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getComassistname() {
        return comassistname;
    }

    public void setComassistname(String comassistname) {
        this.comassistname = comassistname;
    }

    public Object getValuesource() {
        return valuesource;
    }

    public void setValuesource(Object valuesource) {
        this.valuesource = valuesource;
    }

    public String getValuesourcetype() {
        return valuesourcetype;
    }

    public void setValuesourcetype(String valuesourcetype) {
        this.valuesourcetype = valuesourcetype;
    }
}
