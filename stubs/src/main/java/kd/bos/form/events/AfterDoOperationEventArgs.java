// Stand-in for the Kingdee Cosmic platform's AfterDoOperationEventArgs: told to a form's plug-ins after an operation
// ran from the form (source: the FormOperate), with its result.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class AfterDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final OperationResult operationResult;
    private final ListSelectedRowCollection listSelectedData;

    public AfterDoOperationEventArgs(FormOperate source, OperationResult operationResult,
            ListSelectedRowCollection listSelectedData) {
        super(source);
        this.operationResult = operationResult;
        this.listSelectedData = listSelectedData;
    }

    public String getOperateKey() {
        return ((FormOperate) getSource()).getOperateKey();
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
