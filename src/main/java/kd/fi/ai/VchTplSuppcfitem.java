/*
 * Holds the id, number and name of one supplementary cash flow item as a plain bean, with no
 * checks in its setters.
 */
package kd.fi.ai;

/**
 * A fixed supplementary cash flow item of a cash flow setting.
 */
public class VchTplSuppcfitem {
    /**
     * The id is a primitive long, so an item whose id was never set reads as 0 rather than null.
     */
    private long suppcfitemId;
    private String suppcfitemNumber;
    private String suppcfitemName;

    public long getSuppcfitemId() {
        return suppcfitemId;
    }

    public void setSuppcfitemId(long suppcfitemId) {
        this.suppcfitemId = suppcfitemId;
    }

    public String getSuppcfitemNumber() {
        return suppcfitemNumber;
    }

    public void setSuppcfitemNumber(String suppcfitemNumber) {
        this.suppcfitemNumber = suppcfitemNumber;
    }

    public String getSuppcfitemName() {
        return suppcfitemName;
    }

    public void setSuppcfitemName(String suppcfitemName) {
        this.suppcfitemName = suppcfitemName;
    }
}
