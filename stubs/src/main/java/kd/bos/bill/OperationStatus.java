// Stand-in for the Kingdee Cosmic platform's OperationStatus: the status a form is opened in (new, edit, view).
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
