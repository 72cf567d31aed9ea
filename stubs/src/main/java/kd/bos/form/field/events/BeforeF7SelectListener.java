// Stand-in for the Kingdee platform's BeforeF7SelectListener: hears a base data field's selection list open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
