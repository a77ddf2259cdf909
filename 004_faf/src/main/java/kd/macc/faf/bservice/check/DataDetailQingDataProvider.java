package kd.macc.faf.bservice.check;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 数值校验异常列表的轻分析数据提供类：按异常列表的查询参数查出全部异常行并缓存（600 秒），
 * 列取异常列表的报表列，按页提供给轻分析。轻分析表单编码代码中不可见，取 {@link #FORM_ID}。
 */
public class DataDetailQingDataProvider extends AbstractFormPlugin implements IQingDataProvider {

    public static final String FORM_ID = "faf_datadetail_qing";
    public static final String PARAMS_QUERY_PARAM = "ReportQueryParam";
    private static final String RESULT_CACHE_ID = "ResultCacheId";

    public static FormShowParameter buildFsp(ReportQueryParam queryParam) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId(FORM_ID);
        fsp.setCaption(ResManager.loadKDString("校验异常列表轻分析", "DataDetailQingDataProvider_0", "macc-faf-formplugin"));
        fsp.setCustomParam(PARAMS_QUERY_PARAM, SerializationUtils.serializeToBase64(queryParam));
        return fsp;
    }

    @Override
    public QingMeta getMeta(String pageId) {
        try {
            // 列随查询而定：与取数一样按打开参数查询（首次查询的结果即缓存为轻分析的数据）
            ReportQueryParam param = getReportQueryParam();
            DataDetailReportListDataPlugin plugin = new DataDetailReportListDataPlugin();
            plugin.setQueryParam(param);
            cacheRows(plugin.queryAll(param));
            QingMeta qingMeta = new QingMeta();
            for (AbstractReportColumn reportColumn : plugin.getColumns(new ArrayList<>())) {
                ReportColumn column = (ReportColumn) reportColumn;
                Field field = new Field();
                field.setKey(column.getFieldKey());
                field.setName(column.getCaption());
                field.setFieldType(qingType(column.getFieldType()));
                field.setEntity(column.getEntityId());
                field.setRefEntity(column.getEntityId());
                qingMeta.addColumn(field);
            }
            return qingMeta;
        } catch (Throwable e) {
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public QingData getData(String pageId, int startRow, int limit) {
        QingMeta meta = getMeta(pageId);
        CachedDataSet cached = Algo.getCacheDataSet(this.getPageCache().get(RESULT_CACHE_ID));
        List<Object[]> rows = cached.getList(startRow - 1, limit).stream()
                .map(row -> ((AbstractRow) row).values()).collect(Collectors.toList());
        RowMeta rowMeta = cached.getRowMeta();
        Map<String, Integer> dataIndex = new LinkedHashMap<>();
        for (Field field : meta.getColumns()) {
            int index = rowMeta.getFieldIndex(field.getKey(), false);
            if (index >= 0) {
                dataIndex.put(field.getKey(), index);
            }
        }
        QingData qingData = new QingData();
        qingData.setRows(rows);
        qingData.setDataindex(dataIndex);
        return qingData;
    }

    @Override
    public String getFilterParameter() {
        return (String) this.getView().getFormShowParameter().getCustomParam(PARAMS_QUERY_PARAM);
    }

    @Override
    public void setFilterParameter(String filterParameter) {
        this.getPageCache().put(PARAMS_QUERY_PARAM, filterParameter);
        this.getPageCache().saveChanges();
    }

    @Override
    public void dispose() {
        String cacheId = this.getPageCache().get(RESULT_CACHE_ID);
        if (cacheId != null) {
            Algo.removeCacheDataSet(cacheId);
            this.getPageCache().remove(RESULT_CACHE_ID);
        }
    }

    /** 首次查询的结果缓存 600 秒，供轻分析按页取数；已有缓存时关闭本次查询。 */
    private void cacheRows(DataSet dataSet) {
        if (this.getPageCache().get(RESULT_CACHE_ID) != null) {
            dataSet.close();
            return;
        }
        CacheHint cacheHint = CacheHint.getDefault();
        cacheHint.setTimeout(600L, TimeUnit.SECONDS);
        this.getPageCache().put(RESULT_CACHE_ID, dataSet.cache(cacheHint).getCacheId());
    }

    private ReportQueryParam getReportQueryParam() {
        String parameter = getFilterParameter();
        if (parameter == null) {
            parameter = this.getPageCache().get(PARAMS_QUERY_PARAM);
        }
        return (ReportQueryParam) SerializationUtils.deSerializeFromBase64(parameter);
    }

    private static int qingType(String fieldType) {
        switch (fieldType == null ? "" : fieldType) {
            case "integer":
            case "bigint":
                return QingFieldType.Int.toNumber();
            case "decimal":
            case "amount":
            case "qty":
            case "price":
                return QingFieldType.Number.toNumber();
            case "date":
                return QingFieldType.Date.toNumber();
            case "datetime":
                return QingFieldType.DateTime.toNumber();
            case "checkbox":
                return QingFieldType.Boolean.toNumber();
            default:
                return QingFieldType.String.toNumber();
        }
    }
}
