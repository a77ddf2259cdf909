// Stand-in for the Kingdee Cosmic platform's SearchEnterListener: hears the text entered in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent evt);
}
