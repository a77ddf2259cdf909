/*
 * Feeds the light-analysis page of the summary query. The query parameter travels
 * base64-serialized, either as a form custom parameter set by buildFsp or in the page cache.
 * getMeta deserializes it, runs the review list plugin's full query, maps enum dimension values to
 * names, caches the result for ten minutes and stores the cache id and the serialized QingMeta in
 * the page cache. getData reads both back and pages through the cached dataset, so getMeta must
 * run on the page before getData. Column keys are renamed by compatibilityFieldKey before they
 * reach the light-analysis side.
 */
package kd.macc.faf.dataquery.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.DateTimeReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.dataquery.func.FAFQingAnalysisEnumDimensionMapFunction;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.FAFDimensionHelper;

/**
 * 数据汇总查询轻分析数据提供类
 */
public class FAFDataQueryQingDataProvider extends AbstractFormPlugin implements IQingDataProvider {
    public static final String PARAMS_QUERY_PARAM = "ReportQueryParam";
    public static final String RESULT_CACHE_ID = "ResultCacheId";
    public static final String QING_META = "QingMeta";
    /**
     * Matches one uppercase ASCII letter; compatibilityFieldKey uses it to find camel-case word
     * starts.
     */
    private static final Pattern humpPattern = Pattern.compile("[A-Z]");


    /**
     * Stores the serialized parameter in the page cache, and saveChanges commits it, so
     * getReportQueryParam can fall back to it when the form has no custom parameter.
     */
    public void setFilterParameter(String filterParameter) {
        this.getPageCache().put(PARAMS_QUERY_PARAM, filterParameter);
        this.getPageCache().saveChanges();
    }

    public String getFilterParameter() {
        // 从表单自定义参数 PARAMS_QUERY_PARAM 中读取过滤参数
        return (String)this.getView().getFormShowParameter().getCustomParam(PARAMS_QUERY_PARAM);
    }

    /**
     * 1，获取过滤参数
     * 2，查询数据并缓存结果集
     * 3，转换格式返回
     */
    @Override
    public QingMeta getMeta(String pageId) {
        try {
            ReportQueryParam reportQueryParam = this.getReportQueryParam();

            // One plugin instance feeds both the data cache and the column list.
            FAFDataQueryReviewListPlugin fafDataQueryReviewListPlugin = new FAFDataQueryReviewListPlugin();
            this.cacheDataSet(fafDataQueryReviewListPlugin, reportQueryParam);
            QingMeta qingMeta = this.buildQingMeta(fafDataQueryReviewListPlugin);
            // The meta is kept serialized so getData can rebuild it without running the query
            // again.
            this.getPageCache().put(QING_META, SerializationUtils.serializeToBase64(qingMeta));
            this.getPageCache().saveChanges();
            return qingMeta;
        } catch (Exception e) {
            // Failures are shown as a tip on the view, and an empty meta is returned instead of an
            // exception.
            PluginExceptionHelper.showExceptionTip(e, this.getView());
            return new QingMeta();
        }
    }

