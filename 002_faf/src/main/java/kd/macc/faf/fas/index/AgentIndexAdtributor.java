/*
 * Explains the change of one computed financial index across analysis dimensions. It gathers
 * per-dimension actual and comparison totals, then ranks the dimension values and dimensions by
 * influence. The constructor validates the parameter, builds dimension filters, and creates one
 * DimensionAdtributorData per analysis dimension. analysisRootCause fills those holders from
 * current-versus-year, current-versus-month or actual-versus-budget index data, all queried
 * through the index calculation service's cache. It then runs a shared Adtributor per dimension,
 * scores all detail results together, and rolls them up into sorted dimension influences.
 */
package kd.macc.faf.fas.index;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.algorithm.adtributor.Adtributor;
import kd.macc.faf.algorithm.adtributor.DetailResult;
import kd.macc.faf.enums.AdtributorResultCode;
import kd.macc.faf.enums.AdtributorTypeEnum;
import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.fas.model.AdtributorDimValue;
import kd.macc.faf.fas.model.AdtributorDimension;
import kd.macc.faf.fas.model.AgentIndexAdtributorParam;
import kd.macc.faf.fas.model.AgentIndexAdtributorResult;
import kd.macc.faf.fas.model.DimensionAdtributorData;
import kd.macc.faf.fas.model.DimensionDetailResult;
import kd.macc.faf.fas.model.DimensionInfluence;
import kd.macc.faf.fas.service.factory.FAFIndexServiceFactory;

/**
 * 助手指标归因分析
 *
 */
public class AgentIndexAdtributor {

    private static final Log logger = LogFactory.getLog(AgentIndexAdtributor.class);

    /**
     * Key passed to Algo.create when the cached result set is turned into a DataSet.
     */
    private static final String ALGO_KEY = AgentIndexAdtributor.class.getName();

    /**
     * 参数
     */
    private AgentIndexAdtributorParam param;

    /**
     * 维度过滤器和值映射
     */
    private Map<Long, Object[]> dimFilters;

    /**
     * 维度ID和归因分析维度数据映射
     */
    private Map<Long, DimensionAdtributorData> adtributorDataMap = new HashMap<>();

    /**
     * Validation runs in the constructor, so an invalid parameter fails here rather than when
     * analysisRootCause is called.
     */
    public AgentIndexAdtributor(AgentIndexAdtributorParam param) {
        this.param = param;
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        // A KDBizException, such as the null-parameter check or one raised by param.valid, is
        // logged and rethrown unchanged. Any other failure is logged and replaced by a generic
        // localized KDBizException.
        try {
            if (param == null) {
                throw new KDBizException("AgentIndexAdtributorParam must not be null");
            }
            param.valid();

            this.dimFilters = buildDimFilters();

            // Each analysis dimension gets an empty holder keyed by its id. Its dimension number
            // is later used as the column name when reading rows.
            for (Map.Entry<Long, AdtributorDimension> entry : param.getAnalysisDims().entrySet()) {
                Long dimId = entry.getKey();
                adtributorDataMap.put(
                        dimId, new DimensionAdtributorData(dimId, entry.getValue().getDimNumber()));
            }
        } catch (KDBizException ex) {
            logger.info("构建助手指标归因分析配置错误", ex);
            throw ex;
        } catch (Exception ex) {
            logger.info("构建助手指标归因分析配置错误", ex);
            throw new KDBizException(ResManager.loadKDString("构建助手指标归因分析配置错误。",
                    "AgentIndexAdtributor_0", "macc-faf-business", new Object[0]));
        }
    }

