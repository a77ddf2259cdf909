/*
 * Wraps one dimension entry of a get-value model and serves two purposes: building modeler query
 * filters from in, not-in and variable conditions, and translating returned dimension values into
 * target values. When the dimension targets a base data entity and a link field is set, returned
 * values are resolved to primary keys by querying that entity. In the other direction, filter
 * values given as keys are turned back into link field values. Both directions share the valToPk
 * and pkToVal caches, so a value or key found once is reused for later rows and filters. transfer
 * does nothing until QingDimensionMapFunc has set both field indexes.
 */
package kd.macc.faf.bservice.getv.qing;

import com.alibaba.fastjson.JSON;
import com.kingdee.bos.qing.modeler.api.request.ModelFilterItem;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.designer.getv.GetVDimension;
import kd.macc.faf.fas.dto.FAFDateRange;
import kd.macc.faf.fas.enums.FAFParamsCompareEnum;
import kd.macc.faf.fas.enums.FAFSystemVariableEnum;

public class QingGetVDimensionSync extends BusinessDynamic {
    private static final long serialVersionUID = -1865796649575850845L;
    /**
     * Two-way cache between link field values and base data primary keys, filled by both lookup
     * methods.
     */
    private final Map<Object,Object> valToPk = new HashMap<>(50, 1.0F);
    private final Map<Object,Object> pkToVal = new HashMap<>(50, 1.0F);
    /**
     * -1 means not yet assigned; transfer skips the row while either index is still -1.
     */
    private int targetFieldIndex = -1;
    private int sourceFieldIndex = -1;
    private GetVDimension dimension;
    private Object[] inValues;
    private Object[] notInValues;
    private Map<String, Object> variableMap;

    public QingGetVDimensionSync(DynamicObject entry) {
        super(entry);
    }

    public GetVDimension getDimension() {
        // Built from the entry's dimension_id on first use and kept for later calls.
        if (dimension == null){
            dimension = GetVDimension.create(getDynamic().get("dimension_id"));
        }
        return dimension;
    }

    public String getQingDimensionName(){
        return getDynamic().getString("qingdimensionv");
    }

    private String getQingLinkField(){
        return getDynamic().getString("linkfieldv");
    }

    public void setSourceFieldIndex(int index) {
        this.sourceFieldIndex = index;

    }

    public void setTargetFieldIndex(int index) {
        this.targetFieldIndex = index;
    }

    public void transfer(RowX row, RowX resultRowX) {
        if (targetFieldIndex == -1 || sourceFieldIndex ==-1){
            return;
        }
        Object sourceObj = row.get(sourceFieldIndex);
        GetVDimension vDimension = getDimension();
        String targetEntityname = vDimension.getTargetEntityname();
        Object targetObj;
        // With a target entity the raw value is resolved to a primary key; without one it is only
        // converted to the dimension's data type.
        if (StringUtils.isNotBlank(targetEntityname)){
            targetObj = getBasedataByPropVal(targetEntityname,getQingLinkField(), sourceObj);
        }else {
            targetObj = DataType.convertValue(getDimension().getDataType(), sourceObj);
        }
        // A null result, for example from a blank source value, falls back to the dimension
        // field's default value.
        if (targetObj == null){
            targetObj = vDimension.getDimension().getFieldDefaultValue();
        }
        resultRowX.set(targetFieldIndex,targetObj);
    }

