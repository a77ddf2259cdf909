// Stand-in for the Kingdee Cosmic platform's LoadCustomControlMetasArgs: told to a form's plug-ins while the form
// loads its controls (source: the form's show parameter).
package kd.bos.form.events;

import java.util.EventObject;

public class LoadCustomControlMetasArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }
}
