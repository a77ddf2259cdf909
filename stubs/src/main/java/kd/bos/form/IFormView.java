// Stand-in for the Kingdee Cosmic platform's IFormView: a shown form, holding its show parameter, its data model and
// its controls' state; what it is asked to show (messages, confirms, child forms) it records.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    /** The number of the entity the form edits. */
    String getEntityId();

    /** Asks the client to redraw the control (field or entry) with that key from the model. */
    void updateView(String key);

    /** Asks the client to redraw the whole form. */
    void updateView();

    /** The control with that key, or null. */
    <T extends Control> T getControl(String key);

    /** Makes the controls known to the view by their keys. */
    void createControlIndex(List<Control> controls);

    /** Controls built at run time (by the plug-ins' onGetControl) rather than by the form's design. */
    void addCustomControls(String... keys);

    /** A service of the view, e.g. its IClientViewProxy. */
    Object getService(Class<?> serviceType);

    /** The form that showed this one, or null. */
    IFormView getParentView();

    /** The shown form with that page id, or null. */
    IFormView getView(String pageId);

    /** Sends what another shown form was asked to do (e.g. by this form's plug-in) to the client. */
    void sendFormAction(IFormView view);

    /** Changes a control's design at run time (its style, content) as the map says. */
    void updateControlMetadata(String key, Map<String, Object> metadata);

    IPageCache getPageCache();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enabled, String... keys);

    /** Enables or locks fields on one entry row (-1: on every row). */
    void setEnable(Boolean enabled, int rowIndex, String... keys);

    void showMessage(String message);

    /** A message with its detail text. */
    void showMessage(String message, String detail, MessageTypes type);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    /** Shows an operation's outcome: its message and its validation errors. */
    void showOperationResult(OperationResult result);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer showTime);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue);

    /** Shows a child form; when it closes, its CloseCallBack is called back on this form's plug-ins. */
    void showForm(FormShowParameter parameter);

    /** What the form gives back to the form that showed it when it closes. */
    void returnDataToParent(Object data);

    void close();

    /** Has the client download the file at that URL. */
    void download(String url);

    /** Runs an operation of the form (beforeDoOperation, the operation, afterDoOperation). */
    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);
}