    /**
     * 分析根本原因.
     *
     * @return 分析结果
     */
    public AgentIndexAdtributorResult analysisRootCause() {
        // 1.处理计算结果数据
        AdtributorResultCode resultCode = null;
        // If the attribution type is none of YEAR, MONTH or BUDGET, resultCode stays null. The
        // check below then returns a result carrying a null code and an empty message.
        String resultMsg = "";
        if (AdtributorTypeEnum.YEAR == param.getAdtributorType()
                || AdtributorTypeEnum.MONTH == param.getAdtributorType()) {
            resultCode = processIndexData();
            if (AdtributorResultCode.EMPTY_CONTRAST_DATA == resultCode) {
                resultMsg = ResManager.loadKDString("缺少指标对比期数据，无法完成维度归因分析。",
                        "AgentIndexAdtributor_1", "macc-faf-business", new Object[0]);
            }
        } else if (AdtributorTypeEnum.BUDGET == param.getAdtributorType()) {
            resultCode = processBudgetData();
            if (AdtributorResultCode.EMPTY_CONTRAST_DATA == resultCode) {
                resultMsg = ResManager.loadKDString("缺少指标预算数据，无法完成预实对比维度归因分析。",
                        "AgentIndexAdtributor_2", "macc-faf-business", new Object[0]);
            }
        }

        // The missing-actual-data message applies to both the index and the budget branches.
        if (AdtributorResultCode.EMPTY_ACTUAL_DATA == resultCode) {
            resultMsg = ResManager.loadKDString("缺少指标当期数据，无法完成维度归因分析。",
                    "AgentIndexAdtributor_3", "macc-faf-business", new Object[0]);
        }

        // 2. 判断结果码，如果不是成功，返回错误信息
        if (AdtributorResultCode.SUCCESS != resultCode) {
            return new AgentIndexAdtributorResult(resultCode, resultMsg);
        }

        // 3. 对每个分析维度，进行归因分析
        List<DimensionDetailResult> totalDetailInfluences = new ArrayList<>();
        // One instance is shared across all dimensions because calculateDetailInfluence later runs
        // over the combined detail results.
        Adtributor adtributor = new Adtributor(0.01F);
        for (DimensionAdtributorData dimensionAdtributorData : adtributorDataMap.values()) {
            // 3.1 从dimensionAdtributorData中获取数据，生成指标值数组
            Map<Object, BigDecimal[]> dimValueIndex = dimensionAdtributorData.getDimValueMap();
            // This list fixes the order of the dimension values. Row i of indexValues belongs to
            // dimValueList.get(i), and that is how getIndex is mapped back below.
            List<Object> dimValueList = new ArrayList<>(dimValueIndex.keySet());
            float[][] indexValues = new float[dimValueList.size()][2];

            for (int i = 0; i < dimValueList.size(); i++) {
                Object dimValue = dimValueList.get(i);
                BigDecimal[] indexValue = dimValueIndex.get(dimValue);
                // Both slots of each value array are narrowed to float, so very large or
                // high-precision amounts are rounded before analysis. A null slot here would
                // throw.
                indexValues[i][0] = indexValue[0].floatValue();
                indexValues[i][1] = indexValue[1].floatValue();
            }

            // 3.2 进行归因分析
            List<DetailResult> adtributorResults = adtributor.analysisRootCause(indexValues);
            // 3.3 解析分析结果
            List<DimensionDetailResult> detailInfluences = adtributorResults.stream()
                    .map(DimensionDetailResult::new).collect(Collectors.toList());
            // 3.4 给detailInfluences设置维度ID以及维度值
            for (DimensionDetailResult detailInfluence : detailInfluences) {
                detailInfluence.setDimId(dimensionAdtributorData.getDimId());
                // getIndex is the detail's row position in the indexValues array that was passed
                // to the algorithm.
                detailInfluence.setDimValue(dimValueList.get(detailInfluence.getIndex()));
            }
            // 3.5 添加到totalDetailInfluences中
            totalDetailInfluences.addAll(detailInfluences);
        }

        // 4. 计算明细影响度，并对结果进行排序
        adtributor.calculateDetailInfluence(totalDetailInfluences);
        // 4.1 按照影响度降序
        totalDetailInfluences.sort((o1, o2) -> Float.compare(o2.getInfluence(), o1.getInfluence()));

        // 5. 计算维度影响度
        List<DimensionInfluence> dimensionInfluences = calculateDimensionInfluence(totalDetailInfluences);
        // 5.1 按照影响度降序,再按照突变指数降序
        dimensionInfluences.sort((o1, o2) -> {
            // Ties on influence fall back to surprise, also descending. With equal influence 0.5,
            // a surprise of 0.3 ranks before 0.1.
            int result = Float.compare(o2.getInfluence(), o1.getInfluence());
            if (result == 0) {
                return Float.compare(o2.getSurprise(), o1.getSurprise());
            }
            return result;
        });

        // 6. 返回结果
        return new AgentIndexAdtributorResult(dimensionInfluences, totalDetailInfluences);
    }

