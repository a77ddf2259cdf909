// Stand-in for the Kingdee Cosmic platform's BillOperationStatus: the status a bill (or base data) form opens in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW,
    EDIT,
    VIEW,
    AUDIT,
    SUBMIT
}
