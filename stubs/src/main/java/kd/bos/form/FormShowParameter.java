// Stand-in for the Kingdee Cosmic platform's FormShowParameter: what form to show, for which application, in which status.
package kd.bos.form;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

    private String formId;
    private String appId;
    private OperationStatus status = OperationStatus.ADDNEW;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
