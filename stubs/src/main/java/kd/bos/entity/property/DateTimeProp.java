// Stand-in for the host platform (kd.bos): a date field property.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        super(null, java.util.Date.class);
    }
}
