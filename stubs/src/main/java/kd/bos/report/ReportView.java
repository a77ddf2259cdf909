// Stand-in for the Kingdee Cosmic platform's report form view: a form view with a filter (its model's head fields) and
// a report list ("reportlistap"); search asks the report's form plug-ins, runs the query and shows its rows.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView implements IReportView {

    private final ReportList reportList = new ReportList();
    private final ReportFilter reportFilter = new ReportFilter();
    private boolean reportFilterAsked;
    private ReportQueryParam queryParam;
    private Function<ReportQueryParam, DynamicObjectCollection> query = p -> new DynamicObjectCollection();

    public ReportView(ReportShowParameter parameter, IDataModel model) {
        super(parameter, model);
        reportList.setKey("reportlistap");
        addControl(reportList);
        reportFilter.setKey("reportfilterap");
        reportFilter.setView(this);
        reportFilter.setModel(model);
        queryParam = parameter.getQueryParam();
    }

    /**
     * The control with that key; the filter panel ("reportfilterap") is offered to the plug-ins' onGetControl the first
     * time it is asked for, and a plug-in may put its own filter panel in its place.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if ("reportfilterap".equals(key) && !reportFilterAsked) {
            reportFilterAsked = true;
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            args.setControl(reportFilter);
            for (AbstractFormPlugin plugin : new ArrayList<>(getPlugins())) {
                plugin.onGetControl(args);
            }
            addControl(args.getControl());
            return (T) args.getControl();
        }
        return super.getControl(key);
    }

    /** The report's query: the rows it gives for a query parameter (the report's list-data plug-in, as metadata names it). */
    public void setQuery(Function<ReportQueryParam, DynamicObjectCollection> query) {
        this.query = query;
    }

    /** The last query run (or the one the report opened with). */
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /**
     * Runs the report's query with the filter's values (every head field of the model, empty or not; a multi-select
     * field gives the rows picked in it): the plug-ins' verifyQuery (one may refuse), beforeQuery, the query,
     * processRowData on its rows, afterQuery. False when refused.
     */
    public boolean search() {
        ReportQueryParam param = new ReportQueryParam();
        FilterInfo filter = new FilterInfo();
        DynamicObject head = getModel().getDataEntity();
        for (IDataEntityProperty p : new ArrayList<>(getModel().getDataEntityType().getProperties())) {
            if (p instanceof MulBasedataProp && head.get(p.getName()) instanceof DynamicObjectCollection) {
                DynamicObjectCollection picked = new DynamicObjectCollection();
                head.getDynamicObjectCollection(p.getName()).forEach(r -> picked.add(r.getDynamicObject("fbasedataid")));
                filter.addFilterItem(p.getName(), picked);
            } else if (!isEntry(p.getName())) {
                filter.addFilterItem(p.getName(), head.get(p.getName()));
            }
        }
        param.setFilter(filter);
        if (getFormShowParameter() instanceof ReportShowParameter
                && ((ReportShowParameter) getFormShowParameter()).getQueryParam() != null) {
            ReportQueryParam opened = ((ReportShowParameter) getFormShowParameter()).getQueryParam();
            param.getCustomParam().putAll(opened.getCustomParam());
            // the report opened with a query (a link): its filter items stand where the filter panel has no value
            for (kd.bos.entity.report.FilterItemInfo item : opened.getFilter().getFilterItems()) {
                Object value = filter.getValue(item.getPropName());
                if (value == null || value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty()) {
                    filter.addFilterItem(item.getPropName(), item.getValue());
                }
            }
        }
        queryParam = param;
        List<AbstractReportFormPlugin> plugins = reportPlugins();
        for (AbstractReportFormPlugin plugin : plugins) {
            if (!plugin.verifyQuery(param)) {
                return false;
            }
        }
        query(param, plugins);
        return true;
    }

    /** The report's refresh runs its last query again, with the plug-ins' beforeQuery and afterQuery, and shows its rows anew. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        OperationResult result = super.invokeOperation(operateKey, option);
        if ("refresh".equals(operateKey) && result.isSuccess() && queryParam != null) {
            query(queryParam, reportPlugins());
        }
        return result;
    }

    /** The plug-ins' beforeQuery, the query shown, the page's query parameter kept, the plug-ins' afterQuery. */
    private void query(ReportQueryParam param, List<AbstractReportFormPlugin> plugins) {
        plugins.forEach(p -> p.beforeQuery(param));
        show(param, plugins);
        reportList.getReportCache().setReportQueryParam(getPageCache().getPageId(), param);
        plugins.forEach(p -> p.afterQuery(param));
    }

    /** Runs the query and shows its rows, as the plug-ins' processRowData leaves them. */
    private void show(ReportQueryParam param, List<AbstractReportFormPlugin> plugins) {
        DynamicObjectCollection rows = query.apply(param);
        plugins.forEach(p -> p.processRowData(reportList.getKey(), rows, param));
        reportList.setRows(rows);
    }

    private boolean isEntry(String key) {
        return getModel().getDataEntityType().getProperties().get(key) instanceof kd.bos.entity.property.EntryProp;
    }

    public ReportList getReportList() {
        return reportList;
    }

    /** The rows shown, as a plain list. */
    public List<DynamicObject> getRows() {
        return new ArrayList<>(reportList.getRows());
    }

    private List<AbstractReportFormPlugin> reportPlugins() {
        List<AbstractReportFormPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                list.add((AbstractReportFormPlugin) plugin);
            }
        }
        return list;
    }
}
