// Stand-in for the Kingdee platform's AttachmentMarkListener: hears marks set on an attachment panel's files.
package kd.bos.form.control.events;

public interface AttachmentMarkListener {
}
