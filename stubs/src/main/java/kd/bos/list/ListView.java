// Stand-in for the Kingdee Cosmic platform's list view: a form view over the rows of its entity (billFormId); its
// operations work on the rows picked in it, and its grid is the control "billlistap".
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    public ListView(ListShowParameter parameter, IDataModel model) {
        super(parameter, model);
        BillList grid = new BillList(this);
        grid.setKey("billlistap");
        addControl(grid);
        ListGridView gridView = new ListGridView();
        gridView.setKey("gridview");
        addControl(gridView);
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    /** The list form's entity: bos_list (the rows it shows are the bill's, getBillFormId). */
    @Override
    public String getEntityId() {
        return "bos_list";
    }

    /** A list's operations run on its bill's rows. */
    @Override
    protected String operationEntityId() {
        return getBillFormId();
    }

    /**
     * The rows of the list's page: its plug-ins' setFilter adds to the show parameter's filters, the data provider
     * (the list's own, or one a plug-in gives in beforeCreateListDataProvider) reads the page, and the plug-ins'
     * beforePackageData may change the rows before they are shown.
     */
    public DynamicObjectCollection showRows() {
        SetFilterEvent filterEvent = new SetFilterEvent(this, null);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.setFilter(filterEvent);
        }
        List<QFilter> filters = new ArrayList<>(List.of(
                ((ListShowParameter) getFormShowParameter()).getListFilterParameter().toArray()));
        filters.addAll(filterEvent.getCustomQFilters());
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListDataProvider(providerArgs);
        }
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider()
                : new ListDataProvider();
        provider.setEntityId(getBillFormId());
        provider.setQFilters(filters);
        BillList grid = getControl("billlistap");
        int pageRows = grid.getEntryState().getPageRows();
        DynamicObjectCollection pageData = provider.getData((grid.getEntryState().getCurrentPageIndex() - 1) * pageRows,
                pageRows);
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
