// Stand-in for the Kingdee platform's AttachmentPanel: the files shown on a form's attachment panel; the user's
// upload and remove go to its listeners (upload or remove, then afterUpload or afterRemove).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachments = new ArrayList<>();
    private final List<UploadListener> listeners = new ArrayList<>();
    private final List<AttachmentMarkListener> markListeners = new ArrayList<>();

    public AttachmentPanel(String key) {
        this.key = key;
    }

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    public void addMarkListener(AttachmentMarkListener listener) {
        markListeners.add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    /** Files put on the panel by code. */
    public void upload(List<Map<String, Object>> files) {
        attachments.addAll(files);
    }

    public void remove(Map<String, Object> file) {
        attachments.remove(file);
    }

    /** The user uploads files. */
    public void userUpload(List<Map<String, Object>> files) {
        attachments.addAll(files);
        UploadEvent e = new UploadEvent(this, files.toArray());
        listeners.forEach(l -> l.upload(e));
        listeners.forEach(l -> l.afterUpload(e));
    }

    /** The user removes a file. */
    public void userRemove(Map<String, Object> file) {
        attachments.remove(file);
        UploadEvent e = new UploadEvent(this, new Object[]{file});
        listeners.forEach(l -> l.remove(e));
        listeners.forEach(l -> l.afterRemove(e));
    }
}
