// Stand-in for the host platform (kd.bos): the attachment panel, a control the user uploads files to.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }
}
