// Stand-in for the Kingdee Cosmic platform's ListColumnAp: a column of a list grid on one field.
package kd.bos.metadata.list;

import kd.bos.list.IListColumnAp;
import kd.bos.metadata.form.ControlAp;

public class ListColumnAp extends ControlAp<Object> implements IListColumnAp {

    private String listFieldId;
    private String seqColumnType;
    private String order;
    private String columnOrderAndFilter;
    private boolean hyperlink;

    public String getListFieldId() {
        return listFieldId;
    }

    public void setListFieldId(String listFieldId) {
        this.listFieldId = listFieldId;
    }

    public String getSeqColumnType() {
        return seqColumnType;
    }

    public void setSeqColumnType(String seqColumnType) {
        this.seqColumnType = seqColumnType;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getColumnOrderAndFilter() {
        return columnOrderAndFilter;
    }

    public void setColumnOrderAndFilter(String columnOrderAndFilter) {
        this.columnOrderAndFilter = columnOrderAndFilter;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

}
