package kd.macc.faf.bservice.index.exec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.bservice.index.IndexCalcParam;
import kd.macc.faf.bservice.index.IndexModelSyncDataExecParams;
import kd.macc.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.faf.fas.dto.FAFDateRange;
import kd.macc.faf.fas.enums.FAFParamsCompareEnum;
import kd.macc.faf.fas.enums.IndexModelPeriodType;

/**
 * 指标模型方案：固定指标模型及各维度的过滤值（分录 dimensionfilter），取数时与所选组织、期间合成指标计算参数
 */
public class IndexModelSchemaBusinessDynamic extends BusinessDynamic {

    private static final long serialVersionUID = 1L;
    public static final String ENTRY_FILTER = "dimensionfilter";

    public IndexModelSchemaBusinessDynamic(DynamicObject dynamic) {
        super(dynamic);
    }

    /**
     * @param params 取数参数（组织、期间或日期范围）
     * @return 指标计算参数：params 维度 -> 取值，notIn 维度 -> 排除值，matchs 日期区间与匹配变量
     */
    public IndexCalcParam buildIndexCalcParam(IndexModelSyncDataExecParams params) {
        IndexModelBusinessDynamic indexModel = IndexModelBusinessDynamic.create(params.getPkvalue());
        Long orgDimensionId = indexModel.getOrgField().getID();
        Long periodDimensionId = indexModel.getPeriodField().getID();

        Map<Long, Object[]> inMap = new LinkedHashMap<>();
        Map<Long, Object[]> notInMap = new LinkedHashMap<>();
        List<Map<String, Object>> matchs = new ArrayList<>(2);

        inMap.put(orgDimensionId, params.getOrgList().toArray());
        if (IndexModelPeriodType.DATE.eq(params.getPeriodType())) {
            FAFDateRange dateRange = new FAFDateRange(params.getStartDate(), params.getEndDate());
            inMap.put(periodDimensionId, new String[0]);
            matchs.add(createMatch(periodDimensionId, FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.getCode(),
                    new Object[] {dateRange.getStartDateStr(), dateRange.getEndDateStr()}));
        } else {
            inMap.put(periodDimensionId, params.getPeriodList().toArray());
        }

        for (DynamicObject entry : getDynamic().getDynamicObjectCollection(ENTRY_FILTER)) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            if (dimension == null) {
                continue;
            }
            Long dimensionId = dimension.getLong("id");
            if (dimensionId.equals(orgDimensionId) || dimensionId.equals(periodDimensionId)) {
                continue;
            }
            String compareType = entry.getString("comparetype");
            String value = entry.getString("comparev_tag");
            if (FAFParamsCompareEnum.COMPARE_IN_0.eq(compareType)) {
                inMap.put(dimensionId, splitValues(value));
            } else if (FAFParamsCompareEnum.COMPARE_NOT_IN_2.eq(compareType)) {
                inMap.put(dimensionId, new String[0]);
                notInMap.put(dimensionId, splitValues(value));
            } else if (FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(compareType) && StringUtils.isNotEmpty(value)) {
                FAFDateRange dateRange = new FAFDateRange(value);
                inMap.put(dimensionId, new String[0]);
                matchs.add(createMatch(dimensionId, compareType,
                        new Object[] {dateRange.getStartDateStr(), dateRange.getEndDateStr()}));
            } else if (FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(compareType) && StringUtils.isNotEmpty(value)) {
                inMap.put(dimensionId, new String[0]);
                matchs.add(createMatch(dimensionId, compareType, new Object[] {value}));
            }
        }

        IndexCalcParam indexCalcParam = new IndexCalcParam();
        indexCalcParam.setParams(inMap);
        indexCalcParam.put("notIn", notInMap);
        indexCalcParam.setMatchs(matchs);
        return indexCalcParam;
    }

    private static Map<String, Object> createMatch(Long dimensionId, String compareType, Object variable) {
        Map<String, Object> match = new HashMap<>(3);
        match.put("dimensionid", dimensionId);
        match.put("comparetype", compareType);
        match.put("variable", variable);
        return match;
    }

    private static Object[] splitValues(String text) {
        if (StringUtils.isEmpty(text)) {
            return new String[0];
        }
        if (text.startsWith(",")) {
            text = text.substring(1);
        }
        return text.split(",");
    }
}