    @Override
    public QingData getData(String pageId, int startRow, int limit) {
        try {
            // 获取缓存的结果集
            String cacheId = this.getPageCache().get(RESULT_CACHE_ID);
            // Both values are the ones getMeta stored for this page.
            QingMeta qingMeta = (QingMeta) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(QING_META));
            return this.buildQingData(cacheId, qingMeta, startRow, limit);
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
            return new QingData();
        }
    }

    private ReportQueryParam getReportQueryParam() {
        String parameter = this.getFilterParameter();
        // The form's custom parameter wins; the page cache is read only when it is absent.
        if (null == parameter) {
            parameter = this.getPageCache().get(PARAMS_QUERY_PARAM);
        }
        return (ReportQueryParam) SerializationUtils.deSerializeFromBase64(parameter);
    }

    /**
     * 构建轻分析列
     */
    private QingMeta buildQingMeta(FAFDataQueryReviewListPlugin fafDataQueryReviewListPlugin) {
        QingMeta qingMeta = new QingMeta();
        List<AbstractReportColumn> columns = null;
        try {
            columns = fafDataQueryReviewListPlugin.getColumns(new ArrayList<>());
            for (AbstractReportColumn reportColumn : columns) {
                // The cast expects every column to be a ReportColumn; any other type throws, and
                // that throwable is turned into a KDBizException below.
                ReportColumn column = (ReportColumn) reportColumn;
                qingMeta.addColumn(this.createField(column));
            }
        } catch (Throwable throwable) {
            // Only the message of the original throwable is kept.
            throw new KDBizException(throwable.getMessage());
        }
        return qingMeta;
    }

    /**
     * 根据列信息，创建轻分析列
     */
    private Field createField(ReportColumn column) {
        Field field = new Field();
        // Keys get the same conversion as other callers of compatibilityFieldKey, and the column's
        // entity id is used as both entity and reference entity.
        field.setKey(FAFDataQueryQingDataProvider.compatibilityFieldKey(column.getFieldKey()));
        field.setName(column.getCaption());
        field.setFieldType(this.getQingType(column));
        field.setEntity(column.getEntityId());
        field.setRefEntity(column.getEntityId());
        return field;
    }

    /**
     * 从列信息里返回类型
     */
    private int getQingType(ReportColumn column) {
        String fieldType = column.getFieldType();
        // A switch on a String throws NullPointerException when the column has no field type.
        switch (fieldType) {
            case "integer":
                return QingFieldType.Int.toNumber();
            case "decimal":
            case "amount":
            case "qty":
            case "price":
                return QingFieldType.Number.toNumber();
            case "text":
            case "basedata":
                return QingFieldType.String.toNumber();
            case "date":
                // Date columns become DateTime only when they are DateTimeReportColumn instances;
                // plain date columns stay Date.
                if (column instanceof DateTimeReportColumn) {
                    return QingFieldType.DateTime.toNumber();
                }
                return QingFieldType.Date.toNumber();
            default:
                // Every other field type is shown as a string.
                return QingFieldType.String.toNumber();
        }
    }

    /**
     * 轻分析字段名称兼容，支持下划线
     * DimMember2 > __dim_member2
     * Quantity > __quantity
     */
    public static String compatibilityFieldKey(String key) {
        // Each uppercase letter becomes an underscore plus its lowercase form, and one extra
        // underscore is prefixed when any was found. For example, DimMember2 becomes _dim_member2
        // and then __dim_member2, while a key with no uppercase letter stays as it is.
        Matcher matcher = FAFDataQueryQingDataProvider.humpPattern.matcher(key);
        StringBuffer sb = new StringBuffer();
        boolean match = false;
        while (matcher.find()) {
            match = true;
            matcher.appendReplacement(sb, '_' + matcher.group(0).toLowerCase());
        }
        matcher.appendTail(sb);
        if (match) {
            sb.insert(0, '_');
        }
        // The final toLowerCase also lowers characters outside A-Z, which the pattern never
        // matches.
        return sb.toString().toLowerCase();
    }

    /**
     * 缓存查询的结果集数据
     */
    private void cacheDataSet(FAFDataQueryReviewListPlugin fafDataQueryReviewListPlugin, ReportQueryParam reportQueryParam) {
        // Both datasets are closed when the block ends, after the cache id has been taken from the
        // cached copy.
        try (DataSet queryDataSet = fafDataQueryReviewListPlugin.queryAll(reportQueryParam); // 查询数据库获取结果集
             // 对枚举维度进行 枚举值 To 枚举名称 的转换
             DataSet resultDataSet = queryDataSet.map(new FAFQingAnalysisEnumDimensionMapFunction(queryDataSet.getRowMeta(),
                     this.getEnumDimensionItemDataMap(reportQueryParam)));) {
            // 把结果集放缓存
            CacheHint cacheHint = CacheHint.getDefault();
            // 设置缓存时间 600 秒
            cacheHint.setTimeout(10 * 60 * 1000L, TimeUnit.MILLISECONDS);
            // The id is stored in the page cache so a later getData can find the result set.
            String cacheId = resultDataSet.cache(cacheHint).getCacheId();
            this.getPageCache().put(RESULT_CACHE_ID, cacheId);
        } catch (Throwable throwable) {
            // Any failure, including one from the enum mapping setup, is rethrown with only its
            // message.
            throw new KDBizException(throwable.getMessage());
        }
    }

    /**
     * 查询枚举维度的过滤值，枚举值 To 枚举名称
     */
    private Map<String, Map<Object, String>> getEnumDimensionItemDataMap(final ReportQueryParam reportQueryParam) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // The analysis model filter item is required; without it or its value the query stops with
        // a KDBizException.
        FilterItemInfo anaModelItem = filterInfo.getFilterItem("anamodel");
        if (anaModelItem == null || anaModelItem.getValue() == null) {
            throw new KDBizException("query param of analysis model can not be null");
        }
        long anaModelId = ((DynamicObject) anaModelItem.getValue()).getLong("id");
        Map<String, Map<Object, String>> mapMap = new LinkedHashMap<>(4);
        DynamicObject analysisModel = FAFAnalysisModelHelper.loadAnalysisModel(anaModelId);
        // Only dimensions whose type is DENUMS get an entry, keyed by dimension number and mapping
        // each enum value to its name.
        for (DynamicObject dimensionEntry : analysisModel.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = dimensionEntry.getDynamicObject("dimension");
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            if (DimensionTypeEnum.DENUMS == dimensionTypeEnum) {
                // Collectors.toMap throws IllegalStateException when two items share a value, and
                // NullPointerException when a name converts to null.
                Map<Object, String> enumItemMap = FAFDimensionHelper.getValueMapItems(dimension).stream()
                        .collect(Collectors.toMap(ValueMapItem::getValue, item -> item.getName().toString()));
                mapMap.put(dimension.getString("number"), enumItemMap);
            }
        }
        return mapMap;
    }

    /**
     * 1，获取缓存的数据
     * 2，构建数据的结构，返回给轻分析
     */
    private QingData buildQingData(String cacheId, QingMeta qingMeta, int startRow, int length) {
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
        // startRow is 1-based, so startRow - 1 is the offset; startRow 1 with limit 100 reads the
        // first 100 cached rows as plain value arrays.
        List<Object[]> objects = cacheDataSet.getList(startRow - 1, length)
                .stream().map(row -> ((AbstractRow) row).values()).collect(Collectors.toList());
        List<Field> qingColumns = qingMeta.getColumns();
        Map<String, Integer> dataIndexMap = new LinkedHashMap<>(qingColumns.size());
        RowMeta rowMeta = cacheDataSet.getRowMeta();
        for (Field field : qingColumns) {
            String fieldKey = field.getKey();
            // Each meta key is paired with its position in the cached row meta, so the
            // light-analysis side knows which array slot holds each field.
            dataIndexMap.put(fieldKey, rowMeta.getFieldIndex(fieldKey));
        }
        QingData qingData = new QingData();
        qingData.setRows(objects);
        qingData.setDataindex(dataIndexMap);
        return qingData;
    }

    @Override
    public String getSchemaAdditionalTag(String pageId) {
        return IQingDataProvider.super.getSchemaAdditionalTag(pageId);
    }

    /**
     * Opens the faf_dataquery_qing form in a new main tab and passes the base64-serialized query
     * parameter that getFilterParameter reads back.
     */
    public static FormShowParameter buildFsp(ReportQueryParam queryParam) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId("faf_dataquery_qing");
        fsp.setCaption(ResManager.loadKDString("数据汇总查询轻分析", "FAFDataQueryQingDataProvider_0", "macc-faf-formplugin"));
        fsp.setCustomParam(PARAMS_QUERY_PARAM, SerializationUtils.serializeToBase64(queryParam));
        return fsp;
    }
}
