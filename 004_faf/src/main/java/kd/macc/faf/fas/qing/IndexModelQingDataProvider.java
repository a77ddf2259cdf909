/*
 * Feeds an index-model report to Qing. getMeta turns the report plugin's columns into Qing fields,
 * and getData pages rows from a cached data set built from the same report query. The query
 * parameter is Base64-serialized and comes from the form's show parameter or, failing that, the
 * page cache. The first getData runs the query, renames fields to display names, turns dates into
 * longs, caches the result for an hour and stores its id in the page cache; later calls reuse it
 * until dispose removes it.
 */
package kd.macc.faf.fas.qing;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.bservice.data.DataSetToQingData;
import kd.macc.faf.bservice.data.FieldToDisplayMapFunction;
import kd.macc.faf.bservice.func.DateTimeToLongMapFunction;
import kd.macc.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.faf.fas.FAFIndexModelRptListPlugin;
import kd.macc.faf.fas.index.func.algo.FAFAdapterAlgoMapFunction;

public class IndexModelQingDataProvider extends AbstractFormPlugin implements IQingDataProvider {

    private static final Log logger = LogFactory.getLog(IndexModelQingDataProvider.class);

    private static final Pattern humpPattern = Pattern.compile("[A-Z]");

    /**
     * Lazily loaded by getModelDynamic and kept for the life of this instance.
     */
    private IndexModelBusinessDynamic dynamic;

    /**
     * Turns capital letters into an underscore plus the lowercase letter and prefixes one more
     * underscore whenever any capital was found: fieldKey becomes _field_key, while amount stays
     * amount. createField passes every key through this, so Qing field keys differ from report
     * keys that contain capitals.
     */
    public static String compatibilityFieldKey(String fieldKey) {
        Matcher matcher = humpPattern.matcher(fieldKey);
        StringBuffer sb = new StringBuffer();
        boolean match = false;
        while (matcher.find()) {
            match = true;
            matcher.appendReplacement(sb, "_" + matcher.group(0).toLowerCase());
        }
        matcher.appendTail(sb);
        if (match) {
            sb.insert(0, "_");
        }
        return sb.toString().toLowerCase();
    }

    /**
     * Price, qty, amount and decimal share the Qing number type, and any name not listed,
     * including text and basedata, falls back to string.
     */
    private int getQingType(String fieldType) {
        switch (fieldType) {
            case "price":
            case "qty":
            case "amount":
            case "decimal":
                return QingFieldType.Number.toNumber();
            case "integer":
                return QingFieldType.Int.toNumber();
            case "date":
                return QingFieldType.Date.toNumber();
            case "text":
            case "basedata":
            default:
                return QingFieldType.String.toNumber();
        }
    }

    /**
     * Every column must be a ReportColumn, since each one is cast before conversion.
     */
    private QingMeta createQingMeta(List<AbstractReportColumn> columns) {
        QingMeta qingMeta = new QingMeta();
        for (AbstractReportColumn reportColumn : columns) {
            ReportColumn column = (ReportColumn) reportColumn;
            qingMeta.addColumn(createField(column));
        }
        return qingMeta;
    }

    private Field createField(ReportColumn column) {
        Field field = new Field();
        field.setKey(compatibilityFieldKey(column.getFieldKey()));
        field.setName(column.getCaption());
        field.setFieldType(getQingType(column.getFieldType()));
        // The same entity id serves as both the owning and the referenced entity.
        field.setEntity(column.getEntityId());
        field.setRefEntity(column.getEntityId());
        return field;
    }

    /**
     * @param pageId 连接ID
     */
    @Override
    public QingMeta getMeta(String pageId) {
        try {
            // A new report plugin receives the deserialized query parameter and supplies the
            // column list; any Throwable is logged and rethrown as a business error.
            FAFIndexModelRptListPlugin rpt = new FAFIndexModelRptListPlugin();
            rpt.setQueryParam(getReportQueryParam());
            return createQingMeta(rpt.getColumns(new ArrayList<>()));
        } catch (Throwable e) {
            logger.error("faf.exception", e);
            throw new KDBizException(new ErrorCode("faf.exception", "faf.exception.qing"), e);
        }
    }

