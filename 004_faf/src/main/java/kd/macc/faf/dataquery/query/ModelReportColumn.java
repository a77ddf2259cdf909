/*
 * Builds the field lists and report column definitions for one analysis model's dimensions and
 * measures. A factory takes the model record, or loads it by id, and wraps it in dimension,
 * measure and business helpers kept in fields, which every build method then reads.
 * buildSelectDimFields produces dotted select paths, and createDimensionColumn reuses that list to
 * decide whether a dimension's "number" column is shown. It then walks each basedata field path
 * through entity metadata and picks a column type from the last property on the path. Measures
 * become decimal columns at each measure's own precision.
 */
package kd.macc.faf.dataquery.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.exception.KDBizException;
import kd.macc.faf.bservice.helper.ReportViewHelper;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.model.anamodel.AnalysisModelDimension;
import kd.macc.faf.model.anamodel.AnalysisModelMeasure;
import kd.macc.faf.model.anamodel.BaseAnalysisModel;
import kd.macc.faf.model.anamodel.Dimension;
import kd.macc.faf.model.anamodel.Measure;
import kd.macc.faf.util.ReportColumnHelper;

/**
 * 分析模型动态报表字段构建
 */
public class ModelReportColumn {
    /**
     * The model record given to create; the three helper fields below are derived from it there
     * and have no setters.
     */
    private DynamicObject analysisModel;
    private ModelBusinessDynamic modelBusinessDynamic;
    private AnalysisModelDimension analysisModelDimension;
    private AnalysisModelMeasure analysisModelMeasure;

    /**
     * Instances come only from the create factories, which fill all four fields before returning.
     */
    private ModelReportColumn() {
    }

    /**
     * Looks up the model record by id through BaseAnalysisModel.queryAssertExist and delegates to
     * the record-based factory.
     */
    public static ModelReportColumn create(Long modelId) {
        DynamicObject analysisModel = BaseAnalysisModel.queryAssertExist(modelId);
        return create(analysisModel);
    }

    public static ModelReportColumn create(DynamicObject analysisModel) {
        ModelReportColumn modelReportColumn = new ModelReportColumn();
        modelReportColumn.analysisModel = analysisModel;
        modelReportColumn.analysisModelDimension = new AnalysisModelDimension(analysisModel);
        modelReportColumn.analysisModelMeasure = new AnalysisModelMeasure(analysisModel);
        modelReportColumn.modelBusinessDynamic = ModelBusinessDynamic.create(analysisModel);
        return modelReportColumn;
    }

    /**
     * Returns each dimension's number, plus "dimension.field" for each configured field of
     * basedata-type dimensions. Example: dimension "org" with fieldNumbers "name,number",
     * showDimNumber true and includeProperty("number") true gives org, org.number, org.name.
     * org.number is added before the configured fields, so the later duplicate from the list is
     * dropped and it keeps its earlier place.
     */
    public List<String> buildSelectDimFields(Boolean showDimNumber) {
        // An insertion-ordered set keeps dimension order while removing duplicate paths.
        Set<String> fields = new LinkedHashSet<>(16);
        for (Dimension dimension : analysisModelDimension.getDimensionMap().values()) {
            fields.add(dimension.getNumber());

            if (dimension.getDimensionType().isDataBaseType()) {
                List<String> dimFieldNumbers = Stream.of(dimension.getFieldNumbers().split(","))
                        .map(number -> dimension.getNumber() + "." + number)
                        .collect(Collectors.toList());
                // A null showDimNumber is treated as false.
                if (showDimNumber != null && showDimNumber && dimension.includeProperty("number")) {
                    fields.add(dimension.getNumber() + "." + "number");
                }
                fields.addAll(dimFieldNumbers);
            }
        }
        return new ArrayList<>(fields);
    }

    /**
     * True returns analysisModelMeasure's ord measure number list and false returns its full
     * measure number list; both come straight from the helper.
     */
    public List<String> buildSelectMeaFields(boolean excludeCalcMeasure) {
        if (excludeCalcMeasure) {
            return analysisModelMeasure.getOrdMeasureNumberList();

        } else {
            return analysisModelMeasure.getMeasureNumberList();
        }
    }

