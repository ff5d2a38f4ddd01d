// Stand-in for the host platform (kd.bos): an entry grid of a form's design metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryAp> {
    public EntryAp() {
    }

    public EntryAp(String key) {
        super(key);
    }
}
