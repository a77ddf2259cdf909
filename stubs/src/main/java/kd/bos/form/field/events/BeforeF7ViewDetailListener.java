// Stand-in for the Kingdee Cosmic platform's BeforeF7ViewDetailListener: hears that a reference field's row detail is
// about to open.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {

    void beforeF7ViewDetail(BeforeF7ViewDetailEvent e);
}