    /**
     * @param startRow 数据的起始行
     * @param limit    返回行数的最大限度
     */
    @Override
    public QingData getData(String pageId, int startRow, int limit) {
        try {
            CachedDataSet cachedDataSet = getCachedDataSet();

            // getMeta runs again here so the row converter uses the same column list as the
            // metadata; unlike getMeta, failures here are wrapped without being logged.
            DataSetToQingData dataSetToQingData = new DataSetToQingData(cachedDataSet, getMeta(pageId));
            return dataSetToQingData.getData(startRow, limit);
        } catch (Throwable e) {
            throw new KDBizException(new ErrorCode("faf.exception", "faf.exception.qing.getData"), e);
        }
    }

    private CachedDataSet getCachedDataSet() throws Throwable {
        String cacheDatasetId = getPageCache().get("cache_dataset_id");

        // With no id in the page cache, the report query runs and its result is cached; otherwise
        // the earlier cached data set is fetched by its id.
        if (StringUtils.isEmpty(cacheDatasetId)) {

            FAFIndexModelRptListPlugin rpt = new FAFIndexModelRptListPlugin();
            rpt.setQueryParam(getReportQueryParam());
            DataSet dataSet = rpt.query(rpt.getQueryParam(),"");

            // 数据集字段名与显示名称保持一致
            DataSet outSet = dataSet.map(new FAFAdapterAlgoMapFunction(new FieldToDisplayMapFunction(dataSet.getRowMeta(), getModelDynamic().getMainEntityType())));

            // 日期字段转换成 long类型
            outSet = outSet.map(new FAFAdapterAlgoMapFunction(new DateTimeToLongMapFunction(outSet.getRowMeta(), false)));
            CacheHint cacheHint = CacheHint.getDefault();
            // The cached set is kept for 3600 seconds, that is one hour.
            cacheHint.setTimeout(3600L, TimeUnit.SECONDS);
            CachedDataSet cache = outSet.cache(cacheHint);

            // Saving the id makes later getData calls skip the query until dispose clears it.
            getPageCache().put("cache_dataset_id", cache.getCacheId());
            getPageCache().saveChanges();
            return cache;
        } else {
            // 按缓存ID重新取缓存数据集
            return Algo.getCacheDataSet(cacheDatasetId);
        }

    }

    /**
     * 返回附加标识，由模型的 id 组成。
     */
    @Override
    public String getSchemaAdditionalTag(String pageId) {
        // The tag is _tag_ followed by the model primary key, so a model with key 100 yields
        // _tag_100.
        String tag = "_" + "tag" + "_" + getModelDynamic().getPkValue();
        logger.info("getSchemaAdditionalTag: return -> " + tag);
        return tag;
    }

    /**
     * 获取报表过滤条件
     */
    public String getFilterParameter() {
        // Reads the Base64 query parameter passed in through the form's show parameter;
        // getReportQueryParam tries this source first.
        return (String) getView().getFormShowParameter().getCustomParam("queryParam");
    }

    /**
     * 设置报表过滤条件
     */
    public void setFilterParameter(String filterParameter) {
        // This page-cache copy is only read when the show parameter carries no queryParam.
        getPageCache().put("queryParam", filterParameter);
        getPageCache().saveChanges();
    }

    /**
     * 释放资源
     */
    @Override
    public void dispose() {
        // Removing both the cached data set and its id means a later getData reruns the report
        // query.
        String cacheDatasetId = getPageCache().get("cache_dataset_id");
        if (StringUtils.isNotEmpty(cacheDatasetId)) {
            Algo.removeCacheDataSet(cacheDatasetId);
            getPageCache().remove("cache_dataset_id");
        }
    }

    /**
     * 获取经营分析模型动态对象。
     */
    private IndexModelBusinessDynamic getModelDynamic() {
        if (dynamic == null) {
            // The filter's indexmodel value must be a DynamicObject; its primary key selects the
            // model to load.
            FilterInfo filter = getReportQueryParam().getFilter();
            Object indexmodel = filter.getValue("indexmodel");
            dynamic = IndexModelBusinessDynamic.create(((DynamicObject) indexmodel).getPkValue());
        }
        return dynamic;
    }

    private ReportQueryParam getReportQueryParam() {
        String parameter = getFilterParameter();
        // Falls back to the copy stored by setFilterParameter when the show parameter has none.
        if (parameter == null) {
            parameter = getPageCache().get("queryParam");
        }
        return (ReportQueryParam) SerializationUtils.deSerializeFromBase64(parameter);
    }

}
