package kd.macc.faf.designer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.common.FAFUtils;

/**
 * Display-field picker of a dimension (faf_refpropsedit): lists the fields of the source entity with those already
 * shown ticked and those in use locked (they stay ticked), and returns the ticked field names as "RefProps".
 */
public class FAFRefPropsEdit extends AbstractFormPlugin {

    public static final String FORMID = "faf_refpropsedit";
    public static final String RETURN_REFPROPS = "RefProps";
    private static final String P_ENTITY = "entitynumber";
    private static final String P_SELECTED = "selectedprops";
    private static final String P_LOCKED = "lockedprops";
    private static final String ENTRY_ENTITY = "entryentity";

    public static void openF7(AbstractFormPlugin plugin, String caption, String entityNumber, List<String> selected,
            List<String> locked, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(FORMID);
        fsp.setCaption(caption);
        fsp.setCustomParam(P_ENTITY, entityNumber);
        fsp.setCustomParam(P_SELECTED, new ArrayList<>(selected));
        fsp.setCustomParam(P_LOCKED, new ArrayList<>(locked));
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String entityNumber = fsp.getCustomParam(P_ENTITY);
        List<String> selected = FAFUtils.cast(fsp.getCustomParam(P_SELECTED));
        List<String> locked = FAFUtils.cast(fsp.getCustomParam(P_LOCKED));
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        for (IDataEntityProperty field : EntityMetadataCache.getDataEntityType(entityNumber).getFields().values()) {
            int row = this.getModel().createNewEntryRow(ENTRY_ENTITY);
            String name = field.getName();
            this.getModel().setValue("fieldnumber", name, row);
            this.getModel().setValue("fieldname", field.getDisplayName() == null ? name : field.getDisplayName().toString(), row);
            this.getModel().setValue("select", selected.contains(name) || locked.contains(name), row);
            if (locked.contains(name)) {
                this.getView().setEnable(Boolean.FALSE, row, "select");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        List<String> locked = FAFUtils.cast(this.getView().getFormShowParameter().getCustomParam(P_LOCKED));
        List<String> refProps = new ArrayList<>();
        for (DynamicObject row : this.getModel().getEntryEntity(ENTRY_ENTITY)) {
            String name = row.getString("fieldnumber");
            if (row.getBoolean("select") || locked.contains(name)) {
                refProps.add(name);
            }
        }
        Map<String, Object> returnData = new HashMap<>();
        returnData.put(RETURN_REFPROPS, refProps);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
