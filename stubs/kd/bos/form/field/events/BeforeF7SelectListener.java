// Stand-in for the Kingdee platform's BeforeF7SelectListener: called before a base-data field's F7 list opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
