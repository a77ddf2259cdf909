/*
 * Serves as the base for dialog plugins that receive a TagTextFiledData object as a JSON custom
 * parameter named by P_DATA and respond to an OK button. getTagTextFiledData parses the parameter
 * only while the field is still null and falls back to an empty TagTextFiledData when the
 * parameter is blank. loadCustomControlMetas writes the same field whenever the event source is
 * the show parameter and the value is present. Clicking btnok calls btnOk, which does nothing here
 * and is overridden by subclasses.
 */
package kd.macc.faf.dialog;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.dto.TagTextFiledData;

public abstract class SetValueAbstractDialogPlugin extends AbstractFormPlugin {

    protected static final String P_DATA = "TagTextFiledData_json";

    private TagTextFiledData data;

    protected TagTextFiledData getTagTextFiledData() {

        try {
            if (data == null) {
                Object value = getView().getFormShowParameter().getCustomParam(P_DATA);
                // isNotBlank is applied to an Object, and the value is then cast to String. A
                // non-string parameter therefore throws and is wrapped below.
                if (StringUtils.isNotBlank(value)) {
                    data = (TagTextFiledData) SerializationUtils.fromJsonString((String) value, TagTextFiledData.class);
                } else {
                    data = new TagTextFiledData();
                }

            }
            return data;
        } catch (Exception ex) {
            // Any parse or cast error surfaces as KDBizException with the error code
            // faf.exception.
            throw new KDBizException(ex, new ErrorCode("faf.exception", "getTagTextFiledData erro: " + ex.getMessage()));

        }

    }


    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        try {
            if (e.getSource() instanceof FormShowParameter) {
                Object value = ((FormShowParameter) e.getSource()).getCustomParam(P_DATA);
                if (StringUtils.isNotBlank(value)) {
                    data = (TagTextFiledData) SerializationUtils.fromJsonString((String) value, TagTextFiledData.class);
                }
            }
        } catch (Exception ex) {
            throw new KDBizException(ex, new ErrorCode("faf.exception", "loadCustomControlMetas erro: " + ex.getMessage()));


        }

    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            btnOk();
        }

    }

    protected void btnOk() {
    }

}
