// Stand-in for the Kingdee Cosmic platform's CloseCallBack: whom to call back (plug-in class, action id) when a
// shown child form closes.
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {

    private static final long serialVersionUID = 1L;

    private String className;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public CloseCallBack(Object plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }

    @Override
    public String toString() {
        return actionId;
    }
}