    /**
     * 计算维度影响度
     *
     * @param totalDetailInfluences 细化影响
     * @return 维度影响
     */
    private List<DimensionInfluence> calculateDimensionInfluence(List<DimensionDetailResult> totalDetailInfluences) {
        // 根据维度ID分组
        Map<Long, List<DimensionDetailResult>> dimensionInfluenceMap =
                totalDetailInfluences.stream().collect(Collectors.groupingBy(DimensionDetailResult::getDimId));
        // 计算维度影响度
        List<DimensionInfluence> dimensionInfluences = new ArrayList<>(dimensionInfluenceMap.size());
        for (Map.Entry<Long, List<DimensionDetailResult>> entry : dimensionInfluenceMap.entrySet()) {
            Long dimId = entry.getKey();
            DimensionInfluence dimensionInfluence = new DimensionInfluence();
            dimensionInfluence.setDimId(dimId);
            // Only positive detail influences add to the dimension's influence, while every
            // surprise is summed. Details with influences 0.4, -0.1 and 0.2 give 0.6.
            float influenceSum = 0F;
            float surpriseSum = 0F;
            List<DimensionDetailResult> detailInfluences = entry.getValue();
            for (DimensionDetailResult detailInfluence : detailInfluences) {
                if (detailInfluence.getInfluence() > 0) {
                    influenceSum += detailInfluence.getInfluence();
                }
                surpriseSum += detailInfluence.getSurprise();
            }
            dimensionInfluence.setInfluence(influenceSum);
            dimensionInfluence.setSurprise(surpriseSum);
            dimensionInfluences.add(dimensionInfluence);
        }
        return dimensionInfluences;
    }

    /**
     * 填充指标数据
     */
    private AdtributorResultCode processIndexData() {
        // 填充数据
        // 当期值字段名称
        String indexFieldNumber = FAFComparisonEnum.C_00.getFiledName();

        boolean hadActualData = false;
        boolean hadContrastData = false;

        // 指标同/环比字段
        String contrastFieldNumber = "";
        // YEAR compares against the C_05 column and MONTH against C_06. queryDimValueName's
        // counterpart queryFasIndexData requests the same code together with C_00, so both columns
        // exist in the rows.
        if (AdtributorTypeEnum.YEAR == param.getAdtributorType()) {
            contrastFieldNumber = FAFComparisonEnum.C_05.getFiledName();
        } else if (AdtributorTypeEnum.MONTH == param.getAdtributorType()) {
            contrastFieldNumber = FAFComparisonEnum.C_06.getFiledName();
        }

        // 读取计算后的指标数据
        try (DataSet dataset = queryFasIndexData(
                (Long) param.getFasIndex().getPkValue(), param.getAdtributorType())) {
            // The DataSet is closed by try-with-resources after the rows are read. Any row at all
            // counts as actual data.
            for (Row row : dataset) {
                if (!hadActualData) {
                    hadActualData = true;
                }
                BigDecimal indexValue = row.getBigDecimal(indexFieldNumber);
                BigDecimal contrastIndexValue = row.getBigDecimal(contrastFieldNumber);

                // Comparison data counts as present only if some row has a non-null, non-zero
                // value. If every comparison value is zero, the result is EMPTY_CONTRAST_DATA.
                if (!hadContrastData && contrastIndexValue != null
                        && contrastIndexValue.compareTo(BigDecimal.ZERO) != 0) {
                    hadContrastData = true;
                }

                // Every row adds into every analysis dimension, grouped under that row's value in
                // the dimension's own column. Totals therefore build up per dimension value.
                for (DimensionAdtributorData dimensionAdtributorData : adtributorDataMap.values()) {

                    String dimNumber = dimensionAdtributorData.getDimNumber();
                    Object dimValue = row.get(dimNumber);
                    dimensionAdtributorData.addActualValue(dimValue, indexValue);
                    dimensionAdtributorData.addContrastValue(dimValue, contrastIndexValue);
                }
            }
        }

        // Actual data is checked first, so an empty result set reports EMPTY_ACTUAL_DATA even
        // though comparison data is also missing.
        if (!hadActualData) {
            return AdtributorResultCode.EMPTY_ACTUAL_DATA;
        }

        if (!hadContrastData) {
            return AdtributorResultCode.EMPTY_CONTRAST_DATA;
        }

        return AdtributorResultCode.SUCCESS;
    }

