/*
 * Report data plugin that lists the rows stored for one index model. The model is resolved on
 * first use from the "indexmodel" filter and then cached. query turns the org filter, a period
 * filter chosen by the model's period type, the common filters and the header filters into
 * QFilters. It then selects from the model's view table. getReportColumns and getSelectFields walk
 * the model's column list in the same order: a dimension with reference properties expands into
 * one entry per reference, and index name, value type and value are appended at the end.
 */
package kd.macc.faf.fas;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ComboPropShowStyle;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.RefProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DateTimeReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.bservice.helper.ReportViewHelper;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.designer.EntityProppertyFullPath;
import kd.macc.faf.designer.enums.FieldLang;
import kd.macc.faf.designer.meta.ColumnProp;
import kd.macc.faf.designer.model.IndexModelBusinessDynamic;
import kd.macc.faf.designer.model.IndexModelDimensionProp;
import kd.macc.faf.fas.dto.FAFDateRange;
import kd.macc.faf.fas.enums.IndexModelPeriodType;

public class FAFIndexModelRptListPlugin extends AbstractReportListDataPlugin {

    /**
     * Fallback used by getQueryParam when the framework has none; it is set through setQueryParam.
     */
    private ReportQueryParam queryParam;
    private IndexModelBusinessDynamic dynamic;

    /**
     * Cached for the life of this plugin instance, so the model read on the first call is kept
     * even if the filter changes later. The "indexmodel" filter value must be a DynamicObject.
     */
    private IndexModelBusinessDynamic getModelDynamic(){
        if (dynamic == null) {
            FilterInfo filter = getQueryParam().getFilter();
            Object indexmodel = filter.getValue("indexmodel");
            dynamic = IndexModelBusinessDynamic
                .create(((DynamicObject)indexmodel).getPkValue());
        }
        return this.dynamic;
    }

    @Override
    public ReportQueryParam getQueryParam() {
        ReportQueryParam queryParam = super.getQueryParam();
        if (queryParam == null) {
            return this.queryParam;
        }
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }


    /**
     * Returns the primary keys of a multi-select filter, or null when the filter is missing or
     * empty, so callers must check for null.
     */
    private Set<Object> getMulValues(FilterInfo filter, String key) {
        DynamicObjectCollection collection = (DynamicObjectCollection) filter.getValue(key);
        if (collection != null && !collection.isEmpty()) {
            return collection.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        }
        return null;
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        try {
            Dimension periodField = getModelDynamic().getPeriodField();
            IndexModelPeriodType periodType = periodField.getPeriodType();

            List<QFilter> qFilters =new ArrayList<>();
            FilterInfo filter = getQueryParam().getFilter();
            // Org is only filtered when at least one org is chosen; otherwise every org is
            // returned.
            Set<Object> mulValues = getMulValues(filter, "org");
            if (mulValues != null && !mulValues.isEmpty()) {
                qFilters.add(new QFilter(getModelDynamic().getOrgField().getNumber(), "in", mulValues));
            }
            // The period type decides the source: BD_PERIOD reads "period", PA_PERIOD reads
            // "period2", and DATE builds a range from startdate and enddate. Any other type adds
            // no period filter.
            if (IndexModelPeriodType.BD_PERIOD.eq(periodType)){
                Set<Object> mulValuesp = getMulValues(filter, "period");
                qFilters.add(new QFilter(periodField.getNumber(), "in", mulValuesp));
            }else if (IndexModelPeriodType.PA_PERIOD.eq(periodType)){
                Set<Object> mulValuesp = getMulValues(filter, "period2");
                qFilters.add(new QFilter(periodField.getNumber(), "in", mulValuesp));
            }else if (IndexModelPeriodType.DATE.eq(periodType)){
                FAFDateRange dateRange = new FAFDateRange((Date)filter.getValue("startdate"), (Date)filter.getValue("enddate"));
                qFilters.add(FAFUtils.timeSection(periodField.getNumber(),dateRange));
            }

            Map<String, QFilter> commFilter = filter.getCommFilter();
            if (!commFilter.isEmpty()) {
                qFilters.addAll(commFilter.values());
            }

            // Header filters are matched against the model-built columns, because getColumns(null)
            // falls through to getReportColumns.
            qFilters.addAll(ReportViewHelper.getHeadFilters(getQueryParam(),getColumns(null)));

            List<String> selectFields = getSelectFields();
            // The query has no order-by; fields are comma-joined and read from the model's view
            // table.
            return QueryServiceHelper.queryDataSet("faf.indexmodel.queryrpt",
                    getModelDynamic().getTableNumberView(), String.join(",", selectFields), qFilters.toArray(new QFilter[0]),
                    null);
        } catch (Exception e) {
            // Any Exception is logged and rethrown as KDBizException with a trailing full-width
            // period removed, so "X。" becomes "X".
            LogFactory.getLog(this.getClass()).error("faf.indexmodel.query", e);
            String msg=e.getMessage();
            if (msg!=null && msg.endsWith("。")){
                msg=msg.substring(0,msg.length()-1);
            }
            throw new KDBizException(msg);
        }
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> reportColumnList)
        throws Throwable {
        // With no columns supplied, the columns come from the model; a non-empty list is passed on
        // to the base implementation.
        if (reportColumnList == null || reportColumnList.isEmpty()) {
            return getReportColumns();
        }
        return super.getColumns(reportColumnList);
    }

