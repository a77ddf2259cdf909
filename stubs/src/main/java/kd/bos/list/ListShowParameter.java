// Stand-in for the Kingdee Cosmic platform's ListShowParameter: the show parameter of a list; a look-up list is
// opened to pick rows (F7) rather than to maintain them.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.tree.TreeFilterParameter;

public class ListShowParameter extends FormShowParameter {

    private boolean lookUp;
    private boolean multiSelect = true;
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final List<Object> selectedRows = new ArrayList<>();
    private long useOrgId;
    private TreeFilterParameter treeFilterParameter;

    /** The filter on the group tree beside the list. */
    public TreeFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public void setTreeFilterParameter(TreeFilterParameter treeFilterParameter) {
        this.treeFilterParameter = treeFilterParameter;
    }

    private boolean f7ClickByFilter;

    public boolean isF7ClickByFilter() {
        return f7ClickByFilter;
    }

    /** Whether a tree node click in the F7 filters the list (instead of moving in the tree). */
    public void setF7ClickByFilter(boolean f7ClickByFilter) {
        this.f7ClickByFilter = f7ClickByFilter;
    }

    /** The org the list is used for. */
    public long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** The entity whose rows the list shows. */
    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /** The rows shown picked when the list opens. */
    public List<Object> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRow(Object pk) {
        selectedRows.clear();
        selectedRows.add(pk);
    }

    public void setSelectedRows(Object[] pks) {
        selectedRows.clear();
        selectedRows.addAll(Arrays.asList(pks));
    }

    @Override
    public String toString() {
        String s = super.toString();
        return billFormId == null ? s : s + " of " + billFormId;
    }
}
