// Stand-in for the Kingdee Cosmic platform's HyperLinkClickListener: hears the hyperlink clicks of a grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
