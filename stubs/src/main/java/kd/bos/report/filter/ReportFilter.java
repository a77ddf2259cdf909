// Stand-in for the Kingdee Cosmic platform's ReportFilter: the filter panel of a report form; search runs the report's
// query with the filter's values.
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.report.ReportView;

public class ReportFilter extends Control {

    private String title;
    private IDataModel model;
    private Map<String, Object> reportFilterFieldConfig;
    private List<String> defaultHiddenFields = new ArrayList<>();
    private final List<Control> items = new ArrayList<>();
    /** The form the filter is on (as Control's, for subclasses). */
    protected IFormView view;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        this.view = view;
    }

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

    /** The user picks a saved filter scheme; it is loaded through loadQuerySchemeData by whoever stores schemes. */
    public void loadScheme(String id) {
        getView().updateView(getKey());
    }

    /** The form opens: the default scheme, if the user has one, is loaded. */
    public void initDefaultQueryScheme() {
        getView().updateView(getKey());
    }

    /** A scheme's values are put in the filter: each field of the scheme the form also has. */
    public void loadQuerySchemeData(DynamicObject scheme, FilterInfo filterInfo) {
        IDataModel target = model != null ? model : getView().getModel();
        for (IDataEntityProperty property : scheme.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (target.getDataEntityType().getProperties().get(name) != null && scheme.get(name) != null) {
                target.setValue(name, scheme.get(name));
                if (filterInfo != null) {
                    filterInfo.addFilterItem(name, scheme.get(name));
                }
            }
        }
    }

    /** The user resets the filter: its fields are emptied. */
    public void reset(Map<String, Object> map) {
        IDataModel target = model != null ? model : getView().getModel();
        for (Control item : items) {
            if (target.getDataEntityType().getProperties().get(item.getKey()) != null) {
                target.setValue(item.getKey(), null);
            }
        }
        getView().updateView(getKey());
    }
}
