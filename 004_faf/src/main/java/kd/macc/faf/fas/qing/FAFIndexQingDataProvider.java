package kd.macc.faf.fas.qing;

import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.fas.FAFIndexTestRptListPlugin;

/**
 * 指标试计算（pa_fasindex_testcalculate）的轻分析数据提供类：按试计算的查询参数重算指标（结果集由计算服务缓存），
 * 结果集的全部字段作为轻分析字段，行按指标的系统变量过滤后分页提供（FAFQingData）。
 * 轻分析表单编码代码中不可见，取 {@link #FORM_ID}。
 */
public class FAFIndexQingDataProvider extends AbstractFormPlugin implements IQingDataProvider {

    public static final String FORM_ID = "faf_fasindex_qing";
    public static final String PARAMS_QUERY_PARAM = "ReportQueryParam";
    public static final String PARAMS_INDEX_ID = "fasindex";

    public static FormShowParameter buildFsp(ReportQueryParam queryParam, Object indexPkValue) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId(FORM_ID);
        fsp.setCaption(ResManager.loadKDString("指标试计算轻分析", "FAFIndexQingDataProvider_0", "macc-faf-formplugin"));
        fsp.setCustomParam(PARAMS_QUERY_PARAM, SerializationUtils.serializeToBase64(queryParam));
        fsp.setCustomParam(PARAMS_INDEX_ID, indexPkValue);
        return fsp;
    }

    @Override
    public QingMeta getMeta(String pageId) {
        RowMeta rowMeta = (RowMeta) calculate().get("rowMeta");
        QingMeta qingMeta = new QingMeta();
        for (kd.bos.algo.Field field : rowMeta.getFields()) {
            Field qingField = new Field();
            qingField.setKey(field.getName());
            qingField.setName(new LocaleString(field.getAlias() == null ? field.getName() : field.getAlias()));
            qingField.setFieldType(qingType(field.getDataType()));
            qingMeta.addColumn(qingField);
        }
        return qingMeta;
    }

    @Override
    public QingData getData(String pageId, int startRow, int limit) {
        return new FAFQingData(calculate(), getMeta(pageId), startRow, limit).getQingData();
    }

    @Override
    public String getSchemaAdditionalTag(String pageId) {
        return "_tag_" + this.getView().getFormShowParameter().getCustomParam(PARAMS_INDEX_ID);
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

    /** 试计算结果：rowMeta、cacheId、cacheKey、fasindex。 */
    private Map<String, Object> calculate() {
        String parameter = getFilterParameter();
        if (parameter == null) {
            parameter = this.getPageCache().get(PARAMS_QUERY_PARAM);
        }
        ReportQueryParam queryParam = (ReportQueryParam) SerializationUtils.deSerializeFromBase64(parameter);
        return new FAFIndexTestRptListPlugin().queryCalculteResult(queryParam);
    }

    private static int qingType(DataType dataType) {
        if (DataType.BigDecimalType.equals(dataType) || DataType.DoubleType.equals(dataType)) {
            return QingFieldType.Number.toNumber();
        } else if (DataType.IntegerType.equals(dataType) || DataType.LongType.equals(dataType)) {
            return QingFieldType.Int.toNumber();
        } else if (DataType.DateType.equals(dataType)) {
            return QingFieldType.Date.toNumber();
        } else if (DataType.TimestampType.equals(dataType)) {
            return QingFieldType.DateTime.toNumber();
        } else if (DataType.BooleanType.equals(dataType)) {
            return QingFieldType.Boolean.toNumber();
        }
        return QingFieldType.String.toNumber();
    }
}
