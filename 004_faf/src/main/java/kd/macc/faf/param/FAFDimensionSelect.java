package kd.macc.faf.param;

import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.dto.ResultDTO;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;

/**
 * Import of BCM / EPM template dimensions into an analysis system (faf_dimensionselect): the ticked template dimensions
 * (model, template dimension, number, name) become dimensions of the system with their mapping (system, template model
 * and dimension, the dimension's member entity); returns a {@link ResultDTO} with what was saved and what was refused.
 */
public class FAFDimensionSelect extends AbstractFormPlugin {

    public static final String FORMID = "faf_dimensionselect";
    private static final String P_IMPORT_TYPE = "importType";
    private static final String P_SYSTEM = "anaSystemId";
    private static final String ENTRY_ENTITY = "entryentity";

    public static void showDimension(AbstractFormPlugin plugin, String importTypeKey, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(FORMID);
        fsp.setCustomParam(P_IMPORT_TYPE, importTypeKey);
        fsp.setCustomParam(P_SYSTEM, plugin.getView().getFormShowParameter().getCustomParam(P_SYSTEM));
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        FormShowParameter fsp = this.getView().getFormShowParameter();
        ImportSystemSourceTypeEnum sourceType = "bcm".equals(fsp.getCustomParam(P_IMPORT_TYPE))
                ? ImportSystemSourceTypeEnum.BCM : ImportSystemSourceTypeEnum.EPM;
        String prefix = sourceType == ImportSystemSourceTypeEnum.BCM ? "cm" : "epm";
        DynamicObject system = BusinessDataServiceHelper.loadSingle(fsp.getCustomParam(P_SYSTEM), "pa_anasystemsetting");
        ResultDTO result = new ResultDTO();
        StringBuilder messages = new StringBuilder();
        try {
            for (DynamicObject row : this.getModel().getEntryEntity(ENTRY_ENTITY)) {
                if (!row.getBoolean("select")) {
                    continue;
                }
                DynamicObject templateDim = row.getDynamicObject("dimid");
                DynamicObject dimension = new DynamicObject(EntityMetadataCache.getDataEntityType("pa_dimension"));
                dimension.set("number", prefix + "_" + row.getString("dimnumber").toLowerCase());
                dimension.set("name", row.getString("dimname"));
                dimension.set("system", system);
                dimension.set("dimensiontype", FAFDimensionTypeEnum.OTHER.getCode());
                dimension.set("systemsource", sourceType.getCode());
                dimension.set("dimensionsource", templateDim.getString("membermodel"));
                OperationResult saved = OperationServiceHelper.executeOperate("save", "pa_dimension",
                        new DynamicObject[]{dimension}, OperateOption.create());
                if (!saved.isSuccess()) {
                    result.setFailure(result.getFailure() + 1);
                    messages.append(messages.length() == 0 ? "" : "；").append(saved.getMessage());
                    continue;
                }
                DynamicObject mapping = new DynamicObject(EntityMetadataCache.getDataEntityType(sourceType.getDimmappingTable()));
                mapping.set("analysis_system", system.getPkValue());
                mapping.set("dimension", dimension.getPkValue());
                mapping.set(prefix + "model", row.getDynamicObject("model").getPkValue());
                mapping.set(prefix + "dimension", templateDim.getPkValue());
                mapping.set(prefix + "dimnumber", row.getString("dimnumber"));
                mapping.set(prefix + "dimname", row.getString("dimname"));
                mapping.set("membermodel", templateDim.getString("membermodel"));
                SaveServiceHelper.save(new DynamicObject[]{mapping});
                result.setSuccess(result.getSuccess() + 1);
            }
        } catch (Exception ex) {
            result.setExceptionInterrupt(true);
        }
        result.setMessage(messages.length() == 0 ? null : messages.toString());
        this.getView().returnDataToParent(result);
        this.getView().close();
    }
}
