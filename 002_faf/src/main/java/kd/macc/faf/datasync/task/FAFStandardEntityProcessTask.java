/*
 * Builds an AlgoX job that reads rows from one data source, enriches them, converts them into
 * target rows and writes them out. Rows are read through an OrmInput and may be left-joined with
 * flex-field assist data and voucher sub-entry values. They are then converted either per row or
 * per id group, and unpivoted by Col2RowFunction. Further left joins fill in values for the
 * entries of the transform map, then multi-class and dimension-condition functions are applied.
 * Finally, creation timestamps are added and the rows are inserted. The dto and the pojo's field
 * mappings are mutated while the job graph is assembled.
 */
package kd.macc.faf.datasync.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.algox.FAFJoinLinkFunction;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.algox.XDbCustomizedOutput;
import kd.macc.faf.datasync.FAFDataSyncDTO;
import kd.macc.faf.datasync.FAFDataSyncPOJO;
import kd.macc.faf.datasync.exec.data.DataSyncSchema;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.faf.datasync.exec.util.RowXUtils;
import kd.macc.faf.datasync.func.Col2RowFunction;
import kd.macc.faf.datasync.func.FAFBizVoucherReduceMulitGroupFunction;
import kd.macc.faf.datasync.func.FAFConditionDataFunction;
import kd.macc.faf.datasync.func.FAFGlassistMapFunction;
import kd.macc.faf.datasync.func.FAFGlassistReduceGroupFunction;
import kd.macc.faf.datasync.func.FAFMultiClassDataFunction;
import kd.macc.faf.datasync.func.FAFReplaceDataFunction;
import kd.macc.faf.datasync.func.FAFSimpleDataSyncFunction;
import kd.macc.faf.datasync.func.FAFSimpleReduceGroupFunction;
import kd.macc.faf.datasync.model.MultiClassDimensionInfo;
import kd.macc.faf.enums.DataSourceTypeEnum;

/**
 * 只处理标准实体本身数据
 */
public class FAFStandardEntityProcessTask {

    private static final Log logger = LogFactory.getLog(FAFStandardEntityProcessTask.class);

    /**
     * Only the static factory method is meant to be used, so instances are blocked.
     */
    private FAFStandardEntityProcessTask() {
    }