    /**
     * 处理预算数据
     */
    private AdtributorResultCode processBudgetData() {
        // 填充数据
        // 当期值字段名称
        String indexFieldNumber = FAFComparisonEnum.C_00.getFiledName();

        boolean hadActualData = false;
        boolean hadContrastData = false;

        // 实际数据
        try (DataSet dataset = queryFasIndexData(
                (Long) param.getFasIndex().getPkValue(), null)) {
            for (Row row : dataset) {
                if (!hadActualData) {
                    hadActualData = true;
                }

                BigDecimal indexValue = row.getBigDecimal(indexFieldNumber);

                for (DimensionAdtributorData dimensionAdtributorData : adtributorDataMap.values()) {

                    String dimNumber = dimensionAdtributorData.getDimNumber();
                    Object dimValue = row.get(dimNumber);
                    dimensionAdtributorData.addActualValue(dimValue, indexValue);
                }
            }
        }

        // Returns before the budget index is queried when there is no actual data.
        if (!hadActualData) {
            return AdtributorResultCode.EMPTY_ACTUAL_DATA;
        }

        // 对比数据
        try (DataSet dataset = queryFasIndexData(
                (Long) param.getBudgetFasIndex().getPkValue(), null)) {
            // The budget index's C_00 values fill the comparison side. Unlike processIndexData,
            // any budget row counts as comparison data, even one with a zero or null value.
            for (Row row : dataset) {
                if (!hadContrastData) {
                    hadContrastData = true;
                }
                BigDecimal indexValue = row.getBigDecimal(indexFieldNumber);

                for (DimensionAdtributorData dimensionAdtributorData : adtributorDataMap.values()) {

                    String dimNumber = dimensionAdtributorData.getDimNumber();
                    Object dimValue = row.get(dimNumber);
                    dimensionAdtributorData.addContrastValue(dimValue, indexValue);
                }
            }
        }

        if (!hadContrastData) {
            return AdtributorResultCode.EMPTY_CONTRAST_DATA;
        }

        return AdtributorResultCode.SUCCESS;
    }

    /**
     * 查询指标数据
     *
     * @param fasIndexId     fasIndexId
     * @param adtributorType adtributorType
     * @return DataSet
     */
    private DataSet queryFasIndexData(Long fasIndexId, AdtributorTypeEnum adtributorType) {
        Map<String, Object> mixParams = new HashMap<>();
        // The service receives a copy of dimFilters under "params", so changes made inside the
        // call do not reach this instance's map.
        mixParams.put("params", new HashMap<>(this.dimFilters));
        if (AdtributorTypeEnum.YEAR == adtributorType) {
            mixParams.put("comparisonType", String.join(",",
                    FAFComparisonEnum.C_00.getCode(),
                    FAFComparisonEnum.C_05.getCode()));
        } else if (AdtributorTypeEnum.MONTH == adtributorType) {
            mixParams.put("comparisonType", String.join(",",
                    FAFComparisonEnum.C_00.getCode(),
                    FAFComparisonEnum.C_06.getCode()));
        } else {
            mixParams.put("comparisonType", FAFComparisonEnum.C_00.getCode());
        }
        Map<String, Object> commit = FAFIndexServiceFactory.getCalculateService().commitMix(
                fasIndexId,
                null,
                mixParams
        );
        // commitMix leaves the computed rows in a cache, and the "cacheId" it returns is the only
        // way they are read back.
        String cacheId = (String) commit.get("cacheId");
        return Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(ALGO_KEY), true);
    }

    /**
     * Every analysis dimension first gets an empty value array. A filter value then replaces the
     * entry for its dimension. If dimension 7 is both analysed and filtered to value X, its entry
     * ends up as {X}.
     */
    private Map<Long, Object[]> buildDimFilters() {
        // 将参数中的筛选值也添加到dimFilters中
        int mapSize = (param.getAnalysisDims().size() + param.getDimFilterValues().size()) * 2;
        Map<Long, Object[]> dimFilters = new HashMap<>(mapSize);
        // 先放入所有的分析维度
        for (Long dimId : param.getAnalysisDims().keySet()) {
            dimFilters.put(dimId, new Object[0]);
        }
        // 再用筛选值进行覆盖
        for (AdtributorDimValue dimValue : param.getDimFilterValues().values()) {
            dimFilters.put(dimValue.getDimId(), new Object[]{dimValue.getDimValue()});
        }
        return dimFilters;
    }
}
