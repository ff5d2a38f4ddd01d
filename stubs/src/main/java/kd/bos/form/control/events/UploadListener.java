// Stand-in for the host platform (kd.bos): hears files uploaded to or removed from an attachment control.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface UploadListener extends EventListener {
    default void beforeUpload(BeforeUploadEvent evt) {
    }

    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }

    default void remove(UploadEvent evt) {
    }

    default void afterRemove(UploadEvent evt) {
    }
}
