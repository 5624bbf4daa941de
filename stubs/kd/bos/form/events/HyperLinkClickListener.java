// Stand-in for the Kingdee platform's HyperLinkClickListener: hears clicks on a grid's hyperlink cells.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent event);
}
