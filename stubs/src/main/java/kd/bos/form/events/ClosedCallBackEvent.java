// Stand-in for the Kingdee Cosmic platform's ClosedCallBackEvent: told to the plug-in named in a child form's
// CloseCallBack when the child closes, with what the child returned.
package kd.bos.form.events;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
