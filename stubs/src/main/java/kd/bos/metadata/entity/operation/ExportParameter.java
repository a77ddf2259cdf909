// Stand-in for the Kingdee Cosmic platform's ExportParameter: the export operation parameter (export by the list columns or not).
package kd.bos.metadata.entity.operation;

public class ExportParameter extends OperationParameter {

    private boolean byList;

    public boolean isByList() {
        return byList;
    }

    public void setByList(boolean byList) {
        this.byList = byList;
    }

}