    /**
     * Wires the whole pipeline onto a new session and returns it. Each stage reassigns dataSetX or
     * dsXResult, so the order of the blocks below is the order rows are processed.
     */
    public static JobSession createSession(DataSourceTypeEnum dataSourceTypeEnum, FAFDataSyncDTO dto,
                                           DataSyncSchema<?> dataSyncSchema) {
        List<DataSyncTransfer> dataTransfers = dataSyncSchema.getDataTransfers();
        // Must run before buildNewRowMeta and getSelectFields, so that the fields needed by the
        // transfers are both queried and present in the target row meta.
        dto.appendSelectFields(dataTransfers);
        RowMeta newRowMeta = dto.buildNewRowMeta();
        // The session name joins the source type and the target table number, so jobs for
        // different sources or tables get different names.
        JobSession session = AlgoX.createSession("pa_sync_data_" + dataSourceTypeEnum.toString() + "_" + dto.getTableNumber_d(),
                ResManager.loadKDString("盈利能力分析数据同步", "FAFStandardEntityProcessTask_0", "macc-faf-business"));

        FAFDataSyncPOJO pojo = dto.buildPaDataSyncPOJO();
        // The main query uses buildQFilter(false), while the sub-entry query further down uses
        // buildQFilter(true).
        OrmInput ormInput = new OrmInput("kd.macc.faf.datasync.task.FAFStandardEntityProcessTask", dto.getDataSourceNumber(),
                dto.getSelectFields(),dto.buildQFilter(false));
        DataSetX dataSetX = session.fromInput(ormInput);

        Set<String> col2RowMeasureFields = dataSyncSchema.getCol2RowMeasureField();
        // Needs the input's real row meta, so it can only be called after fromInput.
        newRowMeta = dto.addFields(newRowMeta, dataSetX.getRowMeta(), col2RowMeasureFields);
        //设置数据源键值对的值
        for (String field : col2RowMeasureFields) {
            // Each unpivoted measure gets an underscore alias, e.g. measure amount is mapped as
            // _amount to amount; these underscore columns are dropped once Col2RowFunction has
            // run.
            pojo.getFieldMappings().put("_" + field, field);
        }
        logger.info(String.format("[MACC-FAF] ProcessTask SelectFields : %1$s, dataSourceNumber : %2$s", dto.getSelectFields(), dto.getDataSourceNumber()));

        Set<String> flexFields = dto.getFlexFields();
        if (!flexFields.isEmpty()) {
            for (String flexField : flexFields) {
                // Each flex field can yield several assist inputs, and each one adds its own left
                // join matching the flex field column against the hg column of the assist data.
                for (Map.Entry<String, OrmInput> entry : dataSyncSchema.getFlexFieldOrmInput(flexField).entrySet()) {
                    DataSetX flexFieldDsx = session.fromInput(entry.getValue());
                    JoinDataSetX joinDsX = dataSetX.leftJoin(flexFieldDsx).on(flexField, "hg");
                    FAFJoinLinkInfo joinLinkInfo = dto.buildGLAssistJoinLinkInfo(flexField, entry.getKey());
                    // dataSetX.getRowMeta() is read before the reassignment, so the link function
                    // receives the left side's pre-join row meta.
                    dataSetX = joinDsX.withFunc(new FAFJoinLinkFunction(dataSetX.getRowMeta(), joinLinkInfo));

                    // When an entry number exists, joined rows are regrouped by it so that all
                    // rows of one entry reach the reduce function together; otherwise each row is
                    // mapped on its own.
                    if (pojo.getEntryNumber() != null) {
                        Grouper group = dataSetX.groupBy(new String[]{pojo.getEntryNumber()});
                        dataSetX = group.reduceGroup(
                                new FAFGlassistReduceGroupFunction(dataSetX.getRowMeta(), newRowMeta, pojo, flexField, entry.getKey()));
                    } else {
                        dataSetX = dataSetX.map(new FAFGlassistMapFunction(
                                dataSetX.getRowMeta(), newRowMeta, pojo, flexField, entry.getKey()));
                    }
                }
            }
        }
        // Sub-entry flex values come from the ai_bizvoucher entry's sub-entry table and are joined
        // on the fields that buildSubEntryJoinLinkInfo supplies for the entry number.
        if (!pojo.getSubEntryFlexSet().isEmpty()) {
            logger.info("[MACC-FAF] SubEntryFlexSet : " + pojo.getSubEntryFlexSet());
            OrmInput subEntryInput = new OrmInput("kd.fi.pa.datasync.PADataSyncHelper.subEntry", "ai_bizvoucher",
                    "entryentity.id as entryid, entryentity.subentryentity.flexfield as flexfield, entryentity.subentryentity.value as value",
                    dto.buildQFilter(true),
                    dto.buildSubEntryRowMeta());
            DataSetX subEntryDataSetX = session.fromInput(subEntryInput);
            FAFJoinLinkInfo joinLinkInfo = dto.buildSubEntryJoinLinkInfo(pojo.getEntryNumber());
            JoinDataSetX joinDsX = dataSetX.leftJoin(subEntryDataSetX).on(joinLinkInfo.getLeftField(), joinLinkInfo.getRightField());
            dataSetX = joinDsX.withFunc(new FAFJoinLinkFunction(dataSetX.getRowMeta(), joinLinkInfo));
        }

        DataSetX dsXResult;
        //临时表不同处理
        boolean throwException = DataSourceTypeEnum.TEMPPORARY == dataSourceTypeEnum;
        // Voucher sources are reduced per id by their own function, which takes neither flexFields
        // nor the exception flag. Multi-level measures are also reduced per id. Every other case
        // is converted row by row.
        if (DataSourceTypeEnum.BIZVOUCHER == dataSourceTypeEnum) {
            Grouper group = dataSetX.groupBy(new String[]{"id"});//按id分组处理
            dsXResult = group.reduceGroup(
                    new FAFBizVoucherReduceMulitGroupFunction(dataSetX.getRowMeta(), newRowMeta, pojo));
        } else if (pojo.isMultiLevelMeasure()) {
            Grouper group = dataSetX.groupBy(new String[]{"id"});//按id分组处理

            dsXResult = group.reduceGroup(
                    new FAFSimpleReduceGroupFunction(dataSetX.getRowMeta(), newRowMeta, pojo, flexFields, throwException));
        } else {
            dsXResult = dataSetX.map(
                    new FAFSimpleDataSyncFunction(dataSetX.getRowMeta(), newRowMeta, pojo, flexFields, throwException));
        }
        // Dimension numbers read from the schema's dimension map entries tell Col2RowFunction
        // which columns are dimensions.
        Set<String> dimensionNumberSet = dataSyncSchema.getDimensionMapEntry().stream().map(x -> x.getString("dimension.number")).collect(Collectors.toSet());
        // flatMap lets a single converted row expand into several output rows.
        dsXResult = dsXResult.flatMap(
                new Col2RowFunction(dsXResult.getRowMeta(), dataTransfers, throwException, dimensionNumberSet));

        //上面需要把私有度量转行变量，所以下面这行代码必须放在转行后面处理
        Set<String> col2RowFields = col2RowMeasureFields.stream()
                .map(x -> "_" + x).collect(Collectors.toSet());
        dsXResult = dsXResult.removeFields(col2RowFields.toArray(new String[0]));

        //转换组织公式，多空同步，引用核算属性同步，补充相关字段，都是通过左连接计算
        List<String> needRemoveFiled = new ArrayList<>(10);
        Map<String, Map<String, String>> transFormMap = dto.getTransFormMap();
        List<MultiClassDimensionInfo> multiClassDimensionInfoList = dto.getMultiClassDimensionInfoList();
        // Multi-class dimension infos are grouped by source entity so that each transform key can
        // find the ones it needs.
        Map<String, List<MultiClassDimensionInfo>> multiClassMap = multiClassDimensionInfoList.stream()
                .collect(Collectors.groupingBy(MultiClassDimensionInfo::getSourceEntity));
        for (Map.Entry<String, Map<String, String>> stringMapEntry : transFormMap.entrySet()) {
            String key = stringMapEntry.getKey();
            List<MultiClassDimensionInfo> multiClassDimensionInfo = multiClassMap.get(key);
            // The looked-up entity's id is selected under this alias and used as the join key; for
            // example, key org gives orgjoinid.
            String aliasId = key + "joinid";
            Map<String, String> value = stringMapEntry.getValue();
            // The set removes duplicate select expressions, and adding the multi-class select-type
            // fields lets one query serve every mapping of this entity.
            Set<String> valueSet = new HashSet<>(value.values());
            if (multiClassDimensionInfo != null) {
                valueSet.addAll(multiClassDimensionInfo.stream().map(MultiClassDimensionInfo::getSelectTypeField).collect(Collectors.toSet()));
            }
            String selectFields = String.join(",", valueSet);
            // No filter is passed, so every row of the key entity is read.
            OrmInput keyInput = new OrmInput("kd.fi.pa.datasync.transProperty.key", key, selectFields + ", id as " + aliasId, null);
            DataSetX keyDs = session.fromInput(keyInput);
            // Collectors.toMap throws IllegalStateException if two infos share a target field.
            Map<String, MultiClassDimensionInfo> multiClassDimensionInfoMap = multiClassDimensionInfo == null ? Collections.emptyMap() : multiClassDimensionInfo.stream().collect(Collectors.toMap(MultiClassDimensionInfo::getTargetField, x -> x));
            for (Map.Entry<String, String> entry : value.entrySet()) {
                if (entry.getKey().contains("$")) { //若是分录字段或者公式，则使用aliasId这列作为leftJoin条件进行join
                    // Only the alias after " as " is kept, so "x.y as z" yields z.
                    String useField = entry.getValue().contains(" as ") ? entry.getValue().split(" as ")[1].trim() : entry.getValue();
                    //多分类维度需要额外查询分类类型字段
                    List<String> selectFieldList = new ArrayList<>(Arrays.asList(useField, aliasId));
                    MultiClassDimensionInfo multiClassInfo = null;
                    if (multiClassDimensionInfoMap.get(entry.getKey()) != null) {
                        multiClassInfo = multiClassDimensionInfoMap.get(entry.getKey());
                        selectFieldList.add(multiClassInfo.getItemClassTypeAlias());
                    }
                    DataSetX ds = keyDs.select(selectFieldList.toArray(new String[0]));
                    List<String> removeField = new ArrayList<>(selectFieldList);
                    removeField.add(entry.getKey());//移除公式字段本身以及查询出的辅助字段
                    JoinDataSetX joinDataSetX = dsXResult.leftJoin(ds).on(entry.getKey(), aliasId);
                    // The replace function sees the joined row meta; afterwards the formula
                    // column, the looked-up value, the join id and any class-type column are all
                    // dropped.
                    dsXResult = joinDataSetX.map(new FAFReplaceDataFunction(useField, entry.getKey(), joinDataSetX.getRowMeta(), multiClassInfo))
                            .removeFields(removeField.toArray(new String[0]));//替换完成后移除不再使用的字段
                } else {
                    // The mapping value is a comma-separated list of select expressions, each
                    // reduced to its alias, or to its trimmed text when it has no alias.
                    String[] aliasFields = entry.getValue().split(",");
                    List<String> selectFieldList = new ArrayList<>(aliasFields.length + 1);
                    for (String field : aliasFields) {
                        if (field.contains(" as ")) {
                            selectFieldList.add(field.split(" as ")[1].trim());
                        } else {
                            selectFieldList.add(field.trim());
                        }
                    }
                    selectFieldList.add(aliasId);
                    //按aliasId去重
                    DataSetX ds = keyDs.select(selectFieldList.toArray(new String[0])).distinct(new String[]{aliasId});
                    JoinDataSetX joinDataSetX = dsXResult.leftJoin(ds).on(entry.getKey(), aliasId);
                    // Only the join id is dropped at this point. The looked-up columns stay
                    // available to the multi-class and condition functions and are removed later
                    // through needRemoveFiled.
                    dsXResult = joinDataSetX.removeFields(new String[]{aliasId});
                    selectFieldList.remove(aliasId);
                    needRemoveFiled.addAll(selectFieldList);
                }
            }
        }
        if (!multiClassDimensionInfoList.isEmpty()) {
            dsXResult = dsXResult.map(new FAFMultiClassDataFunction(dsXResult.getRowMeta(), multiClassDimensionInfoList));
            // Only infos flagged as original fields have their class-type column removed, and
            // distinct avoids passing the same name twice.
            String[] removeFields = multiClassDimensionInfoList.stream().filter(MultiClassDimensionInfo::isIfOriginalField)
                    .map(MultiClassDimensionInfo::getItemClassTypeAlias).distinct().toArray(String[]::new);//移除原字段
            dsXResult = dsXResult.removeFields(removeFields);
        }

        if (!dto.getDimConditionDTOS().isEmpty()) {
            // Applied only when dimension conditions exist, after the multi-class values have been
            // resolved.
            dsXResult = dsXResult.map(new FAFConditionDataFunction(dsXResult.getRowMeta(), dto.getDimConditionDTOS()));
        }

        // This is the deferred removal of the helper columns collected in the non-formula join
        // branch.
        if (!needRemoveFiled.isEmpty()) {
            dsXResult = dsXResult.removeFields(needRemoveFiled.toArray(new String[0]));
        }

        // One Date is captured while the job is built, so every row gets the same createtime and a
        // matching millisecond createstamp.
        Date date = new Date();
        DataSetX out = dsXResult.addFields(new Field[]{new Field("createtime", DataType.TimestampType),
                        new Field("createstamp", DataType.LongType)}
                , new Object[]{date, date.getTime()});
        // Date columns are converted according to the sync model's designer settings.
        out = RowXUtils.dateTypeConvert(out, dto.getSyncModel().getModeldesigner());

        // The insert statement is built from the final row meta, so this must stay after every
        // step that adds or removes fields.
        out.output(new XDbCustomizedOutput(dataSyncSchema.buildXSQLBuilderInsertDetail(out.getRowMeta())));

        return session;
    }
}
