/*
 * Subtracts detail rows' measures from the summary rows they are linked to, then writes the new
 * summary values back. Detail ids lead to their summaryids, and those summary rows are loaded into
 * a map of measure values. Each linked detail is subtracted from that map, and a single batched
 * UPDATE writes every loaded summary row. Ordinary measures subtract the detail's own value.
 * Calculated measures subtract the detail's linked measure, limited to certain accounts when the
 * measure has no dimension attribute.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.algox.FAFSQLBuilder;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;

public class DataSyncDelete implements Serializable {

    private static final long serialVersionUID = -6037560715032367400L;

    private final DataSyncModel model;

    public DataSyncDelete(Object modelPkvalue) {
        this(BusinessDynamicObjectFactory.createDataSyncModel(modelPkvalue));
    }

    public DataSyncDelete(DataSyncModel model) {
        this.model = model;
    }

    /**
     * The detail rows must still exist when this runs, because their summaryid and measure values
     * are read back by id.
     */
    public void batchUpdateSummaryMeasure(Set<Object> detailPkSet) {
        // The order of this list fixes both the SET column order and the parameter order in the
        // final update.
        List<String> allMeasures = model.getAllMeasures();

        // 核算科目字段
        String accountFieldNumber = model.getAccountFieldNumber();

        // 汇总Select字段为原始度量组+汇总主键id(过滤按id)
        String summarySelectFields = "id," + String.join(",", allMeasures);
        // 明细Select字段为汇总Select字段+汇总ID+核算科目
        String detailSelectFields = summarySelectFields + ",summaryid," + accountFieldNumber;
        // 明细表按id的过滤条件
        QFilter[] detailIdFilter = new QFilter("id", "in", detailPkSet).toArray();
        // 提取汇总主键集合
        Set<Object> summaryIdSet = QueryServiceHelper.query(model.getEntitynumber_d(), "summaryid", detailIdFilter).stream()
                .map(p -> p.get("summaryid"))
                .collect(Collectors.toSet());
        //<汇总ID, <度量, 度量值>>
        Map<Long, Map<String, BigDecimal>> summaryMeasureMap = new HashMap<>(summaryIdSet.size());
        // Only summary rows referenced by the given details are read.
        QFilter[] summaryIdFilter = new QFilter("id", "in", summaryIdSet).toArray();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "DataSyncDelete.getSummaryData",
                model.getEntitynumber(),
                summarySelectFields,
                summaryIdFilter,
                "id")) {
            // 构造汇总数据的度量值集合用于相减使用
            while (dataSet.hasNext()) {
                Row summary = dataSet.next();
                Long summaryId = summary.getLong("id");
                // Each summary id appears once, so this map holds one snapshot per summary row,
                // which is then reduced in place.
                Map<String, BigDecimal> measureMap = summaryMeasureMap.computeIfAbsent(summaryId, k -> new HashMap<>(allMeasures.size()));
                for (String measure : allMeasures)
                    measureMap.put(measure, summary.getBigDecimal(measure));
            }
        }

        List<CalcMeasure> calcMeasures = model.getCalcMeasureList();
        // 遍历明细，从对应的汇总数据中扣减度量值
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "DataSyncDelete.getDetailData",
                model.getEntitynumber_d(),
                detailSelectFields,
                detailIdFilter,
                "id")) {

            while (dataSet.hasNext()) {
                Row detail = dataSet.next();
                Long summaryId = detail.getLong("summaryid");
                // A summaryid of null or 0 means the detail was never summarized, so there is
                // nothing to subtract.
                if (summaryId == null || Objects.equals(summaryId, 0L)) {
                    // 未关联汇总的明细不处理
                    continue;
                }
                // 按汇总ID先找到sql中取回的表中数据
                Map<String, BigDecimal> measureMap = summaryMeasureMap.get(summaryId);
                // The summary row was not found by the query above, so the detail is skipped.
                if (measureMap == null) {
                    // 异常数据
                    continue;
                }
                // Subtraction builds up across details: a summary at 100 with two details of 30
                // and 20 ends at 50.
                for (String measure : model.getOrdinaryMeasure()) {
                    BigDecimal selfVal = measureMap.get(measure);
                    BigDecimal delVal = detail.getBigDecimal(measure);
                    measureMap.put(measure, safeSubtract(selfVal, delVal));
                }
                for (CalcMeasure calcMeasure : calcMeasures) {
                    BigDecimal selfVal = measureMap.get(calcMeasure.getNumber());
                    // A calculated measure is reduced by the detail's value of its linked measure,
                    // not by a field of its own name.
                    BigDecimal linkDelVal = detail.getBigDecimal(calcMeasure.getLinkNumber());
                    if (StringUtils.isBlank(calcMeasure.getDimensionattrnb())) {
                        // 无维度属性时，仅扣减科目在pltype为0的科目集合中的明细
                        Set<Long> longs = model.queryAccountPltype0Set();
                        // The account field must be among the selected detail fields, because it
                        // is read here for the pltype 0 check.
                        if (longs.contains(detail.getLong(accountFieldNumber)))
                            measureMap.put(calcMeasure.getNumber(), safeSubtract(selfVal, linkDelVal));
                    } else {
                        measureMap.put(calcMeasure.getNumber(), safeSubtract(selfVal, linkDelVal));
                    }
                }
            }
        }

        // The table name is "t_" plus the summary entity number, and each column is "f" plus the
        // measure name.
        FAFSQLBuilder builder = new FAFSQLBuilder("t_" + model.getEntitynumber());
        boolean hasBuild = false;
        List<Object[]> params = new ArrayList<>(summaryMeasureMap.size());
        for (Map.Entry<Long, Map<String, BigDecimal>> entry : summaryMeasureMap.entrySet()) {
            Object[] param = new Object[allMeasures.size() + 1];
            Long summaryId = entry.getKey();
            Map<String, BigDecimal> measureMap = entry.getValue();
            for (int i = 0; i < allMeasures.size(); i++) {
                String measure = allMeasures.get(i);
                param[i] = measureMap.get(measure);
                // The SET and WHERE clauses are built once, from the first entry, because every
                // row updates the same columns.
                if (!hasBuild) builder.set("f" + measure);
            }
            if (!hasBuild) builder.where("fid");
            // The id goes last to match the fid WHERE placeholder: measures [a, b] give parameters
            // [a, b, id].
            param[allMeasures.size()] = summaryId;
            params.add(param);
            hasBuild = true;
        }
        // When no summary row was found, no update is issued.
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.of("fias"), builder.toUpdateSQL(), params);
        }
    }

    private BigDecimal safeSubtract(BigDecimal val, BigDecimal subtrahend) {
        // A null summary value stays null and a null detail value leaves it unchanged, so 10 minus
        // null gives 10.
        if (val == null) return null;
        if (subtrahend == null) return val;
        return val.subtract(subtrahend);
    }

}
