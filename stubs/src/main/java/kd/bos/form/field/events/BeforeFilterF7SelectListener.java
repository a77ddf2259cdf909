// Stand-in for the Kingdee Cosmic platform's BeforeFilterF7SelectListener: hears that a filter column's F7 is about to
// open.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
