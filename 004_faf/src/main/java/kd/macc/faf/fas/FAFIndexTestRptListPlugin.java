/*
 * Runs a test calculation for an index built from the report query, then serves the cached result
 * rows and builds the matching report columns. query builds the index, commits it to the calculate
 * service, reads the returned cache id and row metadata, and turns the cached rows into a filtered
 * DataSet. getColumns reads the fasindex and rowMeta fields that query stored, so query must run
 * first on the same instance. Failures in both methods reach the user as KDBizException.
 */
package kd.macc.faf.fas;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ComboPropShowStyle;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.faf.fas.enums.FAFSystemVariableEnum;
import kd.macc.faf.fas.index.func.algo.FAFResultFilterFunction;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.index.model.FAFVariable;
import kd.macc.faf.fas.service.factory.FAFIndexServiceFactory;
import kd.macc.faf.fas.service.helper.FAFCalcCacheServiceHelper;
import kd.macc.faf.helper.FAFDimensionHelper;

public class FAFIndexTestRptListPlugin extends AbstractReportListDataPlugin {

    /**
     * Used as the Algo context name when the cached result is turned back into a DataSet.
     */
    private static final String ALGO_KEY = FAFIndexTestRptListPlugin.class.getName();
    /**
     * Set by each query call and read later by getColumns for dimensions, index names and scales.
     */
    private FAFIndex fasindex;
    private RowMeta rowMeta;