    public List<AbstractReportColumn> getReportColumns() {
        List<AbstractReportColumn> columns = new ArrayList<>();
        List<ColumnProp> allColumn = getModelDynamic().getAllColumn();
        for (ColumnProp p : allColumn) {
            // A dimension with reference properties yields one column per reference, and continue
            // skips its plain column. A dimension without references falls through to the plain
            // column below.
            if (p instanceof IndexModelDimensionProp) {
                List<RefProp> refProps = ((IndexModelDimensionProp)p).getRefProps();
                if (!refProps.isEmpty()) {
                    for (RefProp refProp : refProps){
                        EntityProppertyFullPath fullPath = new EntityProppertyFullPath(
                            getModelDynamic().getMainEntityType(), p.getKey(), refProp.getName());
                        ReportColumn column = build(fullPath);
                        columns.add(column);
                    }
                    continue;
                }
            }
            columns.add(build(getModelDynamic().getProperty(p.getKey())));
        }

        // The three fixed trailing columns are the index name (through index_pk), the value type
        // and the value, in the same order as getSelectFields adds them.
        columns.add(build(new EntityProppertyFullPath(getModelDynamic().getMainEntityType(),FieldLang.index_pk.name(),"name")));
        columns.add(build(getModelDynamic().getProperty(FieldLang.index_valuetype.name())));
        columns.add(build(getModelDynamic().getProperty(FieldLang.index_value.name())));

        return columns;
    }

    /**
     * The column type comes from the leaf property, while the key and caption come from the full
     * path.
     */
    private ReportColumn build(EntityProppertyFullPath fullPath){
        ReportColumn column=build(fullPath.getProperty());
        column.setFieldKey(fullPath.getName());
        column.setCaption(fullPath.getDisplayName());
        return column;
    }

    /**
     * Maps a property class to a column type. The instanceof checks run in order, so the first
     * match wins, and anything unmatched becomes a text column.
     */
    private ReportColumn build(IDataEntityProperty prop) {
        if (prop instanceof ComboProp) {
            ComboReportColumn column = new ComboReportColumn();
            column.setFieldKey(prop.getName());
            column.setCaption(prop.getDisplayName());
            column.setFieldType("combofield");
            // Combo cells show item titles rather than stored values.
            column.setComboShowStyle(ComboPropShowStyle.Title.getValue());
            column.setComboItems(((ComboProp)prop).getComboItems());
            return column;
        }
        if (prop instanceof BasedataProp) {
            ReportColumn column = ReportColumn
                .createBaseDataColumn(prop.getName(), ((BasedataProp)prop).getBaseEntityId());
            column.setFieldKey(prop.getName());
            column.setCaption(prop.getDisplayName());
            return column;
        }
        if (prop instanceof DateProp) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(prop.getName());
            column.setCaption(prop.getDisplayName());
            column.setFieldType("date");
            return column;
        }
        if (prop instanceof DateTimeProp){
            DateTimeReportColumn column = new DateTimeReportColumn();
            column.setFieldKey(prop.getName());
            column.setCaption(prop.getDisplayName());
            column.setFieldType("date");
            column.setNeedFormat(true);
            // Date-time values are formatted with seconds, while DateProp columns above get no
            // mask.
            column.setMask("yyyy-MM-dd HH:mm:ss");
            return column;
        }
        if (prop instanceof BooleanProp) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(prop.getName());
            column.setCaption(prop.getDisplayName());
            column.setFieldType("checkbox");
            column.setCheckBoxReportShowStyle(1);
            return column;
        }
        if (prop instanceof IntegerProp) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(prop.getName());
            column.setCaption(prop.getDisplayName());
            column.setFieldType("integer");
            return column;
        }
        if (prop instanceof LongProp) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(prop.getName());
            column.setCaption(prop.getDisplayName());
            column.setFieldType("bigint");
            return column;
        }
        if (prop instanceof DecimalProp) {
            DecimalReportColumn column = new DecimalReportColumn();
            column.setFieldKey(prop.getName());
            column.setCaption(prop.getDisplayName());
            column.setFieldType("decimal");
            // Decimals keep the property's scale and show zero values instead of blanking them.
            column.setScale(((DecimalProp)prop).getScale());
            column.setNoDisplayScaleZero(false);
            column.setZeroShow(true);
            column.setNeedFormat(true);
            return column;
        }
        ReportColumn column = new ReportColumn();
        column.setFieldKey(prop.getName());
        column.setCaption(prop.getDisplayName());
        column.setFieldType("text");
        return column;
    }

    /**
     * Builds the select list in the same order as getReportColumns. A dimension with references
     * adds one dotted path per reference; for example, key "org" with reference "number" gives
     * "org.number". Every other column adds its bare key.
     */
    private List<String> getSelectFields(){
        List<String> selectFields=new ArrayList<>();
        List<ColumnProp> allColumn = getModelDynamic().getAllColumn();
        for (ColumnProp p : allColumn) {
            if (p instanceof IndexModelDimensionProp) {
                List<RefProp> refProps = ((IndexModelDimensionProp)p).getRefProps();
                if (refProps.isEmpty()) {
                    selectFields.add(p.getKey());
                }else{
                    for (RefProp refProp : refProps){
                        selectFields.add(String.format("%s.%s",p.getKey(),refProp.getName()));
                    }
                }
            }else {
                selectFields.add(p.getKey());
            }
        }
        // The index name is read through the index_pk reference, matching the column built from
        // that same path.
        selectFields.add(FieldLang.index_pk.name()+".name");
        selectFields.add(FieldLang.index_valuetype.name());
        selectFields.add(FieldLang.index_value.name());
        return selectFields;
    }

}
