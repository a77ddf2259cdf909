// Stand-in for the Kingdee Cosmic platform's BeforeF7SelectListener: hears that a reference field's look-up list (F7)
// is about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
