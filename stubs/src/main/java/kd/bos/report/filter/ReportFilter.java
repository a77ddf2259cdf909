// Stand-in for the Kingdee Cosmic platform's ReportFilter: the filter panel of a report form; search runs the report's
// query with the filter's values.
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.report.ReportView;

public class ReportFilter extends Control {

    private String title;
    private IDataModel model;
    private Map<String, Object> reportFilterFieldConfig;
    private List<String> defaultHiddenFields = new ArrayList<>();
    private final List<Control> items = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public Map<String, Object> getReportFilterFieldConfig() {
        return reportFilterFieldConfig;
    }

    public void setReportFilterFieldConfig(Map<String, Object> reportFilterFieldConfig) {
        this.reportFilterFieldConfig = reportFilterFieldConfig;
    }

    public List<String> getDefaultHiddenFields() {
        return defaultHiddenFields;
    }

    public void setDefaultHiddenFields(List<String> defaultHiddenFields) {
        this.defaultHiddenFields = defaultHiddenFields;
    }

    /** The filter's field controls. */
    public List<Control> getItems() {
        return items;
    }

    /** The user searches: the report form runs its query. */
    public void search() {
        ((ReportView) getView()).search();
    }
}
