/*
 * Keeps a dimension sync configuration form consistent while it is edited and saved. Both source
 * pickers open as single-select lookups. Changing the field type clears both sources and blanks
 * fieldnumber and fieldproperty. Picking a source rewrites those two fields from the selected
 * rows. On save, a Basedata type may have at most one source, and that entity must expose a
 * modifytime property; an Assistant type may have at most one source. Otherwise the save is
 * cancelled with a tip.
 */
package kd.macc.faf.system;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;
import kd.macc.faf.qfilter.EntityTypeWrapper;

public class DimensionSynFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String FIELD_DIMENSIONSOURCE = "dimensionsource";
    private static final String FIELD_ASSISTANTSOURCE = "assistantsource";
    @Override
    public void registerListener(EventObject evt) {
        // Routes the lookup of both source fields to beforeF7Select below; each control is cast to
        // MulBasedataEdit.
        MulBasedataEdit dimensionSource = (MulBasedataEdit) this.getControl(FIELD_DIMENSIONSOURCE);
        dimensionSource.addBeforeF7SelectListener(this);
        MulBasedataEdit assistantSource = (MulBasedataEdit) this.getControl(FIELD_ASSISTANTSOURCE);
        assistantSource.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        switch (key) {
            case FIELD_DIMENSIONSOURCE:
            case FIELD_ASSISTANTSOURCE:
                // The list opened for either source field allows one row only, even though the
                // fields are multi-basedata; beforeDoOperation still rejects more than one on
                // save.
                ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
                showParam.setMultiSelect(false);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IDataModel model = this.getModel();
        String propName = args.getProperty().getName();
        ChangeData[] valueSet = args.getChangeSet();
        // Only the first change entry is read; for the source fields its new value is the whole
        // selected collection, which is cast below.
        Object propValue = valueSet[0].getNewValue();

        try {
            // The field type key is matched ignoring case, while the source keys are matched
            // exactly.
            if ("fieldtype".equalsIgnoreCase(propName)) {
                model.setValue("dimensionsource", null);
                model.setValue("assistantsource", null);
                // A single space is written here rather than null.
                model.setValue("fieldnumber", " ");
                model.setValue("fieldproperty", " ");
            } else if ("dimensionsource".equals(propName) || "assistantsource".equals(propName)) {
                StringBuilder numberStr = new StringBuilder();
                StringBuilder nameStr = new StringBuilder();
                MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection) propValue;
                // 拼接所选基础资料的编码和名称，以逗号分隔
                for (DynamicObject dy : collection) {
                    // Each row adds its referenced entry id to the number list and that entry's
                    // name to the name list, so entries a and b give "a,b" and their names joined
                    // the same way.
                    numberStr.append(dy.getString("fbasedataid_id")).append(",");
                    nameStr.append(dy.getDynamicObject("fbasedataid").getString("name")).append(",");
                }
                // Both strings end with a trailing comma that substring drops, which is only valid
                // when at least one row was appended; an empty selection writes single spaces
                // instead.
                if (!collection.isEmpty()) {
                    model.setValue("fieldnumber", numberStr.substring(0,numberStr.length()-1));
                    model.setValue("fieldproperty", nameStr.substring(0,nameStr.length()-1));
                } else {
                    model.setValue("fieldnumber", " ");
                    model.setValue("fieldproperty", " ");
                }
            }
        } catch (Exception e) {
            // Any failure, including a failed cast of the new value, is rethrown through the
            // shared helper.
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        IDataModel model = this.getModel();
        try {
            Object dimensionsource = model.getValue("dimensionsource");
            Object assistantsource = model.getValue("assistantsource");
            Object fieldtype = model.getValue("fieldtype");
            FormOperate operate = (FormOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            // The values are read first, but only the save operation is checked; every other
            // operation passes unchanged.
            if (!"save".equals(operateKey)) {
                return;
            }
            // Only the types Basedata and Assistant are checked, and only when their source is
            // set; any other type or an unset source saves without checks.
            if ("Basedata".equals(fieldtype) && Objects.nonNull(dimensionsource)) {
                MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection) dimensionsource;
                if (collection.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("维度来源只能选1个。", "DimensionSynFormPlugin_0",
                        "macc-faf-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // By now the collection holds at most one entry, so the loop returns on its first
                // pass either way; an empty collection lets the save go ahead.
                for (DynamicObject entityDy : collection) {
                    EntityTypeWrapper entityTypeWrapper = new EntityTypeWrapper(entityDy.getString("fbasedataid_id"));
                    // The entity is looked up by the stored entry id, and it is accepted only if
                    // it has a modifytime property.
                    if (entityTypeWrapper.containsProperty("modifytime")) {
                        return;
                    } else {
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("不支持同步该基础资料。", "DimensionSynFormPlugin_2",
                                "macc-faf-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
            } else if ("Assistant".equals(fieldtype) && Objects.nonNull(assistantsource)) {
                MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection) assistantsource;
                // Assistant sources are only limited in count; no property check is made for them.
                if (collection.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("辅助资料来源只能选1个。", "DimensionSynFormPlugin_1",
                        "macc-faf-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }
}
