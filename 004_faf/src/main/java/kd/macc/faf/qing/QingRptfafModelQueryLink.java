/*
 * Qing hyperlink handler that opens the model query report of an analysis model, filtered by
 * dimension values. jump loads the model from the system and model numbers. parseKeyVal then turns
 * the key and value parameters into a map from dimension id to value text, using the model's
 * dimension entries to translate dimension numbers into ids. getDimensions loads those dimensions,
 * and each value is converted by its dimension's primary key type and added as an equals condition
 * on the dimension number, on top of collectstatus = 1. The finished filter goes to
 * FAFModelQueryRptPlugin.openBy.
 */
package kd.macc.faf.qing;

import com.alibaba.fastjson.JSONArray;
import com.kingdee.bos.qing.api.customtable.interfaces.CustomHyperLinkAccessor;
import com.kingdee.bos.qing.api.customtable.model.CustomHyperParam;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.fas.FAFIndexBusinessHelper;

public class QingRptfafModelQueryLink implements CustomHyperLinkAccessor {

    private static final Log logger = LogFactory.getLog(QingRptfafModelQueryLink.class);

    /**
     * 入参值：
     */
    private static final String P_SYSTEM = "p1_system";
    private static final String P_MODEL = "p2_model";

    private static final String P_PARAMKEY = "p3_number";
    private static final String P_PARAMVALUE = "p4_value";

    @Override
    public Map<String, CustomHyperParam> initParams() {
        Map<String, CustomHyperParam> map = new LinkedHashMap<String, CustomHyperParam>();
        map.put(QingRptfafModelQueryLink.P_SYSTEM, builParam(QingRptfafModelQueryLink.P_SYSTEM, ResManager.loadKDString(
                "分析体系.编号", "QingRptfafModelQueryLink_0", "macc-faf-formplugin")));
        map.put(QingRptfafModelQueryLink.P_MODEL, builParam(QingRptfafModelQueryLink.P_MODEL, ResManager.loadKDString("分析模型.编号",
                "QingRptfafModelQueryLink_1", "macc-faf-formplugin")));

        map.put(QingRptfafModelQueryLink.P_PARAMKEY, builParam(QingRptfafModelQueryLink.P_PARAMKEY,
                ResManager.loadKDString("过滤条件.维度编号", "QingRptfafModelQueryLink_2", "macc-faf-formplugin")));
        map.put(QingRptfafModelQueryLink.P_PARAMVALUE, builParam(QingRptfafModelQueryLink.P_PARAMVALUE,
                ResManager.loadKDString("过滤条件.维度值", "QingRptfafModelQueryLink_3", "macc-faf-formplugin")));
        return map;
    }

