// Stand-in for the Kingdee Cosmic platform's list view: a form view over the rows of its entity (billFormId); its
// operations work on the rows picked in it, and its grid is the control "billlistap".
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    public ListView(ListShowParameter parameter, IDataModel model) {
        super(parameter, model);
        BillList grid = new BillList(this);
        grid.setKey("billlistap");
        addControl(grid);
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    /**
     * The rows the list shows: its plug-ins' setFilter adds to the show parameter's filters, the stored rows passing
     * them are read, and the plug-ins' beforePackageData may change them before they are shown.
     */
    public DynamicObjectCollection showRows() {
        SetFilterEvent filterEvent = new SetFilterEvent(this, null);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.setFilter(filterEvent);
        }
        List<QFilter> filters = new ArrayList<>(List.of(
                ((ListShowParameter) getFormShowParameter()).getListFilterParameter().toArray()));
        filters.addAll(filterEvent.getCustomQFilters());
        DynamicObjectCollection pageData = new DynamicObjectCollection(
                EntityMetadataCache.getDataEntityType(getBillFormId()), null);
        for (DynamicObject row : MemoryStore.get().query(getBillFormId(), filters.toArray(new QFilter[0]))) {
            pageData.add(row);
        }
        BeforePackageDataEvent packageEvent = new BeforePackageDataEvent(this, pageData);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforePackageData(packageEvent);
        }
        return pageData;
    }

    /** The user opens a row in its bill form: the plug-ins' beforeShowBill, then the form is shown unless cancelled. */
    public boolean showBill(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getBillFormId());
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setBillStatus(BillOperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent evt = new BeforeShowBillFormEvent(this, parameter);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeShowBill(evt);
            if (evt.isCancel()) {
                return false;
            }
        }
        showForm(parameter);
        return true;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) plugin);
            }
        }
        return list;
    }
}
