// Stand-in for the Kingdee Cosmic platform's ControlAp: the design-time layout of a form control; T is the runtime
// control it becomes.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp<T> {

    private String id;
    private String key;
    private LocaleString name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
