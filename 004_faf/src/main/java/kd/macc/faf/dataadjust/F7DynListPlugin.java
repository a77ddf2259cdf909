/*
 * List plugin for an F7 selection list. After binding it hides the selected-rows panel. Before a
 * click on "btnok" takes effect, it cancels the click and shows a tip when too many rows are
 * selected.
 */
package kd.macc.faf.dataadjust;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.util.CollectionUtils;

public class F7DynListPlugin extends AbstractListPlugin{

    /**
     * This is an inclusive upper bound: exactly 1000 selected rows pass, and 1001 rows are
     * refused.
     */
    private static final int MAX_ADJSUTENTRY_ROW = 1000;

    @Override
    public void registerListener(EventObject e) {
        Button button = this.getControl("btnok");
        button.addClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        this.getView().setVisible(false, "f7selectedlistap");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // An empty selection is not checked here; only counts above the limit cancel the click.
        if("btnok".equals(((Button)evt.getSource()).getKey()) && CollectionUtils.isNotEmpty(selectedRows) && selectedRows.size()>MAX_ADJSUTENTRY_ROW){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("所选数据不能超过%1$d行。", "F7DynListPlugin_0", "fi-pa-formplugin"),
                    MAX_ADJSUTENTRY_ROW));
            evt.setCancel(true);
        }
    }
}
