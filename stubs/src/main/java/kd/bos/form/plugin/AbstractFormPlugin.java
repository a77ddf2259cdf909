// Stand-in for the Kingdee Cosmic platform's AbstractFormPlugin: the base of form plug-ins. It knows its view, hears
// the model's field changes, and gets the host's form events (each does nothing until a plug-in overrides it).
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

public abstract class AbstractFormPlugin implements IDataModelChangeListener, ClickListener {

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

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    /** The control with that key on the form, or null. */
    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** Makes this plug-in hear the clicks of those controls (buttons). */
    public void addClickListeners(String... keys) {
        ((FormView) view).addClickListener(this, keys);
    }

    /** Makes this plug-in hear the item clicks of those toolbars. */
    public void addItemClickListeners(String... keys) {
        ((FormView) view).addItemClickListener(this, keys);
    }

    /** Before the form opens; a plug-in may cancel the opening. */
    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void afterCopyData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    /** The host asks for the entity type of the form's model; a plug-in may set a new one (with run-time fields). */
    public void getEntityType(kd.bos.entity.datamodel.events.GetEntityTypeEventArgs e) {
    }

    /** A field of the form's model changed; plug-ins override to react. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    /** A control this plug-in listens to is about to be clicked (source: the control); the plug-in may cancel. */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
    }

    /** A control this plug-in listens to was clicked (source: the control). */
    @Override
    public void click(EventObject evt) {
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    /** The user answered a confirm box this plug-in asked for. */
    public void confirmCallBack(MessageBoxClosedEvent evt) {
    }

    /** The form was asked for a control its design does not hold; the plug-in may supply it. */
    public void onGetControl(OnGetControlArgs e) {
    }

    /** The form is about to close; the plug-in may cancel. */
    public void beforeClosed(BeforeClosedEvent e) {
    }

    /** A child form this plug-in showed was closed. */
    public void closedCallBack(ClosedCallBackEvent evt) {
    }
}
