// Stand-in for the Kingdee Cosmic platform's AbstractFormPlugin: the base of form plug-ins; it knows its view and
// hears the model's field changes.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;

public abstract class AbstractFormPlugin implements IDataModelChangeListener {

    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    /** A field of the form's model changed; plug-ins override to react. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }
}
