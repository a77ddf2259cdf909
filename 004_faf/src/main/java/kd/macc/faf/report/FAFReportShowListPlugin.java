/*
 * Turns a stored report definition into an in-memory grid whose rows are report items and whose
 * columns are combinations of column-dimension members crossed with measures. query loads the
 * definition through ReportBuilder and runs one grouped sum query on the model's summary table. It
 * buckets the sums by column combination and item, then evaluates item formulas: dimension-based
 * items first, then programmed items against those results. It then lays the values out, dropping
 * columns that are empty or zero for every item. The resulting headers are kept in metaNames,
 * which getColumns turns into a multi-level header tree through ColLevel, so query must run before
 * getColumns on the same instance.
 */
package kd.macc.faf.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.util.CalculateUtils;
import kd.macc.faf.util.DimensionDyUtil;
import kd.macc.faf.util.IDataDateUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 核算报表插件 基于数据表计算报表
 */
public class FAFReportShowListPlugin extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(FAFReportShowListPlugin.class);

    /**
     * Column headers from the last query call, one per numeric output column and in the same order
     * as the data set fields. Keys and captions nest levels with "!,!". Stays null until query has
     * run, and getColumns then adds nothing.
     */
    List<CustomField> metaNames = null;

    /**
     * Works in stages: load the definition and filters, group and sum the table rows, collect
     * values per column combination and item, evaluate item formulas per column, and flatten
     * everything into rows. Returns a data set with no fields when no row yields a usable column
     * combination.
     */
    public DataSet query(ReportQueryParam reportQueryParam, Object arg) throws Throwable {
        //获取前台传参
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        // Column cap: the showcount parameter when it is present and nonzero, otherwise 200. It
        // limits both the number of distinct column-dimension combinations collected and the
        // number of numeric fields output.
        int showColumn = (customParam.get("showcount") != null && ((Integer) (customParam.get("showcount"))) != 0) ? ((Integer) (customParam.get("showcount"))) : 200;
        // Distinct column combinations accepted so far, each being member numbers joined by "!,!".
        // It is handed to ReportBuilder later so the header product keeps only combinations that
        // occur in the data.
        Set<String> needDimCombines = new HashSet<>(showColumn);
        FilterInfo filter = reportQueryParam.getFilter();
        List<QFilter> paramFilters = filter.getQFilters();

        //初始化基本信息并产生查询SQL
        Long reportId = Long.parseLong(reportQueryParam.getSortInfo());
        ReportBuilder reportBuilder = new ReportBuilder(reportId, filter);
        QFilter[] qFilters = reportBuilder.getqFilters();
        //合并过滤条件
        qFilters = ArrayUtils.addAll(qFilters, paramFilters.toArray(new QFilter[0]));
        String selectSql = reportBuilder.getSelectSql();
        List<String> groupFieldList = reportBuilder.getGroupByField();
        List<Dimension> dimensionList = reportBuilder.getDimensionList();
        // One fresh Dimension per column dimension, in definition order and keyed by its number,
        // with no members yet. Members are added only as they appear in result rows, so headers
        // reflect the data rather than everything selected in the definition.
        Map<String, Dimension> actdimensionMap = new LinkedHashMap<>(10);
        for (Dimension dimension : dimensionList) {
            actdimensionMap.put(dimension.number, new Dimension(dimension.number, dimension.name, dimension.dimensiontype));
        }
        // Definition dimensions with the members selected there, used to check enumeration values.
        // Collectors.toMap throws IllegalStateException if two column entries share a dimension
        // number.
        Map<String, Dimension> existdimensionMap = dimensionList.stream().collect(Collectors.toMap(x -> x.number, x -> x));
        List<Measure> measureList = reportBuilder.measureList;
        String itemRefDimensionField = reportBuilder.itemRefDimension;
        // Column combination, then item number, then one summed value per measure in measureList
        // order; this is the raw input to formula evaluation.
        Map<ColOutputMeta, HashMap<String, BigDecimal[]>> filterDimensionCalculate = new HashMap<>(16);
        String summaryTableNum = reportBuilder.modelBusinessDynamic.getTableNumber();
        DynamicObject dimensionObj = reportBuilder.modelBusinessDynamic.getDynamic();
        // Model dimension records by number, used only as a source of enumeration titles when a
        // DENUMS column has no selected members.
        Map<String, DynamicObject> dimensionMap = dimensionObj.getDynamicObjectCollection("dimension_entry").stream()
                .collect(Collectors.toMap(x -> x.getString("dimension.number"), x -> x.getDynamicObject("dimension")));
        //数据进行分组
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PAReportShowListPlugin.query", summaryTableNum, selectSql,
                qFilters, null)) {
            // Grouping by the item dimension and every column dimension field yields one row per
            // item and combination. Each measure is then summed within its group.
            GroupbyDataSet groupbyDataSet = dataSet.groupBy(groupFieldList.toArray(new String[0]));
            //度量进行求和计算
            for (CustomField measure : reportBuilder.getMeasureList()) {
                groupbyDataSet = groupbyDataSet.sum(measure.number);
            }
            DataSet finish = groupbyDataSet.finish();
            while (finish.hasNext()) {
                StringBuilder dimensionSb = new StringBuilder();
                Row next = finish.next();
                String itemRefDimension = next.getString(itemRefDimensionField);
                // A row without an item dimension value cannot be matched to any report item
                // formula, so it is skipped.
                if (itemRefDimension == null) {
                    continue;
                }
                List<String> filterDimensionIdList = new ArrayList<>(16);
                List<String> filterDimensionNumberList = new ArrayList<>(16);
                List<String> filterDimensionNameList = new ArrayList<>(16);

                // Normalized the same way as ReportItem.formatNumber so that it matches keys and
                // formula elements used later.
                String itemRef = CalculateUtils.formulaItemFormat(itemRefDimension);
                boolean notExistMember = false;
                for (Dimension dimension : dimensionList) {
                    String filterDimNumber = "";
                    String filterDimId = "";
                    String filterDimName = "";
                    // Free-form dimensions have no separate id or name, so the raw value serves as
                    // id, number and name.
                    if (dimension.dimensiontype == DimensionTypeEnum.OTHER) {
                        filterDimNumber = next.getString(dimension.number);
                        filterDimId = filterDimNumber;
                        filterDimName = filterDimNumber;
                    } else if (dimension.dimensiontype == DimensionTypeEnum.DENUMS) {
                        /*
                            维度为枚举无列表情况使用维度自身的枚举值
                         */
                        List<Member> memberList = existdimensionMap.get(dimension.number).getMemberList();
                        Map<String, String> comboEnumMap = new HashMap<>(10);
                        // With no members selected, every enumeration entry of the model dimension
                        // supplies titles, and no row is filtered out. A value with no title is
                        // then shown as a single space.
                        if (memberList == null || memberList.isEmpty()) {
                            DynamicObject dynamicObject = dimensionMap.get(dimension.number);
                            if (dynamicObject != null) {
                                comboEnumMap = dynamicObject.getDynamicObjectCollection("entryentityenums").stream()
                                        .collect(Collectors.toMap(dy -> dy.getString("value"), dy -> dy.getString("title")));
                            }
                        } else {
                            // With members selected, only those values are allowed. A row whose
                            // value is not among them is dropped whole, and the loop stops at
                            // once, leaving the remaining dimensions unvisited.
                            comboEnumMap = memberList.stream().collect(Collectors.toMap(x -> x.number, x ->
                                    x.name));
                            /*
                                当维度为枚举时进行筛选时未选择中的枚举值，将不会将其进行输出
                             */
                            if (comboEnumMap.get(next.getString(dimension.number)) == null) {
                                notExistMember = true;
                                break;
                            }
                        }
                        // An empty enumeration value becomes a single space, used as both number
                        // and id, so it still forms its own segment of the combination key.
                        filterDimNumber = StringUtils.isEmpty(next.getString(dimension.number)) ? " " : next.getString(dimension.number);
                        filterDimId = filterDimNumber;
                        filterDimName = comboEnumMap.get(filterDimNumber) == null ? " " : comboEnumMap.get(filterDimNumber);
                    } else if (dimension.dimensiontype == DimensionTypeEnum.DATE) {
                        // A date dimension is not grouped, so every row gets the dimension itself
                        // as its one member. This matches the single date-range member that
                        // buildDimension creates with the dimension number as its number.
                        filterDimNumber = dimension.number;
                        filterDimId = dimension.number;
                        filterDimName = dimension.name;
                    } else if (dimension.dimensiontype == DimensionTypeEnum.DATABASE || dimension.dimensiontype == DimensionTypeEnum.ASSISTANTDATA) {
                        // Base-data style dimensions read the aliases made by getSelectSql. The
                        // number falls back to the id when absent, and the name becomes an empty
                        // string when absent.
                        filterDimId = String.valueOf(next.getLong(dimension.number + "_id"));
                        filterDimNumber = next.getString(dimension.number + "_number");
                        if (filterDimNumber == null) {
                            filterDimNumber = filterDimId;
                        }
                        filterDimName = next.get(dimension.number + "_name") == null ? "" : next.getString(dimension.number + "_name");
                        if (filterDimName == null) {
                            filterDimName = filterDimNumber;
                        }
                    }
                    filterDimensionIdList.add(String.valueOf(filterDimId));
                    filterDimensionNumberList.add(filterDimNumber);
                    filterDimensionNameList.add(filterDimName);
                    // Records the member seen in this row for the header build; addMember ignores
                    // a number already present.
                    actdimensionMap.get(dimension.number).addMember(new Member(filterDimName, filterDimNumber));
                    // Every dimension appends a trailing separator, so two dimensions give
                    // "a!,!b!,!", and the last three characters are cut off below.
                    dimensionSb.append(filterDimNumber).append("!,!");
                }
                // A buffer shorter than the separator means no dimension contributed, as when the
                // definition has no column dimensions; such rows, like rows with an unselected
                // enum value, are not used.
                if (notExistMember || dimensionSb.length() < 3) {
                    continue;
                }
                String dimCombine = dimensionSb.substring(0, dimensionSb.length() - 3);
                // Cap example with showColumn 2: after "a" and "b" are accepted, a row for "c" is
                // skipped, while further rows for "a" or "b" are still collected.
                if (needDimCombines.size() >= showColumn && !needDimCombines.contains(dimCombine)) {
                    continue;
                }
                needDimCombines.add(dimCombine);
                String filterDimensionIds = StringUtils.join(filterDimensionIdList, "!,!");
                String filterDimensionNumbers = StringUtils.join(filterDimensionNumberList, "!,!");
                String filterDimensionNames = StringUtils.join(filterDimensionNameList, "!,!");
                // The column key is identified by the joined ids alone, because ColOutputMeta
                // equality compares only id; rows with the same ids share one bucket.
                ColOutputMeta colOutputMeta = new ColOutputMeta(filterDimensionIds, filterDimensionNames, filterDimensionNumbers);
                // Index i holds the sum for measure i; this index order is relied on by formula
                // evaluation and by rebuildReportItemList.
                BigDecimal[] measureValue = new BigDecimal[measureList.size()];
                for (int i = 0; i < measureList.size(); i++) {
                    measureValue[i] = next.getBigDecimal(measureList.get(i).number);
                }
                HashMap<String, BigDecimal[]> objectObjectHashMap = new HashMap<>();
                objectObjectHashMap.put(itemRef, measureValue);
                //按列维组合归集报表项目取数值
                filterDimensionCalculate.merge(colOutputMeta, objectObjectHashMap, (oldValue, newValue) -> {
                    oldValue.put(itemRef, measureValue);
                    return oldValue;
                });
            }
        }
        //行列维度构建完成
        boolean noMemberFind = actdimensionMap.values().stream().anyMatch(x -> x.getMemberList() == null);
        if (!noMemberFind) {
            reportBuilder.setDimensionList(new ArrayList<>(actdimensionMap.values()));
        }
        reportBuilder.setNeedDimCombines(needDimCombines);
        // Nothing survived the row loop, so the report returns a field-less data set before any
        // formula work or item-type check.
        if (filterDimensionCalculate.isEmpty()) {
            return emptyDataSet();
        }
        List<ReportItem> reportItemList = reportBuilder.getReportItemList();
        // Lookup from normalized item number to item, used to store results. Two report items with
        // the same normalized number make toMap throw.
        Map<String, ReportItem> itemMap = reportItemList.stream().collect(Collectors.toMap(k -> k.formatNumber, v -> v));
        List<ReportItem> dimensionReportItemList = new ArrayList<>(16);
        List<ReportItem> programReportItemList = new ArrayList<>(16);
        //将报表项目按计算方式分类
        for (ReportItem reportItem : reportItemList) {
            // Comptype "0" items are computed from dimension sums and "1" items are programmed.
            // Items of any other type get no values but are still output as rows.
            if ("0".equals(reportItem.comptype)) {
                dimensionReportItemList.add(reportItem);
            } else if ("1".equals(reportItem.comptype)) {
                programReportItemList.add(reportItem);
            }
        }
        // Programmed items are computed from the results of dimension-based items, so a report
        // without any dimension-based item is rejected.
        if (dimensionReportItemList.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("该报表行维至少添加一项以“按维度计算”的报表项目，否则无法计算。", "FAFReportShowListPlugin_0", "macc-faf-formplugin",
                    new Object[0]));
        }
        //校验编程项目单独重新查询报表项目公式信息添加到报表项目列表
        if (programReportItemList.size() > 0) {
            // Adds every other programmed item of the same group that is not already on the
            // report, so programmed formulas can refer to them. These extra items are absent from
            // itemMap, and their own results are discarded below.
            Set<String> exist = programReportItemList.stream().map(p -> p.number).collect(Collectors.toSet());
            QFilter qf = new QFilter("number", "not in", exist).and(new QFilter("comptype", "=", "1"))
                    .and(new QFilter("group", "=", reportBuilder.group.getPkValue()));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryItem",
                    "pa_reportitem", "name,number,comptype, formulacom_tag", qf.toArray(), null)) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    programReportItemList.add(new ReportItem(next.getString("name"), next.getString("number"), next.getString("formulacom_tag"),
                            next.getString("comptype")));
                }
            }
        }
        // Formulas keyed by normalized item number, one map for each calculation stage.
        Map<String, String> dimensionReportItemMap = dimensionReportItemList.stream().collect(Collectors.toMap(k -> k.formatNumber, v -> v.formula));
        Map<String, String> programReportItemMap = programReportItemList.stream().collect(Collectors.toMap(k -> k.formatNumber, v -> v.formula));
        //报表行维度以及对应的报表项公式值计算,若全都表达式计算直接计算，若有编程项目先处理一级表达式值，二级表达式进行换算处理后进行计算
        filterDimensionCalculate.forEach((k, v) -> {
            // First stage: dimension-based formulas are evaluated directly against this column's
            // raw sums.
            List<Tuple2<String, List<BigDecimal>>> calculateValue = getCalculateValue(dimensionReportItemMap, v, measureList.size());
            for (Tuple2<String, List<BigDecimal>> stringListTuple : calculateValue) {
                String t1 = stringListTuple.t1;
                ReportItem reportItem1 = itemMap.get(t1);
                // A null result list means no value could be computed; the item is logged and left
                // without a value for this column.
                if (stringListTuple.t2 == null){
                    logger.error(String.format("报表项目%s在列维为%s时找不到相应的值供其计算", reportItem1.name, k.name));
                    continue;
                }
                reportItem1.setValue(k, stringListTuple.t2.toArray(new BigDecimal[0]));
            }
            if (programReportItemList.size() > 0) {
                // First-stage results for this column only, keyed by normalized item number. Items
                // with no value here are left out, and on a duplicate key the later entry wins.
                HashMap<String, BigDecimal[]> depend1Value = dimensionReportItemList.stream().filter(p -> !p.value.isEmpty())
                        .filter(p -> p.value.get(k) != null)
                        .collect(Collectors.toMap(ks -> ks.formatNumber, vs -> vs.value.get(k), (m1, m2) -> m2, HashMap::new));
                CalculateUtils<BigDecimal> bigDecimalCalculateUtils = new CalculateUtils<>(depend1Value, measureList.size());
                // A reference to an item missing from the first-stage results is treated as zero.
                bigDecimalCalculateUtils.setIfNullFunction(number -> BigDecimal.ZERO);
                //解决编程项目问题，将依赖一级计算后的结果生成独立表达式进行合并再次放入计算
                Map<String, String> independentFormula = bigDecimalCalculateUtils.depend2Independent(programReportItemMap);
                List<Tuple2<String, List<BigDecimal>>> itemCalculateValue = getCalculateValue(independentFormula, depend1Value, measureList.size());
                for (Tuple2<String, List<BigDecimal>> stringListTuple : itemCalculateValue) {
                    String t1 = stringListTuple.t1;
                    ReportItem reportItem1 = itemMap.get(t1);
                    // Items pulled in only to resolve references are not report rows, so their
                    // results are not stored.
                    if (reportItem1 == null) {
                        continue;
                    }
                    if (stringListTuple.t2 == null){
                        logger.error(String.format("报表项%s在列维为%s时找不到相应的值供其计算", reportItem1.name, k.name));
                        continue;
                    }
                    reportItem1.setValue(k, stringListTuple.t2.toArray(new BigDecimal[0]));
                }
            }
        });
        /*
        进行度量标题名称生成
         */
        metaNames = reportBuilder.buildMetaName();
        // Returns one value array per report item in reportItemList order. It also removes from
        // metaNames, in place, every column that is empty or zero for all items, so the fields
        // built next match the values.
        List<Object[]> lists = reportBuilder.buildReportItemMetaValue(reportItemList, metaNames, showColumn);

        Algo algo = Algo.create(this.getClass().getName());

        // One decimal field per remaining header, named by the header's joined number; getColumns
        // keys its leaf columns by the same string.
        Field[] fields = metaNames.stream().map(p -> new Field(p.number, DataType.BigDecimalType)).toArray(Field[]::new);
        //超过表格最大列数的限制
        if (fields.length > showColumn) {
            metaNames = metaNames.subList(0, showColumn);
            fields = ArrayUtils.subarray(fields, 0, showColumn);
        }
        // The item name column comes last, after all numeric fields.
        fields = ArrayUtils.add(fields, new Field("report_item", DataType.StringType));
        List<Object[]> addReportNameList = new ArrayList<>(lists.size());
        for (int i = 0; i < lists.size(); i++) {
            Object[] list = lists.get(i);
            // Row i belongs to reportItemList item i, because buildReportItemMetaValue keeps that
            // order.
            list = ArrayUtils.add(list, reportItemList.get(i).name);
            addReportNameList.add(list);
        }
        logger.info(String.format("metaNames:%s", Arrays.stream(fields).map(Field::getName).collect(Collectors.joining("  "))));
        return algo.createDataSet(addReportNameList.iterator(), new RowMeta(fields));
    }

    /**
     * A data set with no fields and no rows, returned when the query produced no usable column
     * combination.
     */
    private DataSet emptyDataSet() {
        Algo algo = Algo.create(this.getClass().getName());
        return algo.createDataSetBuilder(new RowMeta(new Field[0])).build();
    }


    /**
     * Appends one top-level header per first level of the ColLevel tree to the given list and
     * returns a new list of the given and built columns. Before query has run it returns an empty
     * list, and the given columns are not included.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        List<AbstractReportColumn> list = new ArrayList<>(16);
        if (metaNames != null) {
            // The tree root has an empty name, and its children are the outermost header level.
            ColLevel colLevel = ColLevel.buildLevel(metaNames);
            List<ColLevel> children = colLevel.getChildren();
            for (ColLevel child : children) {
                AbstractReportColumn build = build(child);
                columns.add(build);
            }
            list.addAll(columns);
        }
        return list;
    }

    /**
     * 递归生成多级表头
     *
     * @param colLevel
     * @return
     */
    private AbstractReportColumn build(ColLevel colLevel) {
        // A level with no children becomes a leaf column keyed by its full joined number, the same
        // string used as a data set field name. Other levels become groups whose children are
        // built recursively.
        if (CollectionUtils.isEmpty(colLevel.getChildren())){
            return addReportColumn(colLevel.getLongName(), colLevel.getName());
        }
        ReportColumnGroup reportColumnGroup1 = addReportColumnGroup(colLevel.getLongName(), colLevel.getName());
        for (ColLevel child : colLevel.getChildren()) {
            AbstractReportColumn build = build(child);
            reportColumnGroup1.getChildren().add(build);
        }
        return reportColumnGroup1;
    }

    /**
     * 生产最后一级表格列
     *
     * @param columnKey
     * @param columnCaption
     * @return
     */
    private ReportColumn addReportColumn(String columnKey, String columnCaption) {
        // Leaf value columns are right-aligned text cells with hyperlinks enabled.
        ReportColumn col = new ReportColumn();
        col.setFieldKey(columnKey);
        col.setCaption(new LocaleString(columnCaption));
        col.setHideSingleColumnRow(false);
        CellStyle cellStyle = new CellStyle();
        cellStyle.setTextAlign("right");
        col.setStyle(cellStyle);
        col.setFieldType("text");
        col.setHyperlink(true);
        return col;
    }

    /**
     * 生产列组
     *
     * @param groupKey
     * @param groupCaption
     * @param column
     * @return
     */
    private ReportColumnGroup addReportColumnGroup(String groupKey,
                                                   String groupCaption, AbstractReportColumn... column) {
        // Callers pass no columns here; build adds the children after the group exists.
        ReportColumnGroup group = new ReportColumnGroup();
        group.setFieldKey(groupKey);
        group.setCaption(new LocaleString(groupCaption));
        group.setHideSingleColumnRow(false);
        for (AbstractReportColumn abstractReportColumn : column) {
            group.getChildren().add(abstractReportColumn);
        }
        return group;
    }

    /**
     * A name and number pair used for measures, members and generated headers. Composite headers
     * join both parts with "!,!", one segment per level, and ColLevel.buildLevel splits them
     * again.
     */
    private static class CustomField {

        String name;
        String number;

        public CustomField(String name, String number) {
            this.name = name;
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }

    /**
     * Column key whose equality and hash use only id. Two instances with equal ids are the same
     * map key even if their names or numbers differ.
     */
    private static class ColOutputMeta extends CustomField {

        private final String id;


        public ColOutputMeta(String id, String name, String number) {
            super(name, number);
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ColOutputMeta that = (ColOutputMeta) o;
            return id.equals(that.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id);
        }
    }

    private static class Measure extends CustomField {

        public Measure(String name, String number) {
            super(name, number);

        }
    }

    private static class Member extends CustomField {
        public Member(String name, String number) {
            super(name, number);
        }
    }

    /**
     * A column dimension. memberList is null until it is set or a member is added, and callers
     * check for that null.
     */
    private static class Dimension extends CustomField {

        List<Member> memberList;
        DimensionTypeEnum dimensiontype;

        public Dimension(String name, String number) {
            super(name, number);
        }

        public Dimension(String name, String number, DimensionTypeEnum dimensiontype) {
            super(name, number);
            this.dimensiontype = dimensiontype;
        }

        public void setDimensiontype(DimensionTypeEnum dimensiontype) {
            this.dimensiontype = dimensiontype;
        }

        public List<Member> getMemberList() {
            return memberList;
        }

        public void setMemberList(List<Member> memberList) {
            this.memberList = memberList;
        }

        /**
         * Linear scan by number: the first member added for a number keeps its name, and later
         * ones with the same number are ignored.
         */
        public void addMember(Member member) {
            if (memberList == null) {
                memberList = new ArrayList<>(10);
            }
            for (Member mem : memberList) {
                if (mem.number.equals(member.number)) {
                    return;
                }
            }
            memberList.add(member);
        }

    }

    /**
     * A report row. Formula results are first stored per column combination in value, then split
     * per measure into includeMeasure by rebuildReportItemList, which sets value to null
     * afterwards.
     */
    private static class ReportItem extends CustomField {

        String formula;
        String comptype;
        String formatNumber;
        /**
         * <p>
         * key ： 维度组合
         * <p>
         * value : 返回列表数据
         */
        Map<ColOutputMeta, BigDecimal[]> value = new HashMap<>(16);

        /**
         * One value per final output column, meaning a column combination joined with one measure
         * in show order.
         */
        Map<ColOutputMeta, BigDecimal> includeMeasure = new HashMap<>(16);
        /**
         * Final header number to the key used in includeMeasure, so a header from metaNames can be
         * resolved without rebuilding the key.
         */
        Map<String, ColOutputMeta> number2ColOutputMeta = new HashMap<>(16);

        public ReportItem(String name, String number, String formula, String comptype) {
            super(name, number);
            // Formula and number are normalized by CalculateUtils so item numbers match the
            // elements found in formulas.
            this.formula = CalculateUtils.format(formula);
            this.formatNumber = CalculateUtils.formulaItemFormat(number);
            this.comptype = comptype;
        }

        public void setValue(ColOutputMeta col, BigDecimal[] formulaReturnValue) {
            value.put(col, formulaReturnValue);
        }

        /**
         * Both maps are written together so a later lookup by header number finds this exact key.
         */
        public void setIncludeMeasure(ColOutputMeta col, BigDecimal formulaReturnValue) {
            includeMeasure.put(col, formulaReturnValue);
            number2ColOutputMeta.put(col.number, col);
        }
    }


    /**
     * 页面配置构造
     */
    private static class ReportBuilder {
        /**
         * Filters built from the members selected in the definition's column entries.
         */
        QFilter[] qFilters;
        /**
         * One entry per report item loaded for the definition's rows; output rows follow this
         * list's order.
         */
        List<ReportItem> reportItemList;
        /**
         * 报表行项目上的维度
         */
        String itemRefDimension;
        /**
         * The report item group of the first row's item. It selects the item dimension and is used
         * to find extra programmed items.
         */
        DynamicObject group;
        /**
         * Column dimensions. They are first built from the definition and may later be replaced by
         * the members seen in the data.
         */
        List<Dimension> dimensionList;
        List<Measure> measureList;
        /**
         * "1" puts the dimension levels before the measure in headers; any other value puts the
         * measure first.
         */
        String showOrder;
        /**
         * Set once rebuildReportItemList has run; the rebuild nulls each item's value map, so
         * running it twice would fail.
         */
        private boolean isReBuildReportItemList = false;
        private ModelBusinessDynamic modelBusinessDynamic;
        /**
         * Combinations collected in query. It must be set before buildMetaName when there are two
         * or more dimensions, because descartesDimension iterates it.
         */
        private Set<String> needDimCombines;


        /**
         * Loads the definition and its analysis model and reads the measures, row items, item
         * dimension and column dimensions, then builds the filters. Missing measures or rows raise
         * a business exception.
         */
        public ReportBuilder(Long reportId, FilterInfo filterInfo) {
            DynamicObject reportDynamicObject = BusinessDataServiceHelper.loadSingleFromCache(reportId,
                    "pa_reportdefinition");
            Long analysis_model_id = reportDynamicObject.getLong("analysis_model_id");

            DynamicObject modelDynamicObject = BusinessDataServiceHelper.loadSingleFromCache(analysis_model_id,
                    "pa_analysismodel");
            modelBusinessDynamic = ModelBusinessDynamic.create(modelDynamicObject);
            /*
            获取组织与期间在模型中的维度编码
             */
            Map<DimensionNecessityEnum, String> dimensionNecessityEnumNumberMap = DimensionDyUtil.loopDoDimensionNecessity(modelDynamicObject, p -> p.getString("number"));
            // 获取报表定义的列、行、度量分录
            DynamicObjectCollection columnEntryCol = reportDynamicObject.getDynamicObjectCollection("columnentry");
            DynamicObjectCollection rowEntryCol = reportDynamicObject.getDynamicObjectCollection("rowentry");
            DynamicObjectCollection measureEntryCol = reportDynamicObject.getDynamicObjectCollection("measureentry");
            // Only the first measure entry is read, both for its measures and for its show order.
            if (measureEntryCol == null || measureEntryCol.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("报表定义中缺少度量定义。", "FAFReportShowListPlugin_1", "macc-faf-formplugin",
                        new Object[0]));
            }
            MulBasedataDynamicObjectCollection measure = (MulBasedataDynamicObjectCollection) measureEntryCol.get(0).getDynamicObjectCollection("measure");
            showOrder = measureEntryCol.get(0).getString("showorder");
            if (rowEntryCol == null || rowEntryCol.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("报表定义中缺少行维度定义。", "FAFReportShowListPlugin_2", "macc-faf-formplugin",
                        new Object[0]));
            }
            Object[] itemIds = rowEntryCol.stream().map(dy -> dy.getDynamicObject("reportitem").get("id")).toArray(Object[]::new);
            // Each row's report item is loaded from cache, and the item list is built from the
            // loaded records.
            Map<Object, DynamicObject> reportItemMap = BusinessDataServiceHelper.loadFromCache(itemIds, "pa_reportitem");
            reportItemList = new ArrayList<>(reportItemMap.size());
            for (DynamicObject reportItem : reportItemMap.values()) {
                reportItemList.add(new ReportItem(reportItem.getString("name"), reportItem.getString("number"), reportItem.getString("formulacom_tag"),
                        reportItem.getString("comptype")));
            }
            group = rowEntryCol.get(0).getDynamicObject("reportitem").getDynamicObject("group");
            Object pkValue = group.getPkValue();
            DynamicObject reportItemType = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "pa_reportitemtype");
            // The dimension that links table rows to report items; it is selected as its number
            // and grouped on.
            this.itemRefDimension = reportItemType.getDynamicObject("dimension").getString("number");
            this.measureList = measure.stream().map(p -> new Measure(p.getDynamicObject("fbasedataid").get("name").toString()
                    , p.getDynamicObject("fbasedataid").get("number").toString())).collect(Collectors.toList());

            // The period dimension's type decides, in buildDimension, whether period members come
            // from the period filter or from the start and end dates.
            DimensionTypeEnum dimensionTypeEnum = DimensionDyUtil.getDimensionTypeCodeFromNess(modelDynamicObject, DimensionNecessityEnum.PERIOD);
            /*
                维度构造涉及期间组织维度特殊处理
             */
            dimensionList = buildDimension(columnEntryCol, dimensionNecessityEnumNumberMap, dimensionTypeEnum, filterInfo);

            qFilters = buildFilter(columnEntryCol);
        }

        /**
         * Builds one Dimension per column entry with its selected members. Organization and period
         * dimensions with nothing selected take their members from the page filters.
         */
        private List<Dimension> buildDimension(DynamicObjectCollection columnEntryCol, Map<DimensionNecessityEnum, String> dimensionNecessityEnumNumberMap,
                                               DimensionTypeEnum dimensionTypeEnum, FilterInfo filterInfo) {
            List<Dimension> dimensions = new ArrayList<>(columnEntryCol.size());
            String orgNumber = dimensionNecessityEnumNumberMap.get(DimensionNecessityEnum.ORG);
            String periodNumber = dimensionNecessityEnumNumberMap.get(DimensionNecessityEnum.PERIOD);
            for (DynamicObject columnEntry : columnEntryCol) {
                DynamicObject dimensionObject = columnEntry.getDynamicObject("dimension");
                String dimNumber = dimensionObject.getString("number");
                String dimName = dimensionObject.getLocaleString("name").toString();
                String memberNumber = columnEntry.getString("membernumber");
                // The encoded member names are preferred, and the plain names are used when they
                // are empty.
                String memberName = columnEntry.getString("membernameencode");
                if (StringUtils.isEmpty(memberName)) {
                    memberName = columnEntry.getString("membername");
                }
                String memberId = columnEntry.getString("memberid");
                DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimensionObject.getInt("dimensiontype"));
                Dimension dimension = new Dimension(dimName, dimNumber);
                List<Member> memberList = new ArrayList<>();
                /*
                    组织、期间为必录维度，单独处理
                 */
                String[] orgAndPeriodNumberArray = {dimensionNecessityEnumNumberMap.get(DimensionNecessityEnum.ORG), dimensionNecessityEnumNumberMap.get(DimensionNecessityEnum.PERIOD)};
                // True when this column is the model's organization or period dimension.
                boolean isNecessityDimension = ArrayUtils.contains(orgAndPeriodNumberArray, dimNumber);

                dimension.setDimensiontype(dimensionType);
                // Comma lists of ids, names and numbers must have equal counts. For example, ids
                // "1,2", names "a,b" and numbers "A,B" give members (a,A) and (b,B), each part
                // decoded by FAFMemberCodeUtils.
                if (!isNecessityDimension && (DimensionTypeEnum.DATABASE == dimensionType || DimensionTypeEnum.ASSISTANTDATA == dimensionType)) {
                    String[] idSplit = memberId.trim().split(",");
                    String[] nameSplit = memberName.split(",");
                    String[] numberSplit = memberNumber.split(",");
                    /*
                        成员ID、名称、编号的数量须一致
                     */
                    if (idSplit.length != nameSplit.length || idSplit.length != numberSplit.length) {
                        throw new KDBizException(String.format(ResManager.loadKDString("请检查报表定义中列维度（%s）是否有成员名称或编号缺失。",
                                "FAFReportShowListPlugin_3", "macc-faf-formplugin", new Object[0]), dimName));
                    }
                    for (int i = 0; i < nameSplit.length; i++) {
                        String name = FAFMemberCodeUtils.decode(nameSplit[i]);
                        String number = FAFMemberCodeUtils.decode(numberSplit[i]);
                        memberList.add(new Member(name, number));
                    }
                } else if (dimensionType == DimensionTypeEnum.OTHER && StringUtils.isNotEmpty(memberName) && StringUtils.isEmpty(memberId) && StringUtils.isEmpty(memberNumber)) {
                    String[] nameSplit = memberName.trim().split(",");
                    for (String s : nameSplit) {
                        if (StringUtils.isNotEmpty(s)) {
                            memberList.add(new Member(s, s));
                        }
                    }
                } else if (dimensionType == DimensionTypeEnum.DENUMS && StringUtils.isNotEmpty(memberName) && StringUtils.isNotEmpty(memberNumber)) {
                    /*
                        枚举维度根据名称与编号完整匹配进行选中成员添加
                     */
                    String[] nameSplit = memberName.split(",");
                    String[] numberSplit = memberNumber.split(",");
                    // Enumeration names and numbers pair by position, so unequal counts are
                    // rejected; blank names are skipped.
                    if (numberSplit.length != nameSplit.length) {
                        throw new KDBizException(ResManager.loadKDString("报表定义列维中枚举值出错，请联系管理员。", "FAFReportShowListPlugin_4",
                                "macc-faf-formplugin", new Object[0]));
                    }
                    for (int i = 0; i < nameSplit.length; i++) {
                        if (StringUtils.isNotEmpty(nameSplit[i])) {
                            memberList.add(new Member(nameSplit[i], numberSplit[i]));
                        }
                    }
                } else if (isNecessityDimension && StringUtils.isEmpty(memberName) && StringUtils.isEmpty(memberId) && StringUtils.isEmpty(memberNumber)) {
                    // No member is selected on a required dimension, so members are taken from the
                    // page filter value, which may be one record or a collection.
                    Object memberDynamicObject = null;
                    if (orgNumber.equals(dimNumber)) {
                        memberDynamicObject = filterInfo.getFilterItem("org").getValue();
                    } else if (periodNumber.equals(dimNumber)) {
                        if (dimensionTypeEnum == DimensionTypeEnum.DATABASE
                                || dimensionTypeEnum == DimensionTypeEnum.ASSISTANTDATA || dimensionTypeEnum == DimensionTypeEnum.PERIOD) {
                            memberDynamicObject = filterInfo.getFilterItem("period").getValue();
                        } else if (dimensionTypeEnum == DimensionTypeEnum.DATE) {
                            Date startDate = (Date) filterInfo.getFilterItem("startdate").getValue();
                            Date endDate = (Date) filterInfo.getFilterItem("enddate").getValue();
                            if (startDate != null && endDate != null) {
                                // A date-type period becomes one member named "start~end" whose
                                // number is the dimension number, matching how query handles date
                                // dimensions.
                                String name = IDataDateUtil.dateToString(startDate) + "~" + IDataDateUtil.dateToString(endDate);
                                memberList.add(new Member(name, dimNumber));
                            }
                        }
                    }
                    // A missing number falls back to the record id, and a missing name falls back
                    // to the number.
                    if (memberDynamicObject instanceof DynamicObjectCollection) {
                        for (DynamicObject dynamicObject : (DynamicObjectCollection) memberDynamicObject) {
                            long id = dynamicObject.getLong("id");
                            String number = dynamicObject.getString("number");
                            String name = dynamicObject.getString("name");
                            if (number == null) {
                                number = String.valueOf(id);
                            }
                            if (name == null) {
                                name = number;
                            }
                            memberList.add(new Member(name, number));
                        }
                    } else if (memberDynamicObject instanceof DynamicObject) {
                        long id = ((DynamicObject) memberDynamicObject).getLong("id");
                        String number = ((DynamicObject) memberDynamicObject).getString("number");
                        String name = ((DynamicObject) memberDynamicObject).getString("name");
                        if (number == null) {
                            number = String.valueOf(id);
                        }
                        if (name == null) {
                            name = number;
                        }
                        memberList.add(new Member(name, number));
                    }
                }
                dimension.setMemberList(memberList);
                dimensions.add(dimension);
            }
            return dimensions;
        }

        private QFilter[] buildFilter(@NotNull DynamicObjectCollection columnEntryCol) {
            // "1=1" gives a neutral starting filter, so each column entry can add its condition
            // with and().
            QFilter resultFilter = QFilter.of("1=1");
            for (DynamicObject columnEntry : columnEntryCol) {
                DynamicObject dimension = columnEntry.getDynamicObject("dimension");
                String dimNumber = dimension.getString("number");
                String memberNumber = columnEntry.getString("membernumber");
                String memberName = columnEntry.getString("membernameencode");
                if (StringUtils.isEmpty(memberName)) {
                    memberName = columnEntry.getString("membername");
                }
                String memberId = columnEntry.getString("memberid");
                // Selected ids produce an "in" filter on Long ids. When there are no ids, names
                // alone produce an "in" filter on the raw value, and numbers alone produce no
                // filter.
                if (StringUtils.isNotEmpty(memberId)) {
                    String[] split = memberId.split(",");
                    Set<Long> ids = new HashSet<>(split.length);
                    for (String idStr : split) {
                        ids.add(Long.parseLong(idStr));
                    }
                    resultFilter.and(new QFilter(dimNumber, "in", ids));
                } else if (StringUtils.isNotEmpty(memberName) && StringUtils.isEmpty(memberId) && StringUtils.isEmpty(memberNumber)) {
                    String[] split = memberName.split(",");
                    resultFilter.and(new QFilter(dimNumber, "in", split));
                }
            }
            return resultFilter.toArray();
        }


        /**
         * Example: item dimension "item", measure "amt" and base-data dimension "org" give
         * "item.number as item,amt,org.name as org_name,org.number as org_number,org.id as
         * org_id".
         */
        public String getSelectSql() {
            List<String> selectList = new ArrayList<>(16);
            //添加报表项维度
            selectList.add(String.format("%s.number as %s", itemRefDimension, itemRefDimension));
            //度量字段
            for (CustomField field : measureList) {
                String number = field.number;
                selectList.add(number);
            }
            //列维度字段
            DimensionTypeEnum[] onlyNumberType = new DimensionTypeEnum[]{DimensionTypeEnum.OTHER, DimensionTypeEnum.DENUMS,DimensionTypeEnum.DATE};
            for (Dimension field : dimensionList) {
                String number = field.number;
                // Free-form, enumeration and date dimensions are selected as raw values. Every
                // other type, including period, is selected as name, number and id aliases.
                if (ArrayUtils.contains( onlyNumberType,field.dimensiontype)) {
                        selectList.add(number);
                } else {
                    selectList.add(String.format("%s.name as %s_name,%s.number as %s_number,%s.id as %s_id",number,
                            number,number,number,number,number));
                }
            }
            return StringUtils.join(selectList, ",");
        }


        /**
         * 度量字段与维度生成报表标题
         *
         */
        public List<CustomField> buildMetaName() {
            //维度笛卡尔生成
            List<List<CustomField>> dimensionCollect = dimensionList.stream().map(p ->
                    p.getMemberList().stream().<CustomField>map(x -> x).collect(Collectors.toList())).collect(Collectors.toList());
            // Members are sorted by number so column order does not depend on the order rows
            // arrived.
            for (List<CustomField> customFields : dimensionCollect) {
                customFields.sort(Comparator.comparing(CustomField::getNumber));
            }
            // The member product is pruned to combinations present in the data, then crossed in
            // full with every measure.
            List<CustomField> dimensionDescartes = descartesDimension(dimensionCollect.toArray(new List[0]));
            List<CustomField> measureCollect = measureList.stream().map(p -> p).collect(Collectors.toList());
            List<CustomField> meta;
            // Example with member "a1!,!b1" and measure "m1": show order "1" gives "a1!,!b1!,!m1",
            // and otherwise "m1!,!a1!,!b1".
            if ("1".equals(showOrder)) {
                //维度在前，度量在后
                meta = descartes(dimensionDescartes, measureCollect);
            } else {
                //度量在前，维度在后
                meta = descartes(measureCollect, dimensionDescartes);
            }
            return meta;
        }

        /**
         * 只保留查询结果中存在的列维度组合进行笛卡尔生成
         * @param lists
         * @return
         */
        private List<CustomField> descartesDimension(List<CustomField>... lists) {
            // Crosses the lists one at a time, keeping a partial combination only when some
            // collected combination starts with its joined numbers. For example, with collected
            // {"a1!,!b1"} and members a1,a2 and b1,b2, only "a1!,!b1" survives. A single list is
            // returned unpruned.
            List<CustomField> tempList = new ArrayList<>();
            for (List<CustomField> list : lists) {
                if (tempList.isEmpty()) {
                    tempList = list;
                } else {
                    List<CustomField> tempList2 = new ArrayList<>();
                    for (CustomField item : tempList) {
                        for (CustomField item2 : list) {
                            String number = item.number + "!,!" + item2.number;
                            for (String combines: needDimCombines){
                                if(combines.startsWith(number)){
                                    CustomField newItem = new CustomField(item.name + "!,!" + item2.name, item.number + "!,!" + item2.number);
                                    tempList2.add(newItem);
                                    break;
                                }
                            }
                        }
                    }
                    tempList = tempList2;
                }
            }
            return tempList;
        }

        private List<CustomField> descartes(List<CustomField>... lists) {
            // Full product with no pruning, joining names and numbers with "!,!"; the first list's
            // order forms the outer loop.
            List<CustomField> tempList = new ArrayList<>();
            for (List<CustomField> list : lists) {
                if (tempList.isEmpty()) {
                    tempList = list;
                } else {
                    tempList = tempList.stream()
                            .flatMap(item -> list.stream().map(item2 -> new CustomField(item.name + "!,!" + item2.name, item.number + "!,!" + item2.number)))
                            .collect(Collectors.toList());
                }
            }
            return tempList;
        }


        /**
         * 获取分组查询的字段
         */
        public List<String> getGroupByField() {
            //添加报表项维度
            List<String> selectList = new ArrayList<>();
            // The item dimension itself, matching the alias used for it in the select.
            selectList.add(itemRefDimension);
            //列维度字段
            for (Dimension field : dimensionList) {
                String number = field.number;
                DimensionTypeEnum[] onlyNumberType = new DimensionTypeEnum[]{DimensionTypeEnum.OTHER,
                        DimensionTypeEnum.DENUMS};
                DimensionTypeEnum[] dataBaseNumberType = new DimensionTypeEnum[]{DimensionTypeEnum.DATABASE,DimensionTypeEnum.ASSISTANTDATA,DimensionTypeEnum.PERIOD};
                // Date dimensions are not grouped, so all dates of a combination are summed
                // together. Base-data and period dimensions group on their id, name and number
                // aliases.
                if (ArrayUtils.contains( onlyNumberType,field.dimensiontype)) {
                    selectList.add(number);
                }    else if (ArrayUtils.contains( dataBaseNumberType,field.dimensiontype)) {
                    selectList.add(String.format("%s_id",number));
                    selectList.add(String.format("%s_name",number));
                    selectList.add(String.format("%s_number",number));
                }
            }
            return selectList;
        }


        public QFilter[] getqFilters() {
            return qFilters;
        }

        public void setqFilters(QFilter[] qFilters) {
            this.qFilters = qFilters;
        }

        public List<ReportItem> getReportItemList() {
            return reportItemList;
        }

        public List<Dimension> getDimensionList() {
            return dimensionList;
        }

        public void setDimensionList(List<Dimension> dimensionList) {
            this.dimensionList = dimensionList;
        }

        public List<Measure> getMeasureList() {
            return measureList;
        }

        /**
         * Must be called before buildMetaName; query calls it right after the row loop.
         */
        public void setNeedDimCombines(Set<String> needDimCombines) {
            this.needDimCombines = needDimCombines;
        }

        /**
         * 按度量拆分报表项的计算结果，重新构建各列的值
         *
         * @param reportItemList
         */
        private void rebuildReportItemList(List<ReportItem> reportItemList) {
            // Splits each column's per-measure array into separate keyed values. For example, with
            // show order "1", column number "a1", and measures m1 and m2 with values [5,null],
            // only key "a1!,!m1" with value 5 is stored.
            for (ReportItem reportItem : reportItemList) {
                Map<ColOutputMeta, BigDecimal[]> outputMetaMap = reportItem.value;
                for (Map.Entry<ColOutputMeta, BigDecimal[]> next : outputMetaMap.entrySet()) {
                    ColOutputMeta key = next.getKey();
                    BigDecimal[] metaValue = next.getValue();
                    if (metaValue == null || metaValue.length <= 0) {
                        continue;
                    }
                    for (int i = 0; i < measureList.size(); i++) {
                        if (metaValue.length <= i || metaValue[i] == null) {
                            continue;
                        }
                        String number = measureList.get(i).number;
                        String id = number;
                        String name = measureList.get(i).name;
                        // In measure-first order the key id uses the column's joined ids, while
                        // its number uses the joined member numbers; header lookups go through the
                        // number.
                        if ("1".equals(showOrder)) {
                            number = key.number + "!,!" + number;
                            name = key.name + "!,!" + name;
                            id = key.number + "!,!" + id;
                        } else {
                            number = number + "!,!" + key.number;
                            name = name + "!,!" + key.name;
                            id = id + "!,!" + key.id;
                        }
                        ColOutputMeta colOutputMeta = new ColOutputMeta(id, name, number);
                        reportItem.setIncludeMeasure(colOutputMeta, metaValue[i]);
                    }
                }
                this.isReBuildReportItemList = true;
                // The per-column arrays are dropped once split, which is why the rebuild must run
                // only once.
                reportItem.value = null;
            }

        }

        /**
         * 将报表项对应结果集按度量进行格式输出
         *
         * @param reportItemList
         * @param metaNames
         * @param showColumn
         * @return
         */
        public List<Object[]> buildReportItemMetaValue(List<ReportItem> reportItemList, List<CustomField> metaNames, int showColumn) {
            // Rebuilds only on the first call; the flag keeps a second call from touching value
            // maps that are already null.
            if (isReBuildReportItemList == false) {
                rebuildReportItemList(reportItemList);
            }
            List<Object[]> report = new ArrayList<>(reportItemList.size());
            List<Integer> removeMetaNameIndex = new ArrayList<>(metaNames.size());
            List<List<Object>> reportList = new ArrayList<>(reportItemList.size());
            for (int j = 0; j < reportItemList.size(); j++) {
                reportList.add(new ArrayList<>(metaNames.size()));
            }
            // Walks the headers column by column, collecting every item's value for that column
            // before deciding whether to keep it.
            for (int i = 0; i < metaNames.size(); i++) {
                List<Object> row = new ArrayList<>(reportItemList.size());
                boolean existValue = false;
                for (ReportItem reportItem : reportItemList) {
                    Map<ColOutputMeta, BigDecimal> includeMeasure = reportItem.includeMeasure;
                    // A header with no stored key for this item yields null, since a null key
                    // finds nothing in the map.
                    BigDecimal bigDecimal = includeMeasure.get(reportItem.number2ColOutputMeta.get(metaNames.get(i).number));
                    if (bigDecimal != null && bigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                        existValue = true;
                    }
                    row.add(bigDecimal);
                }
                // A column is kept when at least one item has a nonzero value. Kept values are
                // appended to each item's row, so rows stay aligned with the remaining headers.
                if (existValue) {
                    for (int j = 0; j < reportItemList.size(); j++) {
                        List<Object> objects = reportList.get(j);
                        objects.add(row.get(j));
                    }
                } else {
                    /*
                        记录列维求值后全都为空或零的列维，在后面删除
                     */
                    removeMetaNameIndex.add(i);
                }
            }
            for (List<Object> objects : reportList) {
                // Each row is cut to the column cap, matching the later cut of the header list in
                // query.
                if (objects.size() > showColumn) {
                    report.add(objects.subList(0, showColumn).toArray(new Object[0]));
                } else {
                    report.add(objects.toArray(new Object[0]));
                }
            }

            // Removes headers from the highest index down so earlier indices stay valid. The
            // removal changes the caller's list, and query relies on that.
            for (int i = removeMetaNameIndex.size() - 1; i >= 0; i--) {
                Integer index = removeMetaNameIndex.get(i);
                metaNames.remove(index.intValue());
            }
            return report;
        }
    }


    /**
     * One header level. name is this level's caption, longName is the joined number from the root
     * down to this level, and parentName is the joined number of its parent.
     */
    public static class ColLevel {
        /**
         * 本级名称
         */
        private final String name;
        /**
         * 本级到根的名称
         */
        private final String longName;

        /**
         * 上级名称
         */
        private final String parentName;

        /**
         * 下级层级
         */
        private final List<ColLevel> children = new ArrayList<>(16);

        public ColLevel(String name, String parentName, String longName) {
            this.name = name;
            this.parentName = parentName;
            this.longName = longName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ColLevel colLevel = (ColLevel) o;
            // Two levels are the same node when both caption and full path match; buildLevel uses
            // this to drop duplicate levels.
            return name.equals(colLevel.name) && longName.equals(colLevel.longName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, longName);
        }

        /**
         * 循环调用构建列头
         *
         * @param colLevels
         */
        private void buildChildren(List<ColLevel> colLevels) {
            // Attaches each level either directly, when its parent path is this node's path, or by
            // passing it down to a child whose path is a prefix of it. This needs the list sorted
            // by path, so parents are attached before their descendants.
            for (ColLevel colLevel : colLevels) {
                if (colLevel.parentName.equals(this.longName)) {
                    children.add(colLevel);
                } else {
                    for (ColLevel child : children) {
                        if (colLevel.longName.startsWith(child.longName)) {
                            child.buildChildren(Collections.singletonList(colLevel));
                        }
                    }
                }
            }
        }

        public String getName() {
            return name;
        }

        public String getLongName() {
            return longName;
        }

        public List<ColLevel> getChildren() {
            return children;
        }

        /**
         * 构树法生成多表头
         */
        public static ColLevel buildLevel(List<CustomField> fieldList) {
            // Splits each header from the right at every "!,!" and creates one level per prefix.
            // For example, number "m1!,!a1" with name "Amount!,!Org1" gives a level "Org1" with
            // parent "m1", then a top level "Amount" with path "m1". Name and number must have the
            // same number of separators.
            List<ColLevel> list = new ArrayList<>(16);
            for (CustomField field : fieldList) {
                String longName = field.number;
                String localName = field.name;
                int index;
                while ((index = longName.lastIndexOf("!,!")) > -1) {
                    int localNameIndex = localName.lastIndexOf("!,!");
                    String name = localName.substring(localNameIndex + 3);
                    localName = localName.substring(0, localNameIndex);
                    String levelLongName = longName;
                    longName = longName.substring(0, index);
                    ColLevel colLevel = new ColLevel(name, longName, levelLongName);
                    if (!list.contains(colLevel)) {
                        list.add(colLevel);
                    }
                }
                // The part left after the last split is the outermost level, which has an empty
                // parent path.
                if (!"".equals(longName)) {
                    ColLevel colLevel = new ColLevel(localName, "", longName);
                    if (!list.contains(colLevel)) {
                        list.add(colLevel);
                    }
                }
            }
            // Sorting by path puts each prefix ahead of its extensions, which buildChildren needs.
            list.sort(Comparator.comparing(a -> a.longName));
            // An empty root matches every top-level parent path, so the outermost levels become
            // its direct children.
            ColLevel colLevel = new ColLevel("", "", "");
            colLevel.buildChildren(list);
            return colLevel;
        }
    }

    /**
     * 按报表项公式计算各度量的值，公式中缺失或为空的元素按零参与计算
     *
     * @param reportItem0Map 报表项
     * @param v              报表项目取数结果
     * @return
     */
    private List<Tuple2<String, List<BigDecimal>>> getCalculateValue(Map<String, String> reportItem0Map,
                                                                     HashMap<String, BigDecimal[]> v, int measureListLength) {
        // Evaluates each formula against per-measure arrays. Referenced elements that are missing,
        // and null entries in present ones, are replaced by zeros in a copy, but only when at
        // least one referenced value for some measure is real.
        List<Tuple2<String, List<BigDecimal>>> calculateValue = new ArrayList<>(reportItem0Map.size());
        reportItem0Map.forEach((numb, formula) -> {
            Matcher m = CalculateUtils.ELEMENT_PATTERN.matcher(formula);
            // A deep copy, so zero filling does not change the shared map that later formulas and
            // the second stage read.
            Map<String, BigDecimal[]> temp = clone(v);
            Boolean[] formulaValueExist = new Boolean[measureListLength];
            if (temp != null) {
                while (m.find()) {
                    String calcFormulaElement = m.group(1);
                    BigDecimal[] bigDecimals = v.get(calcFormulaElement);
                    if (bigDecimals != null) {
                        for (int i = 0; i < bigDecimals.length; i++) {
                            BigDecimal bigDecimal = bigDecimals[i];
                            if (bigDecimal == null) {
                                // A null measure value becomes zero in the copy and counts as
                                // missing unless another element already supplied a real value for
                                // that measure.
                                temp.get(calcFormulaElement)[i] = BigDecimal.ZERO;
                                if (formulaValueExist[i] == null) {
                                    formulaValueExist[i] = false;
                                }
                            } else {
                                formulaValueExist[i] = true;
                            }
                        }
                    } else {
                        // An element absent from the map gets an all-zero array in the copy, and
                        // it marks every measure not yet decided as missing.
                        BigDecimal[] newDecimalsArr = new BigDecimal[measureListLength];
                        Arrays.fill(newDecimalsArr, BigDecimal.ZERO);
                        temp.put(calcFormulaElement, newDecimalsArr);
                        for (int i = 0; i < formulaValueExist.length; i++) {
                            if (formulaValueExist[i] == null) {
                                formulaValueExist[i] = false;
                            }
                        }
                    }
                }
            }
            // Example with two measures: A=[10,null] and B absent give flags [true,false]. The
            // result is true, so the formula sees A=[10,0] and B=[0,0].
            Boolean aBoolean = Arrays.stream(formulaValueExist).map(a -> {
                if (a == null) {
                    a = false;
                }
                return a;
            }).reduce((a, b) -> a || b).orElse(false);
            // When nothing real was found, or the copy failed, the original map is used without
            // any zero filling; the caller treats a null result list as no value.
            CalculateUtils<BigDecimal> bigDecimalCalculateUtils = new CalculateUtils<>(aBoolean && (temp != null) ? temp : v, measureListLength);
            calculateValue.add(new Tuple2<>(numb, bigDecimalCalculateUtils.calculate(formula, (bigDecimal) -> bigDecimal)));
        });
        return calculateValue;
    }


    /**
     * 深拷贝
     *
     * @param obj
     * @param <T>
     * @return
     */
    public <T extends Serializable> T clone(T obj) {
        // Deep-copies through Java serialization, so every object in the graph must be
        // Serializable.
        T cloneObj = null;
        try {
            //写入字节流
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream obs = new ObjectOutputStream(out);
            obs.writeObject(obj);
            obs.close();

            //分配内存，写入原始对象，生成新对象
            ByteArrayInputStream ios = new ByteArrayInputStream(out.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(ios);
            //返回生成的新对象
            cloneObj = (T) ois.readObject();
            ois.close();
        } catch (Exception e) {
            // On any failure the copy is null and only a message is logged. getCalculateValue then
            // falls back to the original map.
            logger.error("data copy error");
        }
        return cloneObj;
    }

}