    public Map<String, Object> queryCalculteResult(ReportQueryParam queryParam) {

        // The map returned by commit carries at least "rowMeta" and "cacheId". The index is added
        // under "fasindex" so a caller receives it together with the result.
        fasindex = FAFIndexBusinessHelper.buildFasIndex(queryParam);
        Map<String, Object> commit = FAFIndexServiceFactory.getCalculateService().commit(fasindex, 20);
        rowMeta = (RowMeta) commit.get("rowMeta");
        commit.put("fasindex", fasindex);
        return commit;
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        try {
            Map<String, Object> map = queryCalculteResult(queryParam);

            String chacheId = (String) map.get("cacheId");

            // If the cached result has expired, an AlgoException is handled by the first catch,
            // which clears the index cache and asks the user to retry.
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(chacheId);

            DataSet dataset = cacheDataSet.toDataSet(Algo.create(ALGO_KEY), false);

            List<FAFVariable> variables = fasindex.getVariableList();
            for(FAFVariable variable : variables) {
                // Filters are chained, so a row is kept only if it passes the filter for every
                // variable. Each filter checks the variable's field against the values listed for
                // its variable code.
                dataset = dataset.filter(new FAFResultFilterFunction(variable.getFieldName(), FAFSystemVariableEnum.getValues(variable.getVariableCode())));
            }

            // Returns at most 2000 rows, starting from the first row.
            return dataset.limit(0, 2000);
        } catch (AlgoException ex) {
            // 结果集失效，清理缓存
            FAFCalcCacheServiceHelper.clearCache(fasindex);
            throw new KDBizException(ResManager.loadKDString("计算结果集失效，请重试。","FAFIndexTestRptListPlugin_0",
                    "macc-faf-formplugin", new Object[0]));
        } catch (Exception ex) {
            LogFactory.getLog(getClass()).error("[faf]index,calc", ex);
            String message = ex.getMessage();
            // A trailing full-width period is dropped, so "计算失败。" becomes "计算失败" before it is
            // rethrown.
            if (message != null && message.endsWith("。"))
                message = message.substring(0, message.length() - 1);
            throw new KDBizException(message);
        }
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        try {
            int fieldCount = rowMeta.getFieldCount();

            List<DynamicObject> dimensions = fasindex.getDimensions();
            // Maps each dimension number to its object, and this map is later matched against
            // field names. If two dimensions share a number, toMap throws, and the catch below
            // converts that error.
            Map<String, DynamicObject> dimensionMap = dimensions.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), o -> o));
            Map<String, FAFIndex> allIndexMap = fasindex.getAllIndexMap();
            for (int i = 0; i < fieldCount; i++) {
                Field field = rowMeta.getField(i);
                String fieldName = field.getName();
                String sqlType = field.getDataType().getSql();
                String caption =  field.getAlias();
                ReportColumn column;
                int precision;
                // BigDecimal fields become decimal columns. Integer fields, and
                // underscore-prefixed fields of any other type, become integer columns.
                if ("BigDecimal".equals(sqlType) || "Integer".equals(sqlType) || fieldName.startsWith("_")) {
                    column = new ReportColumn();
                    column.setFieldKey(fieldName);

                    if ("BigDecimal".equals(sqlType)) {
                        column.setFieldType("decimal");
                    }
                    else {
                        column.setFieldType("integer");
                    }
                    // A comparison caption takes priority over an index-name caption, and its
                    // column uses the main index's scale.
                    String comparisonFieldCaption = FAFComparisonEnum.getCaption(fasindex.getIndexName(), fieldName);
                    if (comparisonFieldCaption != null){
                        // The C_00 comparison column stays in the result but is hidden when the
                        // index includes process.
                        if (FAFComparisonEnum.C_00.getFiledName().equals(fieldName) && fasindex.isIncludeProcess()) {
                            column.setHide(true);
                        }
                        precision = fasindex.getScale();
                        caption = comparisonFieldCaption;
                    } else {
                        FAFIndex index = allIndexMap.get(field.getName());
                        String endfix = "";
                        // The loop does not break, so if several prefixes match, the last one in
                        // enum order wins. For a field named prefix plus an index code, the code
                        // is looked up in allIndexMap, and the prefix's description is appended to
                        // the caption.
                        for (FAFComparisonMetaEnum cmeta : FAFComparisonMetaEnum.values()) {
                            boolean comparison = fieldName.startsWith(cmeta.getPrefix());
                            if (comparison) {
                                index = allIndexMap.get(fieldName.substring(cmeta.getPrefix().length()));
                                endfix = cmeta.getDescription();
                            }
                        }
                        // If no index matches, the field alias is kept as the caption and the main
                        // index's scale is used.
                        if (index != null) {
                            caption = index.getIndexName() + endfix;
                            precision = index.getScale();
                        } else {
                            precision = fasindex.getScale();
                        }
                    }
                    column.setScale(precision);
                    // Zero values are shown instead of being left blank.
                    column.setZeroShow(true);
                } else {
                    // All other fields are text by default. If the field name matches a dimension
                    // number, the dimension supplies the caption and may change the column type
                    // below.
                    column = new ReportColumn();
                    column.setFieldKey(field.getName());
                    column.setFieldType("text");
                    DynamicObject dimension = dimensionMap.get(fieldName);
                    if (dimension != null) {
                        caption = dimension.getString("name");

                        String dimensiontype = dimension.getString("dimensiontype");
                        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
                            column.setFieldType("basedata");
                            // For a database dimension, the column shows base data from the entity
                            // named by the dimension source's number.
                            column.setEntityId(dimension.getDynamicObject("dimensionsource").getString("number"));
                        } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
                            column.setFieldType("basedata");
                            column.setEntityId("bos_assistantdata_detail");
                        } else if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
                            column.setFieldType("date");
                        } else if (FAFDimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {
                            // 枚举
                            ComboReportColumn comboColumn = new ComboReportColumn();
                            // For an enum dimension, the plain column is replaced by a combo
                            // column. Its items come from the dimension and are also set on a
                            // ComboProp so that values are shown by their titles.
                            comboColumn.setFieldKey(field.getName());
                            comboColumn.setFieldType("combofield");
                            comboColumn.setComboShowStyle(ComboPropShowStyle.Title.getValue());
                            List<ValueMapItem> comboItems = FAFDimensionHelper.getValueMapItems(dimension);
                            comboColumn.setComboItems(comboItems);
                            ComboProp property = new ComboProp();
                            property.setName(fieldName);
                            property.setComboItems(comboItems);
                            comboColumn.setFieldProperty(property);
                            column = comboColumn;
                        }
                    }

                }
                // The caption is set after the combo replacement, so combo columns also get the
                // dimension name.
                column.setCaption(new LocaleString(caption));
                columns.add(column);
            }
            return super.getColumns(columns);
        } catch (Exception ex) {
            // Any failure while building columns, including the null fields left when query has
            // not run, is rethrown as a business exception.
            throw FAFUtils.bizExption(ex);
        }
    }
}
