// Stand-in for the Kingdee Cosmic platform's BillShowParameter: the show parameter of a bill form, with the stored row
// it opens (its primary key) and the bill status.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    @Override
    public String toString() {
        return pkId == null ? super.toString() : super.toString() + " pk " + pkId;
    }
}
