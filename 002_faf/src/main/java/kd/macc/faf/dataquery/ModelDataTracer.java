/*
 * Traces an analysis model's data between its summary table (getTableNumber) and its detail table
 * (getTableNumber_d). The create factory loads the model metadata and builds a
 * DimensionValueParser over the same dimension object, and the private constructor makes create
 * the only way to build an instance. Going from summary to detail turns a summary record's
 * dimension values into filters and queries the primary keys of the matching detail rows. Going
 * from detail to summary loads the detail record, filters the summary table on the same dimension
 * values, and insists on at most one match.
 */
package kd.macc.faf.dataquery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.model.anamodel.AnalysisModelDimension;
import kd.macc.faf.model.anamodel.AnalysisModelMeasure;
import kd.macc.faf.model.anamodel.BaseAnalysisModel;

/**
 * 模型数据溯源
 */
public class ModelDataTracer {

    private static final Log logger = LogFactory.getLog(ModelDataTracer.class);

    private AnalysisModelDimension analysisModelDimension;
    private AnalysisModelMeasure analysisModelMeasure;
    private ModelBusinessDynamic modelBusinessDynamic;
    private DimensionValueParser dimensionValueParser;

    private ModelDataTracer() {
    }

    /**
     * Loads the model record by id and builds the tracer from it.
     */
    public static ModelDataTracer create(Long modelId) {
        DynamicObject analysisModel = BaseAnalysisModel.queryAssertExist(modelId);
        return create(analysisModel);
    }

    public static ModelDataTracer create(DynamicObject analysisModel) {
        ModelDataTracer tracer = new ModelDataTracer();
        // Every helper is built from the same model record, and the parser shares this exact
        // dimension instance.
        tracer.analysisModelDimension = new AnalysisModelDimension(analysisModel);
        tracer.analysisModelMeasure = new AnalysisModelMeasure(analysisModel);
        tracer.modelBusinessDynamic = ModelBusinessDynamic.create(analysisModel);
        tracer.dimensionValueParser = new DimensionValueParser(tracer.analysisModelDimension);
        return tracer;
    }

    /**
     * Returns the summary row's dimension filters, or null when no summary row has that id.
     */
    public QFilter[] buildSummaryDimQFilter(Long summaryId) {
        DynamicObject summaryData = querySummaryData(summaryId, null);
        return dimensionValueParser.buildDimQFilter(summaryData);
    }

    public DynamicObject querySummaryData(Long summaryId, Object periodValue) {
        // An id of 0 is rejected in the same way as null.
        if (summaryId == null || summaryId == 0) {
            throw new KDBizException("summaryId must not be null or zero");
        }

        String summaryEntityNumber = modelBusinessDynamic.getTableNumber();
        String selectFields = buildSelectSummaryFields();
        QFilter qFilter = new QFilter("id", "=", summaryId);
        if (periodValue != null) {
            // When a period is given, the row must also match it on the model's period dimension.
            qFilter = qFilter.and(analysisModelDimension.getPeriodDim().getNumber(), "=", periodValue);
        }
        // Only id, dimension and measure fields are selected, as listed by
        // buildSelectSummaryFields.
        return BusinessDataServiceHelper.loadSingle(summaryEntityNumber, selectFields, new QFilter[]{qFilter});
    }

    public DynamicObject querySummaryByDetailId(Long detailId) {
        QFilter[] dimQFilters = buildDetailDimQFilter(detailId);
        // Null from the parser means the detail record was null.
        if (dimQFilters == null) {
            return null;
        }

        String summaryEntityNumber = modelBusinessDynamic.getTableNumber();
        String selectFields = buildSelectSummaryFields();
        // A limit of 2 is enough to tell one match from several without loading all of them.
        DynamicObject[] datas = BusinessDataServiceHelper.load(summaryEntityNumber, selectFields, dimQFilters, "", 2);
        return singletonSummary(datas);
    }

    private QFilter[] buildDetailDimQFilter(Long detailId) {
        DynamicObject detailData = queryDetailById(detailId);
        return dimensionValueParser.buildDimQFilter(detailData);
    }

    public Object[] queryDetailIdsBySummaryData(DynamicObject summaryData) {
        QFilter[] qFilters = dimensionValueParser.buildDimQFilter(summaryData);
        if (qFilters == null) {
            // Returns an empty array rather than null when there is no summary record.
            return new Object[0];
        }
        return queryDetailIdsByDimQFilter(qFilters);
    }

    private Object[] queryDetailIdsByDimQFilter(QFilter[] dimQFilters) {
        String detailEntityNumber = modelBusinessDynamic.getTableNumber_d();
        // Logs the entity and filters so that a traced query can be inspected.
        logger.info("query {} qFilters: {}", detailEntityNumber, Arrays.toString(dimQFilters));
        return QueryServiceHelper.queryPrimaryKeys(detailEntityNumber, dimQFilters, null, -1).toArray();
    }

    public DynamicObject queryDetailById(Long detailId) {
        String detailEntityNumber = modelBusinessDynamic.getTableNumber_d();
        // Loads the detail row by primary key through the cached loader.
        return BusinessDataServiceHelper.loadSingleFromCache(detailId, detailEntityNumber);
    }

    private DynamicObject singletonSummary(DynamicObject[] datas) {
        if (datas == null || datas.length == 0) {
            return null;
        }
        if (datas.length == 1) {
            return datas[0];
        }
        // One dimension combination must map to exactly one summary row, so two matches raise an
        // error.
        throw new KDBizException("found more than one summary data of the same combination of dimensions");
    }

    private String buildSelectSummaryFields() {
        List<String> fields = new ArrayList<>(16);
        // "id" comes first, then the dimension numbers, then the measure numbers, joined with
        // commas.
        fields.add("id");
        fields.addAll(analysisModelDimension.getDimensionNumberList());
        fields.addAll(analysisModelMeasure.getMeasureNumberList());
        return String.join(",", fields);
    }
}
