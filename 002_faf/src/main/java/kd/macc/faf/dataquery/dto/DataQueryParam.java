/*
 * Holds the inputs of an index query and, in validate, checks them and loads the model objects the
 * query needs. The inputs are the index ID, model ID, row limit, dimension filters, excluded
 * dimensions and measure numbers. validate returns null on success and a DataQueryResult carrying
 * a localized message on failure. Only validate fills the index object, model business object,
 * dimension helper and measure helper, so their getters return null until it has run, or when it
 * stops early. Dimension filter arrays are rewritten in place, so the caller's map holds
 * primary-key values after a successful validate.
 */
package kd.macc.faf.dataquery.dto;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.dataquery.ModelTableHelper;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.faf.model.anamodel.AnalysisModelDimension;
import kd.macc.faf.model.anamodel.AnalysisModelMeasure;
import kd.macc.faf.model.anamodel.Dimension;

/**
 * @Description: 指标查询参数。
 */
public class DataQueryParam {

    private static final Log logger = LogFactory.getLog(DataQueryParam.class);

    // 指标ID
    private Long fasIndexId;
    // 分析模型ID
    private Long modelId;

    /**
     * Maximum number of rows; validate rejects any value above 100000, so 100000 passes and 100001
     * fails.
     */
    private int top;

    // 维度过滤条件
    private Map<String, Object[]> dimFilters;
    // 排除的维度
    private String excludeDimNums;
    // 查询度量字段编号，多个以逗号分隔
    private String measureNumbers;

    /**
     * These four fields are set only by validate, in the order index, model business object,
     * dimensions, measures; a failed table check leaves the dimension and measure helpers null.
     */
    private FAFIndexDynamicObject fafIndex;
    private ModelBusinessDynamic modelBusinessDynamic;
    private AnalysisModelDimension analysisModelDimension;
    private AnalysisModelMeasure analysisModelMeasure;

    /**
     * 数据校验
     * @return 校验失败时返回失败结果，通过时返回 null
     */
    public DataQueryResult validate() {
        // 参数校验
        if (modelId == null || modelId == 0) {
            // The model ID is checked first, so when both IDs are missing only the model message
            // is returned; null and 0 count alike as missing.
            return DataQueryResult.fail(ResManager.loadKDString("分析模型ID不能为空。", "DataQueryParam_4",
                    "macc-faf-business"));
        }
        // Same rule as the model ID: null or 0 fails.
        if (fasIndexId == null || fasIndexId == 0) {
            return DataQueryResult.fail(ResManager.loadKDString("指标ID不能为空。", "DataQueryParam_5",
                    "macc-faf-business"));
        }
        // Only the upper bound is checked here.
        if (top > 100000) {
            return DataQueryResult.fail(ResManager.loadKDString("top参数错误。", "DataQueryParam_1",
                    "macc-faf-business"));
        }

        // Created before the table check, so the index object is set even when validate fails
        // below.
        this.fafIndex = FAFIndexDynamicObject.create(this.fasIndexId);

        // 指标对应的模型是否创建数据表
        this.modelBusinessDynamic = ModelBusinessDynamic.create(this.modelId);
        // The query reads the model's data table, so a model whose table was never created fails
        // here, before any dimension work.
        if (!ModelTableHelper.isTableCreated(this.modelBusinessDynamic)) {
            return DataQueryResult.fail(ResManager.loadKDString("分析模型未创建数据表。", "DataQueryParam_0",
                    "macc-faf-business"));
        }

        // The dimension and measure helpers are both built from the model ID, not from the loaded
        // business object.
        this.analysisModelDimension = new AnalysisModelDimension(this.modelId);

        this.analysisModelMeasure = new AnalysisModelMeasure(this.modelId);

        // 维度过滤条件值转为PK
        if (this.dimFilters != null && !this.dimFilters.isEmpty()) {
            // Filter keys must be dimension numbers of this model, since they are looked up in
            // this map.
            Map<String, Dimension> dimensionMap = this.analysisModelDimension.getDimensionMap();
            Dimension dimension;
            try {
                for (Map.Entry<String, Object[]> entry : this.dimFilters.entrySet()) {
                    // An unknown key throws, and the catch below turns it into a failed result;
                    // entries handled before it have already been converted in place.
                    dimension = dimensionMap.get(entry.getKey());
                    if (dimension == null) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("维度编号%1$s不存在。", "DataQueryParam_2",
                                        "macc-faf-business"), entry.getKey()));
                    }
                    Object[] dimValues = entry.getValue();
                    // A null value array is left as null and skipped.
                    if (dimValues == null) {
                        continue;
                    }
                    for (int i = 0; i < dimValues.length; i++) {
                        // Each raw value is replaced in its own slot by the dimension's parsed
                        // primary key; for example, a filter of two values for one dimension ends
                        // with two converted values in the same array.
                        dimValues[i] = dimension.parseDimPKValue(dimValues[i]);
                    }
                }
            } catch (KDBizException e) {
                // Business exceptions carry a user-facing message, so that message is returned
                // unchanged.
                logger.error("解析维度过滤条件异常", e);
                return DataQueryResult.fail(e.getMessage());
            } catch (Exception e) {
                // Any other conversion error is logged in full but reported with a generic
                // localized message.
                logger.error("解析维度过滤条件异常", e);
                return DataQueryResult.fail(ResManager.loadKDString("维度过滤条件错误。", "DataQueryParam_3",
                        "macc-faf-business"));
            }


        }
        // A null result means every check passed and the derived fields are ready.
        return null;
    }

    public Long getFasIndexId() {
        return this.fasIndexId;
    }

    public void setFasIndexId(Long fasIndexId) {
        this.fasIndexId = fasIndexId;
    }

    public Long getModelId() {
        return this.modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public int getTop() {
        return this.top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    /**
     * Returns the same map validate rewrites, so after validate its arrays hold primary keys.
     */
    public Map<String, Object[]> getDimFilters() {
        return dimFilters;
    }

    public void setDimFilters(Map<String, Object[]> dimFilters) {
        this.dimFilters = dimFilters;
    }

    public String getExcludeDimNums() {
        return excludeDimNums;
    }

    public void setExcludeDimNums(String excludeDimNums) {
        this.excludeDimNums = excludeDimNums;
    }

    public String getMeasureNumbers() {
        return measureNumbers;
    }

    public void setMeasureNumbers(String measureNumbers) {
        this.measureNumbers = measureNumbers;
    }

    /**
     * Null until validate has reached the index creation step.
     */
    public FAFIndexDynamicObject getFafIndex() {
        return this.fafIndex;
    }

    public ModelBusinessDynamic getModelBusinessDynamic() {
        return this.modelBusinessDynamic;
    }

    public AnalysisModelDimension getAnalysisModelDimension() {
        return analysisModelDimension;
    }

    public AnalysisModelMeasure getAnalysisModelMeasure() {
        return analysisModelMeasure;
    }
}
