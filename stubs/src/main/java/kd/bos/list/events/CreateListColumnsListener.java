// Stand-in for the Kingdee Cosmic platform's CreateListColumnsListener: hears a list's grid creating its columns (and
// may change them).
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {

    void createListColumns(BeforeCreateListColumnsArgs args);
}
