/*
 * Reads and deletes pa_measure records, reports their precision, and reads their mapping to
 * external system models. Measures are selected by id or by analysis system. The mapping lookup
 * first collects an analysis system's measure ids, then queries the BCM or EPM mapping entity for
 * them. Precision lookups load measures by system and number and resolve a calculated measure
 * through the measure it references, defaulting to 2 decimals.
 */
package kd.macc.faf.helper;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.MeasureTypeEnum;

/**
 * @description: 度量Helper
 */
public class FAFMeasureHelper {

    /**
     * 加载度量
     */
    public static DynamicObject[] loadMeasure(Object[] ids){
        // Ids not found are absent, so the array can be shorter than ids, and its order follows
        // the returned map.
        Map<Object, DynamicObject> measureObj = BusinessDataServiceHelper.loadFromCache(ids, "pa_measure");

        DynamicObject[] results = measureObj.values().toArray(new DynamicObject[measureObj.size()]);

        return results;
    }

    /**
     * 根据measureId判断度量是否预置
     */
    public static boolean isDefaultPresetMeasure(Object measureId){

        // Only isdefault is loaded; the check compares its string form with "true", and a missing
        // measure counts as not preset.
        DynamicObject fafMeasureDObj = BusinessDataServiceHelper.loadSingleFromCache("pa_measure","isdefault",new QFilter("id",
            "=",measureId).toArray());

        if (fafMeasureDObj == null){
            return false;
        }
        return "true".equals(fafMeasureDObj.getString("isdefault"));
    }

    /**
     * 根据分析系统查询度量
     * @param systemId  分析系统
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection queryMeasureByAnaSystem(Object... systemId) {
        QFilter systemIdFilter = new QFilter("system", "in", systemId);
        // Preset measures are left out of the result.
        QFilter isDefaultFilter = new QFilter("isdefault", "=", Boolean.FALSE);
        return QueryServiceHelper.query("pa_measure", "id,system",
                new QFilter[]{systemIdFilter, isDefaultFilter}, null);
    }

    /**
     * 根据分析系统ids删除度量
     * @param systemId 分析系统id
     */
    public static void deleteMeasureByAnaSystemIds(Object... systemId) {
        // No isdefault condition is added, so preset and non-preset measures of these systems
        // match alike.
        DeleteServiceHelper.delete("pa_measure", new QFilter("system", "in", systemId).toArray());
    }

    /**
     * 根据分析系统查询度量映射关系表ds
     * @param anaSystemIds 分析系统id
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection queryMeasureMappingByAnaSystem(Object anaSystemIds, ImportSystemSourceTypeEnum systemSourceEnum) {
        // Measure ids are gathered with no isdefault condition, so preset measures' mappings are
        // included.
        List<Object> measureIdsOfAnaSystem =
            QueryServiceHelper.queryPrimaryKeys("pa_measure", new QFilter("system", "in", anaSystemIds).toArray(), null, -1);
        return queryMeasureMappingByMeasureIds(measureIdsOfAnaSystem, systemSourceEnum);
    }

    /**
     * 根据度量ids查询度量映射关系表ds
     * @param measureIds 度量Ids
     * @param systemSourceEnum 来源系统
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection queryMeasureMappingByMeasureIds(List<Object> measureIds,
        ImportSystemSourceTypeEnum systemSourceEnum) {
        // Both branches alias the model and entry columns to the same names (immodel,
        // entryimdimension, entrymembernumber and so on) so BCM and EPM rows are read the same
        // way; any other source type returns null.
        switch (systemSourceEnum) {
            case BCM:
                return QueryServiceHelper.query("faf_cmmeasuremapping", "measure,cmmodel immodel,entryentity.cmdimension entryimdimension,entryentity.cmdimnumber entryimdimnumber,entryentity.cmdimname entryimdimname,entryentity.membermodel entrymembermodel,entryentity.memberid entrymemberid,entryentity.membernumber entrymembernumber,entryentity.membername entrymembername",
                    new QFilter("measure", "in", measureIds).toArray(), null);
            case EPM:
                return QueryServiceHelper.query("faf_epmmeasuremapping", "measure,epmmodel immodel,entryentity.epmdimension entryimdimension,entryentity.epmdimnumber entryimdimnumber,entryentity.epmdimname entryimdimname,entryentity.membermodel entrymembermodel,entryentity.memberid entrymemberid,entryentity.membernumber entrymembernumber,entryentity.membername entrymembername",
                    new QFilter("measure", "in", measureIds).toArray(), null);
            default:
                break;
        }
        return null;
    }

    /**
     * 获取度量值精度
     * @param systemId  分析系统
     * @param measureNumber 度量编号
     * @return 度量值精度
     */
    public static int getMeasureScale(Long systemId, String measureNumber) {
        // 2 is kept when no measure with this number exists in the system.
        int scale = 2;
        Map<String, Integer> measureScaleMap = getMeasureScaleMap(systemId, Collections.singletonList(measureNumber));
        if (measureScaleMap.containsKey(measureNumber)) {
            scale = measureScaleMap.get(measureNumber);
        }
        return scale;
    }

    /**
     * 获取度量值精度集合
     * @param systemId  分析系统
     * @param measureNumberList 度量编号集合
     * @return 度量值精度Map
     */
    public static Map<String,Integer> getMeasureScaleMap(Long systemId,List<String> measureNumberList) {
        QFilter systemFilter = new QFilter("system", "=", systemId);
        QFilter numberFilter = new QFilter("number", "in", measureNumberList);
        Map<Object, DynamicObject> measuresMap = BusinessDataServiceHelper.loadFromCache("pa_measure",
                "number,precision,measuretype,measure", new QFilter[]{systemFilter, numberFilter});
        Map<String,Integer> measureScaleMap = Maps.newHashMapWithExpectedSize(measureNumberList.size());
        if(!measuresMap.isEmpty()){
            for(DynamicObject measure : measuresMap.values()){
                int scale = 2;
                // Ordinary measures use their own precision, calculation measures the precision of
                // the measure they reference, and any other type keeps 2; for example, a
                // calculation measure pointing at a measure of precision 4 maps to 4.
                switch (MeasureTypeEnum.getEnum(measure.getString("measuretype"))){
                    case ORDINARY:
                        scale = measure.getInt("precision");
                        break;
                    case CALCULATION:
                        scale = measure.getDynamicObject("measure").getInt("precision");
                        break;
                    default:
                        break;
                }
                // Numbers with no matching measure get no entry, which lets getMeasureScale keep
                // its default.
                measureScaleMap.put(measure.getString("number"),scale);
            }
        }
        return measureScaleMap;
    }

}