    private Object getBasedataByPropVal(String targetEntityname, String qingLinkField, Object fieldVal){
        // Blank values map to null, which transfer then replaces with the field default.
        if (StringUtils.isBlank(fieldVal)){
            return null;
        }
        // Without a link field the value itself is taken as the key, converted to the dimension's
        // type, and no query or caching happens.
        if (StringUtils.isEmpty(qingLinkField)){
            return getDimension().getDataType().convertValue(fieldVal);
        }
        Object val = valToPk.get(fieldVal);
        if (val == null){
            // Matches the link field exactly, further narrowed by the dimension's own origin
            // filter.
            QFilter qFilter = new QFilter(qingLinkField, "=", fieldVal)
                    .and(getDimension().getDimension().getOriginQFilter(true));
            // Fetches at most two keys, which is enough to tell zero, one and several matches
            // apart.
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(targetEntityname, qFilter.toArray(), "id desc", 2);
            if (primaryKeys.isEmpty()){
                // Zero matches or several matches fail the conversion with an error naming the
                // dimension and the value.
                throw new KDBizException(String.format(ResManager.loadKDString("轻建模指标数据，维度：%1$s：%2$s，未关联到记录。", "QingGetVDimensionSync_0", "macc-faf-business", new Object[0]),getDimension().getName(),fieldVal ));
            }
            if (primaryKeys.size() > 1){
                throw new KDBizException(String.format(ResManager.loadKDString("轻建模指标数据，维度：%1$s：%2$s，关联到多条记录。", "QingGetVDimensionSync_1", "macc-faf-business", new Object[0]),getDimension().getName(),fieldVal ));
            }
            Object pk = primaryKeys.get(0);
            // Cached in both directions so later rows and later filter conversions reuse this key
            // without another query.
            valToPk.put(fieldVal,pk);
            pkToVal.put(pk,fieldVal);
            return pk;
        }
        return val;
    }

