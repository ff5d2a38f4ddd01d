// Stand-in for the host platform (kd.bos): a list's filter panel being built, as its container's
// listeners hear it.
package kd.bos.form.control.events;

public class FilterContainerInitEvent extends kd.bos.form.events.FilterContainerInitEvent {
    public FilterContainerInitEvent(Object source) {
        super(source);
    }
}
