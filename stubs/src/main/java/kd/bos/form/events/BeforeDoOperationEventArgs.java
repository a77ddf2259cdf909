// Stand-in for the Kingdee Cosmic platform's BeforeDoOperationEventArgs: told to a form's plug-ins before an operation
// runs from the form (source: the FormOperate); a plug-in may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;
    private String cancelMessage;
    private final ListSelectedRowCollection listSelectedData;

    public BeforeDoOperationEventArgs(FormOperate source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData;
    }

    public String getOperateKey() {
        return ((FormOperate) getSource()).getOperateKey();
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
