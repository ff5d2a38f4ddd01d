// Stand-in for the host platform (kd.bos): a date field property.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        super(null, java.util.Date.class);
    }

    private int timeZoneTransType;
    private String clientType = "date";

    /** How the value is converted between time zones (2: not converted, a plain date). */
    public int getTimeZoneTransType() {
        return timeZoneTransType;
    }

    public void setTimeZoneTransType(int timeZoneTransType) {
        this.timeZoneTransType = timeZoneTransType;
    }

    public String getClientType() {
        return clientType;
    }
}