    @Override
    public void jump(Map<String, CustomHyperParam> params, Map<String, Object> context) {
        IFormView view = (IFormView) context.get("view");
        try {
            Object systemnumber = params.get(QingRptfafModelQueryLink.P_SYSTEM).getValue();
            Object modelnumber = params.get(QingRptfafModelQueryLink.P_MODEL).getValue();
            QFilter filter = new QFilter("analysis_system.number", "=", systemnumber).and("number", "=", modelnumber);
            // Both numbers must match, so the model is searched within the given system only.
            DynamicObject dyModel = BusinessDataServiceHelper.loadSingle("pa_analysismodel", filter.toArray());
            if (dyModel == null) {
                view.showTipNotification(String.format(ResManager.loadKDString("分析模型“%1$s”不存在。",
                        "QingRptfafModelQueryLink_4", "macc-faf-formplugin"), modelnumber));
                return;
            }
            // Throws for an unknown dimension number; the catch below reports it.
            Map<Object, String> filterParams = parseKeyVal(dyModel, params);
            logger.info("[faf] qingrpt query params" + filterParams);
            // Dimensions are fetched by the ids from parseKeyVal and looked up by the same ids in
            // the loop.
            Map<Object, DynamicObject> dimensions = getDimensions(filterParams.keySet());
            // Every query is limited to rows with collectstatus 1 before the dimension conditions
            // are chained onto it with and.
            QFilter qFilter = new QFilter("collectstatus", "=", 1);
            Set<Map.Entry<Object, String>> entries = filterParams.entrySet();
            for (Map.Entry<Object, String> entry : entries) {
                DynamicObject dimension = dimensions.get(entry.getKey());
                Class<?> primaryKeyType = FAFIndexBusinessHelper.getDimensionPrimaryKeyType(dimension);
                // Date keys need the English text pattern below; a ParseException falls through to
                // the catch.
                if (primaryKeyType == java.util.Date.class) {
                    Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).parse(entry.getValue());
                    qFilter.and(dimension.getString("number"), "=", date);
                } else if (primaryKeyType == Long.class) {
                    String value = entry.getValue();
                    // The text null maps to 0; any other non-numeric text throws
                    // NumberFormatException.
                    if (!StringUtils.equals("null", value)) {
                        qFilter.and(dimension.getString("number"), "=", Long.valueOf(value));
                    } else {
                        qFilter.and(dimension.getString("number"), "=", Long.valueOf(0));
                    }
                } else if (primaryKeyType == String.class) {
                    qFilter.and(dimension.getString("number"), "=", entry.getValue());
                }
            }
            FAFModelQueryRptPlugin.openBy(view, dyModel.getPkValue(), qFilter);
        } catch (Exception ex) {
            logger.error("faf link query data erro", ex);
            view.showErrorNotification(
                    String.format(ResManager.loadKDString("入参解析发生错误，请检查报表配置信息： %s。", "QingRptfafModelQueryLink_5", "macc-faf-formplugin"),
                            ex.getMessage()));
        }
    }

    /**
     * Returns a map from primary key to dimension, loaded through the cache helper.
     */
    private Map<Object, DynamicObject> getDimensions(Set<Object> pkvalueSet) {
        return BusinessDataServiceHelper.loadFromCache(pkvalueSet.toArray(), "pa_dimension");
    }

    private Map<Object, String> parseKeyVal(DynamicObject dyModel, Map<String, CustomHyperParam> params) {
        DynamicObjectCollection dEntrys = dyModel.getDynamicObjectCollection("dimension_entry");
        // Maps each dimension number in the model to its dimension id; duplicate numbers make
        // toMap throw IllegalStateException, which jump reports.
        Map<String, Object> collect = dEntrys.stream().collect(
                Collectors.toMap(dyn -> dyn.getString("dimension.number"), dyn -> dyn.get("dimension.id")));
        Map<Object, String> filterParams = new LinkedHashMap<>();
        Object keyObj = params.get(QingRptfafModelQueryLink.P_PARAMKEY).getValue();
        Object valObj = params.get(QingRptfafModelQueryLink.P_PARAMVALUE).getValue();
        // A single string key takes the whole value as text.
        if (keyObj instanceof String) {
            filterParams.put(collect.get(keyObj), String.valueOf(valObj));
        } else {
            JSONArray arrKey = (JSONArray) keyObj;
            for (int i = 0; i < arrKey.size(); i++) {
                String key = arrKey.getJSONObject(i).getString("_value");
                // Example: keys [a, b, c] with values [1, 2] keep a and b and skip c; an unknown
                // key among the paired ones throws.
                if (valObj instanceof JSONArray) {
                    JSONArray arrVal = (JSONArray) valObj;
                    if (arrVal.size() <= i) {
                        continue;
                    }
                    String val = arrVal.getJSONObject(i).getString("_value");
                    if (collect.containsKey(key)) {
                        filterParams.put(collect.get(key), val);
                    } else {
                        throw new KDBizException(String.format(ResManager.loadKDString("入参错误，“%s” 不存在。",
                                "QingRptfafModelQueryLink_6", "macc-faf-formplugin"), key));
                    }
                } else if (i == 0) {
                    filterParams.put(collect.get(key), String.valueOf(valObj));
                }
            }
        }
        return filterParams;
    }

    private CustomHyperParam builParam(String name, String alias) {
        CustomHyperParam param = new CustomHyperParam(name, alias, true);
        param.setParamType(CustomHyperParam.ParamType.String_Type);
        return param;
    }
}