    /**
     * Reverse of getBasedataByPropVal: turns a primary key into the record's link field value by
     * loading the record from cache with only that field.
     */
    private Object getFieldValByPk(String targetEntityname, String qingLinkField, Object pk){
        Object val = pkToVal.get(pk);
        if (val == null){
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pk, targetEntityname, qingLinkField);
            Object fieldVal = dynamicObject != null ? dynamicObject.get(qingLinkField):null;
            pkToVal.put(pk,fieldVal);
            // Only non-null field values are added to valToPk.
            if (fieldVal != null){
                valToPk.put(fieldVal,pk);
            }
            return fieldVal;
        }
        return val;
    }

    public void setInValues(Object[] inValues) {
        this.inValues = inValues;
    }
    public void setNotInValues(Object[] notInValues) {
        this.notInValues = notInValues;
    }
    public void setMatchVariable(Map<String, Object> variableMap) {
        this.variableMap = variableMap;
    }

    /**
     * Builds filter items in a fixed order: in values, then not-in values, then the match
     * variable. In values on a date dimension become a date range pair; other in values become one
     * IN item whose values are translated by toQingValue.
     */
    public List<ModelFilterItem> getModelFilterItems() {
        List<ModelFilterItem> list = new ArrayList<>();
        if (inValues != null && inValues.length > 0){
            if (getDimension().getDimension().isDate()){
                fillFilterItemByDate(inValues,list);
            }else {
                ModelFilterItem item = new ModelFilterItem();
                item.setFieldName(getQingDimensionName());
                item.setCompareOp(ModelFilterItem.CompareOp.IN);
                item.setValue(toQingValue(inValues));
                list.add(item);
            }
        }
        if (notInValues != null && notInValues.length > 0){
            ModelFilterItem item = new ModelFilterItem();
            item.setFieldName(getQingDimensionName());
            item.setCompareOp(ModelFilterItem.CompareOp.NOT_IN);
            item.setValue(toQingValue(notInValues));
            list.add(item);
        }
        // comparetype chooses between a matching variable, which becomes an IN filter, and a date
        // between-and variable, which becomes a range pair; any other type raises an error.
        if (variableMap != null){
            Object comparetype = variableMap.get("comparetype");
            if (FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(comparetype)){
                list.add(createMatchFilter(variableMap.get("variable")));
            } else if (FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(comparetype)){
                Object variable = variableMap.get("variable");
                fillFilterItemByDate(variable,list);
            }else {
                throw new KDBizException("not support this type : "+ comparetype);
            }
        }
        return list;
    }

    /**
     * Adds a bracketed pair, field >= midnight of the start date AND field <= midnight of the day
     * after the end date minus 1 ms. This keeps the whole end day inside the range.
     */
    private void fillFilterItemByDate(Object variable, List<ModelFilterItem> list) {
        FAFDateRange dateRange = createBetweenAndDateRange(variable);
        if (dateRange != null){
            ModelFilterItem item = new ModelFilterItem();
            item.setLeftBrackets(1);
            item.setFieldName(getQingDimensionName());
            item.setCompareOp(ModelFilterItem.CompareOp.GREATER_EQUAL);
            LocalDate startLocalDate = dateRange.getStartLocalDate();
            // Bounds are sent as epoch milliseconds written as strings.
            item.setValue(toEpochMilli(startLocalDate)+ "");
            item.setLogicOp(ModelFilterItem.LogicOp.AND);
            list.add(item);

            ModelFilterItem item2 = new ModelFilterItem();
            item2.setFieldName(getQingDimensionName());
            item2.setCompareOp(ModelFilterItem.CompareOp.LESS_EQUAL);
            LocalDate endDate = dateRange.getEndLocalDate().plusDays(1);
            item2.setValue((toEpochMilli(endDate) - 1)+ "");
            item2.setRightBrackets(1);
            item2.setLogicOp(ModelFilterItem.LogicOp.AND);
            list.add(item2);
        }
    }

    /**
     * Gives midnight of the date in the JVM default zone as epoch milliseconds, so the bounds
     * depend on the server's time zone.
     */
    private long toEpochMilli(LocalDate date){
        ZoneId zoneId = ZoneId.systemDefault();
        ZonedDateTime zonedDateTime = date.atStartOfDay(zoneId);
        Instant instant = zonedDateTime.toInstant();
        return instant.toEpochMilli();
    }

    /**
     * Only an array is accepted. Element 0 is the start and element 1 the end, and either may be
     * null. An empty array or any non-array gives null, and then no date filter is added.
     */
    private FAFDateRange createBetweenAndDateRange(Object variable) {
        String startDate = null;
        String endDate = null;
        if (variable.getClass().isArray()){
            Object[] objs = (Object[]) variable;
            if (objs.length == 0) {
                return null;
            }
            if (objs[0] != null) {
                startDate = String.valueOf(objs[0]);
            }
            if (objs.length > 1 && objs[1] != null) {
                endDate = String.valueOf(objs[1]);
            }
            return new FAFDateRange(startDate,endDate);
        }
        return null;
    }

    /**
     * Expands the variable into a set of values through FAFSystemVariableEnum and wraps them in an
     * IN item; returns null when the set is null or empty.
     */
    private ModelFilterItem createMatchFilter(Object variable) {
        Set<?> values = FAFSystemVariableEnum.getValues(variable);
        if (values != null && !values.isEmpty()) {
            ModelFilterItem item = new ModelFilterItem();
            item.setFieldName(getQingDimensionName());
            item.setCompareOp(ModelFilterItem.CompareOp.IN);
            item.setValue(toQingValue(values.toArray()));
            return item;
        }
        return null;
    }

    /**
     * For base data dimensions, each value is converted to the dimension type and treated as a
     * primary key, and that record's link field value is sent; keys with no value found are
     * dropped. Other dimensions send the values as strings. The result is a JSON array string.
     */
    private String toQingValue(Object[] inValues) {
        String targetEntityname = getDimension().getTargetEntityname();
        List<Object> qingValList = new ArrayList<>(10);
        if (StringUtils.isNotBlank(targetEntityname)){
            DataType dataType = getDimension().getDataType();
            String qingLinkField = getQingLinkField();
            for (Object inValue : inValues) {
                Object fieldValByPk = getFieldValByPk(targetEntityname, qingLinkField, dataType.convertValue(inValue));
                if (fieldValByPk != null){
                    qingValList.add(fieldValByPk);
                }
            }
        }else {
            for (Object inValue : inValues) {
                qingValList.add(String.valueOf(inValue));
            }
        }
        return JSON.toJSONString(qingValList);
    }

    public boolean isPeriod() {
        String necessitydim = getDynamic().getString("necessitydim");

        String targetEntityname = getDimension().getTargetEntityname();

        // True only for a required dimension (necessitydim "1") whose target entity is bd_period
        // or pa_analysisperiod.
        return "1".equals(necessitydim) && (Objects.equals("bd_period",targetEntityname) || Objects.equals("pa_analysisperiod",targetEntityname));
    }
}
