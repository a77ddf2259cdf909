package kd.macc.faf.verification;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * "Value by condition" dialog of a measure in a fetch scheme (faf_getvalbycondition): rows of "when this condition,
 * take this formula" over the fields of the source entity; returns the rows as CRValByConditions JSON with their
 * readable description.
 */
public class GetValByConditionFormPlugin extends AbstractFormPlugin {

    public static final String FORMID = "faf_getvalbycondition";
    private static final String P_CONDITION = "condition";
    private static final String P_ENTITY = "entitynumber";
    private static final String P_FIELDNODE = "fieldnode";
    private static final String ENTRY_ENTITY = "entryentity";

    /** The fields of the entity (with those of its entries when asked) as JSON: field name to display name. */
    public static String fieldNode(String entityNumber, boolean includeEntry) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> fields = includeEntry ? type.getAllFields() : type.getFields();
        Map<String, String> node = new LinkedHashMap<>();
        for (IDataEntityProperty field : fields.values()) {
            node.put(field.getName(), field.getDisplayName() == null ? field.getName() : field.getDisplayName().toString());
        }
        return JSON.toJSONString(node);
    }

    public static void openForm(String conditionJson, String entityNumber, String fieldNodeJson,
            AbstractFormPlugin plugin, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(FORMID);
        fsp.setCustomParam(P_CONDITION, conditionJson);
        fsp.setCustomParam(P_ENTITY, entityNumber);
        fsp.setCustomParam(P_FIELDNODE, fieldNodeJson);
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
        String conditionJson = this.getView().getFormShowParameter().getCustomParam(P_CONDITION);
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        if (StringUtils.isBlank(conditionJson)) {
            return;
        }
        CRValByConditions conditions = SerializationUtils.fromJsonString(conditionJson, CRValByConditions.class);
        for (CRValByCondition item : conditions.getItems()) {
            int row = this.getModel().createNewEntryRow(ENTRY_ENTITY);
            this.getModel().setValue("condition", item.getCondition().getExpression(), row);
            this.getModel().setValue("formula", item.getFormula().getExpression(), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        JSONObject fieldNode = JSON.parseObject(this.getView().getFormShowParameter().getCustomParam(P_FIELDNODE));
        CRValByConditions conditions = new CRValByConditions();
        StringBuilder desc = new StringBuilder();
        int rowIndex = 0;
        for (DynamicObject row : this.getModel().getEntryEntity(ENTRY_ENTITY)) {
            rowIndex++;
            String formula = row.getString("formula");
            if (StringUtils.isBlank(formula)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行请填写取值公式。",
                        "GetValByConditionFormPlugin_0", "macc-faf-formplugin"), rowIndex));
                return;
            }
            String condition = row.getString("condition");
            CRValByCondition item = new CRValByCondition();
            CRCondition crCondition = new CRCondition();
            crCondition.setExpression(StringUtils.isBlank(condition) ? null : condition);
            crCondition.setExprDesc(describe(condition, fieldNode));
            item.setCondition(crCondition);
            CRFormula crFormula = new CRFormula();
            crFormula.setExpression(formula);
            crFormula.setExprDesc(describe(formula, fieldNode));
            item.setFormula(crFormula);
            conditions.getItems().add(item);
            if (desc.length() > 0) {
                desc.append("; ");
            }
            if (StringUtils.isNotBlank(condition)) {
                desc.append(crCondition.getExprDesc()).append(" : ");
            }
            desc.append(crFormula.getExprDesc());
        }
        conditions.setDescription(desc.toString());
        this.getView().returnDataToParent(conditions.getItems().isEmpty() ? null : SerializationUtils.toJsonString(conditions));
        this.getView().close();
    }

    /** The expression with each field name of the source entity replaced by its display name. */
    private static String describe(String expression, JSONObject fieldNode) {
        if (StringUtils.isBlank(expression)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*").matcher(expression);
        int last = 0;
        while (m.find()) {
            sb.append(expression, last, m.start());
            String name = fieldNode == null ? null : fieldNode.getString(m.group());
            sb.append(name == null ? m.group() : name);
            last = m.end();
        }
        return sb.append(expression.substring(last)).toString();
    }
}
