/*
 * Turns each joined source row into a row laid out by the DTO's result RowMeta. Dimension columns
 * are copied by index pair, and string values are parsed into long or int where the result column
 * has that type. Date values in the period column are replaced by a period id. Measure columns are
 * copied as BigDecimal, with null turned into zero. The constructor resolves every name-to-index
 * pair once, so map works only with positions. Period ids looked up in bd_period are cached per
 * day string in periodMap, which lives as long as this function instance.
 */
package kd.macc.faf.bservice.getv.join;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.fas.enums.IndexModelPeriodType;

public class JoinTableMapFunction extends MapFunction {
    private static final long serialVersionUID = -791477830906547280L;
    private final RowMeta resultRowmeta;
    //field-index
    private final Map<Integer, Integer> fieldIndexMap;
    /**
     * Same result-index to source-index pairing as fieldIndexMap, but for measure columns, which
     * map reads as BigDecimal.
     */
    private final Map<Integer, Integer> measureIndexMap;
    private final IndexModelPeriodType periodtype;
    private final Object periodtypeid;
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final Object periodPkvalue;
    private final Map<String, Object> periodMap = new HashMap<>();
    /**
     * Source index of the period dimension's column. If no dimension entry's key equals the period
     * dimension number, it keeps its default 0.
     */
    private int periodSourceIndex;
    public JoinTableMapFunction(RowMeta rowMeta, JoinTableDTO dto){
        this.resultRowmeta = dto.buildResultRowMeta();
        this.periodPkvalue = dto.getExecPeriodPkvalue();
        Dimension dimension = dto.loadPeriodDimension();
        this.periodtype = dimension.getPeriodType();
        this.periodtypeid = dimension.getGroupID();
        Map<String, String> dimensionValueMap = dto.buildDimensionValueResultMap();
        this.fieldIndexMap = new LinkedHashMap<>(dimensionValueMap.size());
        Set<Map.Entry<String, String>> entries = dimensionValueMap.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            // The entry key is a result field name and the value is a source field name, so the
            // period dimension is matched by its result name.
            if (Objects.equals(dimension.getNumber(), entry.getKey())) {
                periodSourceIndex = rowMeta.getFieldIndex(entry.getValue());
            }
            fieldIndexMap.put(resultRowmeta.getFieldIndex(entry.getKey()), rowMeta.getFieldIndex(entry.getValue()));
        }
        Map<String, String> measureValueMap = dto.buildMeasureValueResultMap();
        this.measureIndexMap = new LinkedHashMap<>(measureValueMap.size());
        Set<Map.Entry<String, String>> measureEntries = measureValueMap.entrySet();
        for (Map.Entry<String, String> entry : measureEntries) {
            measureIndexMap.put(resultRowmeta.getFieldIndex(entry.getKey()),
                    rowMeta.getFieldIndex(entry.getValue()));
        }
    }
    public RowMeta getResultRowMeta(){
        return this.resultRowmeta;
    }
    @Override
    public Object[] map(Row row) {
        Object[] obj = new Object[resultRowmeta.getFieldCount()];
        //从行中取值
        Set<Map.Entry<Integer, Integer>> entries = fieldIndexMap.entrySet();
        for (Map.Entry<Integer, Integer> entry : entries) {
            Object sourceObj = row.get(entry.getValue());
            obj[entry.getKey()] = sourceObj;
            // Only LongType and IntegerType result columns get parsing; any other type keeps the
            // string as is. A non-numeric string makes parseLong or parseInt throw
            // NumberFormatException.
            if (sourceObj instanceof String) {
                if (resultRowmeta.getDataType(entry.getKey()) == DataType.LongType) {
                    obj[entry.getKey()] = Long.parseLong((String) sourceObj);
                } else if (resultRowmeta.getDataType(entry.getKey()) == DataType.IntegerType) {
                    obj[entry.getKey()] = Integer.parseInt((String) sourceObj);
                }
            } else if (Objects.equals(this.periodSourceIndex, entry.getValue())
                    && sourceObj instanceof Date) {
                if (periodPkvalue != null) {
                    obj[entry.getKey()] = periodPkvalue;
                } else if (IndexModelPeriodType.BD_PERIOD.eq(periodtype)) {
                    obj[entry.getKey()] = getPeriodByDate((Date) sourceObj);
                } else if (IndexModelPeriodType.PA_PERIOD.eq(periodtype)) {
                    obj[entry.getKey()] = getPAPeriodByDate((Date) sourceObj);
                } else {
                    obj[entry.getKey()] = sourceObj;
                }
            }
        }
        Set<Map.Entry<Integer, Integer>> entries2 = measureIndexMap.entrySet();
        for (Map.Entry<Integer, Integer> entry : entries2) {
            // A null measure is stored as BigDecimal.ZERO, so the group-by sum in
            // JoinTableServiceImpl only ever adds numbers.
            BigDecimal val = row.getBigDecimal(entry.getValue());
            if (val != null) {
                obj[entry.getKey()] = val;
            } else {
                obj[entry.getKey()] = BigDecimal.ZERO;
            }
        }
        return obj;
    }

    private Object getPAPeriodByDate(Date date) {
        return 0L;
    }

    /**
     * The date is formatted to yyyy-MM-dd, so all times on one day share one cache entry. On a
     * cache miss, bd_period is queried for a non-adjustment period of this dimension's period type
     * whose begindate to enddate range contains the date, taking at most one key. A miss is cached
     * as 0L, so the same day is not queried again.
     */
    private Object getPeriodByDate(Date date) {
        String dateStr = simpleDateFormat.format(date);
        Object periodId = periodMap.get(dateStr);
        if (periodId != null) return periodId;
        QFilter isadjustperiod = new QFilter("isadjustperiod", "=", "0");
        QFilter periodtypeidQ = new QFilter("periodtype", "=", periodtypeid);
        QFilter qFilter = new QFilter("begindate", "<=", date).and("enddate", ">=", date);
        List<Object> periodids = QueryServiceHelper.queryPrimaryKeys("bd_period", new QFilter[]{periodtypeidQ, qFilter, isadjustperiod}, null, 1);
        if (!periodids.isEmpty()) {
            Object object = periodids.get(0);
            periodMap.put(dateStr, object);
            return object;
        } else {
            periodMap.put(dateStr, 0L);
            return 0L;
        }
    }
}
