// Stand-in for the Kingdee platform's BeforeFilterF7SelectListener: told before a filter row's F7 list opens.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
