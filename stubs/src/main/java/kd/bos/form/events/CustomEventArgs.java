// Stand-in for the host platform (kd.bos): a custom event the browser raised on the page (a shortcut...).
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {
    private final String key;
    private final String eventName;
    private final String eventArgs;

    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        super(source);
        this.key = key;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getKey() {
        return key;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
