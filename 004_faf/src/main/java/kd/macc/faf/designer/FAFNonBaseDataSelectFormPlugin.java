package kd.macc.faf.designer;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.designer.field.DefaultCombo;
import kd.macc.faf.designer.field.DefaultDate;
import kd.macc.faf.designer.field.DefaultField;
import kd.macc.faf.designer.field.DefaultText;

/**
 * Default-value page of a dimension that is not base data: shows the text, date or enum field the default value needs,
 * filled with the current value, and returns the value entered as a {@link DefaultField} of the same kind.
 */
public class FAFNonBaseDataSelectFormPlugin extends AbstractFormPlugin {

    public static final String FORMID = "faf_nonbasedataselect";
    public static final String ACTION_ID = "NonBaseDataDimension";
    private static final String P_DEFAULT_FIELD = "defaultfield";
    private static final String FIELD_TEXT = "textvalue";
    private static final String FIELD_DATE = "datevalue";
    private static final String FIELD_COMBO = "combovalue";

    public static void openDefaultValueFillingPage(AbstractFormPlugin plugin, DefaultField defaultField) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(FORMID);
        fsp.setCustomParam(P_DEFAULT_FIELD, defaultField);
        fsp.setCloseCallBack(new CloseCallBack(plugin, ACTION_ID));
        plugin.getView().showForm(fsp);
    }

    private DefaultField getDefaultField() {
        return this.getView().getFormShowParameter().getCustomParam(P_DEFAULT_FIELD);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DefaultField defaultField = getDefaultField();
        this.getView().setVisible(Boolean.FALSE, FIELD_TEXT, FIELD_DATE, FIELD_COMBO);
        switch (defaultField.getType()) {
            case TEXT:
                this.getView().setVisible(Boolean.TRUE, FIELD_TEXT);
                this.getModel().setValue(FIELD_TEXT, ((DefaultText) defaultField).getValue());
                break;
            case DATE:
                this.getView().setVisible(Boolean.TRUE, FIELD_DATE);
                this.getModel().setValue(FIELD_DATE, ((DefaultDate) defaultField).getDate());
                break;
            case COMBO:
                DefaultCombo combo = (DefaultCombo) defaultField;
                List<ComboItem> items = new ArrayList<>();
                for (Map.Entry<String, String> entry : combo.getComboEnumMap().entrySet()) {
                    items.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
                }
                ComboEdit comboEdit = this.getControl(FIELD_COMBO);
                if (comboEdit != null) {
                    comboEdit.setComboItems(items);
                }
                this.getView().setVisible(Boolean.TRUE, FIELD_COMBO);
                this.getModel().setValue(FIELD_COMBO, combo.getValue());
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            DefaultField defaultField = getDefaultField();
            DefaultField returnData;
            switch (defaultField.getType()) {
                case DATE:
                    returnData = new DefaultDate((Date) this.getModel().getValue(FIELD_DATE));
                    break;
                case COMBO:
                    returnData = new DefaultCombo((String) this.getModel().getValue(FIELD_COMBO),
                            ((DefaultCombo) defaultField).getComboEnumMap());
                    break;
                default:
                    returnData = new DefaultText((String) this.getModel().getValue(FIELD_TEXT));
            }
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
