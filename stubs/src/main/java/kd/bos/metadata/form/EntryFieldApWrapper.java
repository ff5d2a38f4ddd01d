// Stand-in for the host platform (kd.bos): wraps an entry field control's metadata to build its
// runtime control.
package kd.bos.metadata.form;

import kd.bos.metadata.form.control.EntryFieldAp;

public class EntryFieldApWrapper {
    private EntryFieldAp srcAp;

    public EntryFieldAp getSrcAp() {
        return srcAp;
    }

    public void setSrcAp(EntryFieldAp srcAp) {
        this.srcAp = srcAp;
    }

    /** Drops what it cached of the form's metadata. */
    public void clearFormMetadata() {
    }
}
