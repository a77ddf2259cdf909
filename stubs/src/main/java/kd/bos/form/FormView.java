// Stand-in for the Kingdee Cosmic platform's form view (the IFormView the host creates): holds the show parameter,
// the data model and the form's plug-ins, and records what it is asked to do so the start can print it.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();

    public FormView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter;
        this.model = model;
    }

    /** Attaches a plug-in: it gets this view, and hears the model's field changes. */
    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        if (model != null) {
            model.addDataModelChangeListener(plugin);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    /** What the view was asked to do, in order, e.g. "updateView entryentity". */
    public List<String> getRequests() {
        return Collections.unmodifiableList(requests);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        if (model != null && model.getDataEntityType() != null) {
            return model.getDataEntityType().getName();
        }
        return formShowParameter == null ? null : formShowParameter.getFormId();
    }

    @Override
    public void updateView(String key) {
        requests.add("updateView " + key);
    }
}
