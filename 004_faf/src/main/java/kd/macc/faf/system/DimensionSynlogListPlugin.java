/*
 * Opens the detail form for a sync log row after the syndetail operation completes. The first
 * selected row's primary key, cast to Long, is passed to faf_dimsynlogdetail as the custom
 * parameter dimlogid, and the form opens modally.
 */
package kd.macc.faf.system;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;

public class DimensionSynlogListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operKey = args.getOperateKey();
        try {
            if ("syndetail".equals(operKey)) {
                ListSelectedRowCollection listSelectedData =
                    ((BillList) this.getControl("billlistap")).getSelectedRows();
                // Only the first selected row is used, even when several are selected.
                ListSelectedRow listSelectedRow = listSelectedData.get(0);
                Long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
                this.openDetailForm(primaryKeyValue);
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    private void openDetailForm(Long primaryKeyValue) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("faf_dimsynlogdetail");
        showParameter.setCustomParam("dimlogid", primaryKeyValue);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
}