    /**
     * For basedata dimensions, builds one column per configured field, typed by the metadata of
     * that field. Enum dimensions become combo columns, date dimensions become datetime columns,
     * and the rest become text columns. Column keys match the paths from buildSelectDimFields.
     */
    public List<AbstractReportColumn> createDimensionColumn(boolean showDimNumber) {
        List<AbstractReportColumn> dimensionReportColumns = new ArrayList<>(16);
        // Used only to see whether "dimension.number" was selected, which also depends on the
        // dimension's includeProperty check.
        Set<String> selectDimFields = new HashSet<>(buildSelectDimFields(showDimNumber));
        for (Dimension dimension : analysisModelDimension.getDimensionMap().values()) {
            String dimensionNumber = dimension.getNumber();
            String dimensionName = dimension.getName();
            FAFDimensionTypeEnum dimensionTypeEnum = dimension.getDimensionType();
            if (dimensionTypeEnum.isDataBaseType()) {
                // 基础资料类型维度
                List<String> dimFieldNumbers = Stream.of(dimension.getFieldNumbers().split(","))
                        .collect(Collectors.toList());
                // Field numbers and names are paired by index, so fieldNames must split into at
                // least as many entries as fieldNumbers; otherwise get(fieldNumIndex) below
                // throws.
                List<String> dimFieldNames = Stream.of(dimension.getFieldNames().split(","))
                        .collect(Collectors.toList());
                if (showDimNumber) {
                    String dimReportNumber = String.format("%1$s.%2$s", dimensionNumber, "number");
                    // "number" is prepended only when it was selected and is not already
                    // configured, so it appears once and first. A matching label is inserted at
                    // index 0 of the names to keep the pairing.
                    if (selectDimFields.contains(dimReportNumber) && !dimFieldNumbers.contains("number")) {
                        dimFieldNumbers.add(0, "number");
                        dimFieldNames.add(0,
                                ResManager.loadKDString("编号", "ModelReportColumn_0", "macc-faf-formplugin"));
                    }
                }

                for (int fieldNumIndex = 0; fieldNumIndex < dimFieldNumbers.size(); fieldNumIndex++) {
                    String dimensionFieldNumber = dimFieldNumbers.get(fieldNumIndex);
                    // Blank entries, such as the middle one in "a,,b", produce no column.
                    if (StringUtils.isNotBlank(dimensionFieldNumber)) {
                        // A field number can be a path such as "group.name"; each segment before
                        // the last must be a basedata field.
                        String[] shortFieldNumbers = dimensionFieldNumber.split("\\.");

                        // Path resolution starts from the dimension's source entity.
                        MainEntityType fieldEntityType = EntityMetadataCache.getDataEntityType(dimension.getSrcEntityNum());
                        MainEntityType tmpEntityType = fieldEntityType;
                        // 沿字段路径逐级查找最后一个字段所属的基础资料实体
                        for (int i = 0; i < shortFieldNumbers.length - 1; ++i) {
                            // For "group.name", "group" must be a BasedataProp; its base entity
                            // becomes the type in which "name" is looked up. Any intermediate
                            // segment that is not basedata throws KDBizException naming the
                            // dimension and field.
                            DynamicProperty property = tmpEntityType.getProperty(shortFieldNumbers[i]);
                            if (property instanceof BasedataProp) {
                                String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                                tmpEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                            } else if (i != shortFieldNumbers.length - 1) {
                                // 不是基础资料类型字段并且当前循环也不是最后一个字段
                                throw new KDBizException(String.format(
                                        ResManager.loadKDString("创建基础资料类型维度的报表列失败，维度为{%1$s}，维度字段为{%2$s}。",
                                                "ModelReportColumn_1", "macc-faf-formplugin"),
                                        dimensionNumber, dimensionFieldNumber));
                            }
                        }

                        // The key is dimension number plus the full path, e.g. "org.group.name",
                        // which is the same string buildSelectDimFields emits for that field.
                        String dimensionReportNumber = String.format("%1$s.%2$s", dimensionNumber, dimensionFieldNumber);
                        String dimensionReportName = String.format("%1$s.%2$s", dimensionName,
                                dimFieldNames.get(fieldNumIndex));

                        // If the last segment is not found on the resolved entity, the property is
                        // null. No instanceof test matches null, so a text column is created.
                        DynamicProperty property = tmpEntityType
                                .getProperty(shortFieldNumbers[shortFieldNumbers.length - 1]);
                        if (property instanceof ComboProp) {
                            List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                            dimensionReportColumns.add(ReportColumnHelper.createComboColumn(dimensionReportNumber,
                                    dimensionReportName, comboItems));
                        } else if (property instanceof DateProp) {
                            dimensionReportColumns.add(ReportViewHelper.createReportColumn(dimensionReportNumber,
                                    "date", dimensionReportName));
                        } else if (property instanceof DateTimeProp) {
                            dimensionReportColumns.add(ReportViewHelper.createReportColumn(dimensionReportNumber,
                                    "datetime", dimensionReportName));
                        } else if (property instanceof BooleanProp) {
                            dimensionReportColumns.add(ReportViewHelper.createReportColumn(dimensionReportNumber,
                                    "checkbox", dimensionReportName));
                        } else if (property instanceof LongProp) {
                            dimensionReportColumns.add(ReportViewHelper.createReportColumn(dimensionReportNumber,
                                    "bigint", dimensionReportName));
                        } else if (property instanceof IntegerProp) {
                            dimensionReportColumns.add(ReportViewHelper.createReportColumn(dimensionReportNumber,
                                    "integer", dimensionReportName));
                        } else if (property instanceof DecimalProp) {
                            // Decimal dimension fields use a fixed scale of 2 and no hyperlink,
                            // unlike measures, which use their own precision.
                            dimensionReportColumns.add(ReportColumnHelper.createDecimalColumn(dimensionReportNumber,
                                    dimensionReportName, false, 2));
                        } else {
                            // 创建文本字段
                            dimensionReportColumns.add(ReportViewHelper.createReportColumn(dimensionReportNumber,
                                    "text", dimensionReportName));
                        }
                    }
                }
            } else {
                // Dimensions that are not basedata take their column key and title from the
                // dimension itself, not from field paths.
                if (dimensionTypeEnum == FAFDimensionTypeEnum.DENUMS) {
                    // 创建下拉字段
                    DynamicObject dimensionDy = dimension.getDimensionDy();
                    // Each row of the enum entry supplies a combo option, with "value" as the
                    // stored value and "title" as the display text.
                    List<ValueMapItem> comboItems = dimensionDy.getDynamicObjectCollection("entryentityenums").stream()
                            .map(dy -> new ValueMapItem(null, dy.getString("value"),
                                    new LocaleString(dy.getString("title"))))
                            .collect(Collectors.toList());
                    dimensionReportColumns
                            .add(ReportColumnHelper.createComboColumn(dimensionNumber, dimensionName, comboItems));
                } else if (dimensionTypeEnum == FAFDimensionTypeEnum.DATE) {
                    // 创建时间字段
                    DynamicObject dimensionDy = dimension.getDimensionDy();
                    // The date column takes its key and title from the dimension record's number
                    // and name fields, not from dimension.getNumber()/getName().
                    String number = dimensionDy.getString("number");
                    String name = dimensionDy.getString("name");
                    dimensionReportColumns.add(ReportViewHelper.createReportColumn(number, "datetime", name));
                } else {
                    // 创建文本字段
                    dimensionReportColumns.add(
                            ReportColumnHelper.createTextColumn(dimensionNumber, dimensionName, false, false));
                }
            }
        }
        return dimensionReportColumns;
    }

    /**
     * A null filter includes every measure. Each accepted measure becomes a decimal column at its
     * precision, and isHyperlink applies to all of them alike. Columns follow the measure map's
     * iteration order.
     */
    public List<AbstractReportColumn> createMeasureColumn(Predicate<Measure> measureFilter, boolean isHyperlink) {
        Collection<Measure> measures = analysisModelMeasure.getMeasureMap().values();
        // Capacity is sized for all measures, even when the filter drops some.
        List<AbstractReportColumn> reportColumns = new ArrayList<>(measures.size());
        for (Measure measure : measures) {
            if (measureFilter == null || measureFilter.test(measure)) {
                String measureNumber = measure.getNumber();
                String measureName = measure.getName();
                int measureScale = measure.getPrecision();
                reportColumns
                        .add(ReportColumnHelper.createDecimalColumn(measureNumber, measureName, isHyperlink, measureScale));
            }
        }
        return reportColumns;
    }

    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    public ModelBusinessDynamic getModelBusinessDynamic() {
        return modelBusinessDynamic;
    }

    public AnalysisModelDimension getAnalysisModelDimension() {
        return analysisModelDimension;
    }

    public AnalysisModelMeasure getAnalysisModelMeasure() {
        return analysisModelMeasure;
    }
}
