// Stand-in for the Kingdee Cosmic platform's AbstractReportFormPlugin: the base of report form plug-ins; it hears the
// report's query (verify, before, the rows, after) and the cells and columns about to be shown.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.ReportView;
import kd.bos.report.events.SortAndFilterEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    /** The report's last query. */
    public ReportQueryParam getQueryParam() {
        return ((ReportView) super.getView()).getQueryParam();
    }

    /** Whether the query may run; a plug-in refuses by returning false. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    /** The values of a filter scheme (or of the opening parameters) have been put in the filter. */
    public void afterSetModelValue(DynamicObject scheme) {
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    /** The rows the query gave for a grid, before they are shown; a plug-in may change them. */
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    /** A cell is about to be shown; a plug-in may give its text. */
    public void packageData(PackageDataEvent e) {
    }

    /** Which columns the user may sort and filter by; a plug-in may change them. */
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }
}
