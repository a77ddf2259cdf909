/*
 * Builds OLAP extraction jobs. validateDimMembersAndGetSQlBuilder validates dimension filters
 * against the cube, orders the dimensions to split by, and returns a split SQL builder.
 * getEntityNumberTransIdMap reads that builder's filters and used-member map to map member numbers
 * to entity ids. execute feeds a cube input into an AlgoX session and groups rows by the builder's
 * group-by fields. It reduces each group into the model's row layout, optionally stamps the time,
 * and writes the rows to the model table with the insert built by getInsertSQL.
 */
package kd.macc.faf.datasync.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.algox.XDbCustomizedOutput;
import kd.macc.faf.algox.XSQLBuilder;
import kd.macc.faf.algox.XSQLBuilderType;
import kd.macc.faf.datasync.func.FAFOlapDataProcessFunction;
import kd.macc.faf.datasync.olap.Input.CubeInput;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.dto.OlapDataExtractingDTO;
import kd.macc.faf.engine.model.FAFOlapDataStatisticsInfo;
import kd.macc.faf.enums.FAFOlapSelectTypeEnum;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.KdOlapServerHelper;
import kd.macc.faf.olap.OlapMultipleSplitSQLBuilder;
import kd.macc.faf.olap.OlapSQLBuilder;

public class FAFOlapDataProcessTask {

    /**
     * Private, so the only instance comes from getInstance.
     */
    private FAFOlapDataProcessTask() {

    }

    /**
     * Uses the holder idiom: the instance is created when getInstance first loads this class, and
     * JVM class initialization makes that thread-safe.
     */
    private static class InnerClass {
        private static final FAFOlapDataProcessTask instance = new FAFOlapDataProcessTask();
    }

    final public static FAFOlapDataProcessTask getInstance() {
        return FAFOlapDataProcessTask.InnerClass.instance;
    }

    /**
     * The cube read is limited to the builder's selected dimensions and dimension filters, and its
     * rows take the shape from the DTO's row meta.
     */
    public kd.bos.algo.Input createCubeInput(OlapDataExtractingDTO dto, OlapSQLBuilder sqlBuilder) {
        // 取数维度所需要字段需要输出待加工处理
        return new CubeInput(dto.buildOlapRowMeta(), dto.getCubeCatelog(), dto.getDataSourceTypeEnum(),
                sqlBuilder.getSelectDims(), sqlBuilder.getDimFilters());
    }

    /**
     * Nothing in this method commits the session. It returns the session with the pipeline
     * defined.
     */
    public JobSession execute(OlapDataExtractingDTO dto, Long modelId, OlapSQLBuilder sqlBuilder,  Map<String, Map<String, Long>> entityNumberTransIdMap) {

        // 根据分析模型构造最终输出的结构[分析模型使用的OLAP维度、可用维度、库存组维度、转入维度、转出维度，指标及结果分类，币别等]
        RowMeta newRowMeta = FAFDataSyncUtil.getDetailModelRowMeta(modelId);

        // The session name ends with the data source type, so each source type gets its own
        // session name.
        JobSession session = AlgoX.createSession("pa_sync_data_" + dto.getDataSourceTypeEnum().toString(),
                ResManager.loadKDString("盈利能力分析数据同步", "FAFOlapDataProcessTask_0", "macc-faf-business", new Object[0]));
        Input cubeInput = createCubeInput(dto, sqlBuilder);
        DataSetX dataSetX = session.fromInput(cubeInput);
        // Each distinct combination of the builder's group-by fields becomes one group for the
        // reduce step.
        Grouper groupBy = dataSetX.groupBy(sqlBuilder.getGroupByFields());

        // The function gets the target model row meta and the source cube row meta to map columns,
        // plus the number-to-id map to translate member numbers.
        DataSetX dataSetXResult = groupBy.reduceGroup(new FAFOlapDataProcessFunction(newRowMeta, dataSetX.getRowMeta(), dto, entityNumberTransIdMap));
        // One Date is shared, so createtime and createstamp carry the same instant on every row.
        Date date = new Date();
        if (dto.isHaveTime()) {
            // Added fields are appended after the reduced columns, so they come last in the row
            // meta and in the insert.
            dataSetXResult = dataSetXResult.addFields(new Field[]{new Field("createtime", DataType.TimestampType)}, new Object[]{date});

        }
        if (dto.isCreateStamp()) {
            dataSetXResult = dataSetXResult.addFields(new Field[]{new Field("createstamp", DataType.LongType)}, new Object[]{date.getTime()});
        }


        // The insert is built from the final row meta, after the optional fields are added, so its
        // columns match the output rows.
        Output insertOutput = new XDbCustomizedOutput(getInsertSQL(
                dataSetXResult.getRowMeta(), dto.getAnalysisModelDyObj(), dto.getDataSourceTypeEnum().getCode()), dataSetXResult.getRowMeta());

        dataSetXResult.output(insertOutput);
        return session;
    }

    /**
     * Each field gets the prefix f and the table gets the prefix t_. For example, fields org and
     * amount with table number x insert into t_x as forg and famount. Seven fixed columns follow:
     * six set to 0 and fsourceformid set to formId.
     */
    public XSQLBuilder getInsertSQL(RowMeta rowMeta, String tableNumber, String formId) {
        XSQLBuilder builder = new XSQLBuilder("t_" + tableNumber, XSQLBuilderType.INSERT);
        for (Field field : rowMeta.getFields()) {
            builder.insert("f" + field.getName(), field.getDataType());
        }
        // 拉数逻辑中这些字段默认必须装载值
        builder.insert("fcollectstatus", 0l)
                .insert("foperationstatus", 0l)
                .insert("fdatastatus", 0l)
                .insert("fdel", 0l)
                .insert("fsituationtype", 0l)
                .insert("foffstatus", 0l)
                .insert("fsourceformid", formId);
        return builder;
    }

    public Map<String, Map<String, Long>> getEntityNumberTransIdMap(OlapDataExtractingDTO olapDataExtDTO, OlapMultipleSplitSQLBuilder sqlBuilder) {

        // Maps each dimension name to its member number-to-id map.
        Map<String, Map<String, Long>> dimEntityNumberTransIdMap = new HashMap<>(10);
        Map<String, String> dimEntityMapping = olapDataExtDTO.getDimEntityMapping();
        Long moduleId = olapDataExtDTO.getModuleId();

        Map<Integer, List<String>> selectDimensions = olapDataExtDTO.getSelectDimensionMap();
        // The select dimension map must hold a TRANS_TYPE entry, or the contains check below fails
        // with a null list.
        List<String> transDimsList = selectDimensions.get(FAFOlapSelectTypeEnum.TRANS_TYPE.getIntCode());
        //查询过滤器条件范本中使用了固定维度成员的情况。例如成员：Entity[#s] 系统动态取Entity[#s].[#s]
        Map<String, Set<String>> dimFilters = sqlBuilder.getDimFilters();
        for (Map.Entry<String, Set<String>> dimEntry : dimFilters.entrySet()) {
            // Measure (TRANS_TYPE) dimensions are not looked up as entity members.
            if (transDimsList.contains(dimEntry.getKey())) {
                continue;
            }
            // Looks up members whose number is in the filter set within this model, in the entity
            // mapped to the dimension.
            QFilter qFilter = new QFilter("number", QCP.in, dimEntry.getValue());
            qFilter.and(new QFilter("model", QCP.equals, moduleId));
            String entity = dimEntityMapping.get(dimEntry.getKey());
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.faf.engine.task.impl.FAFOlapDataSyncTaskBuilder.build",
                    entity, "number, id", qFilter.toArray(), null)) {
                // Numbers with no matching row are simply absent. If two rows share a number, the
                // later id wins.
                Map<String, Long> numberIdMap = new HashMap<>(dimEntry.getValue().size());
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    numberIdMap.put(next.getString("number"), next.getLong("id"));
                }
                dimEntityNumberTransIdMap.put(dimEntry.getKey(), numberIdMap);
            }
        }
        //查询条件逻辑名覆盖
        Map<String, Set<String>> usedDimMemberMap = sqlBuilder.getUsedDimMemberMap();
        for (Map.Entry<String, Set<String>> memberEntry : usedDimMemberMap.entrySet()) {
            String changeDimension = memberEntry.getKey();
            // This second pass only fills dimensions the filter pass did not resolve. A dimension
            // found in both keeps its filter-based map.
            if (dimEntityNumberTransIdMap.get(changeDimension) != null) {
                continue;
            }
            Set<String> olapDimMember = memberEntry.getValue();
            String entity = dimEntityMapping.get(changeDimension);
            QFilter qFilter = new QFilter("number", QCP.in, olapDimMember);
            qFilter.and(new QFilter("model", QCP.equals, moduleId));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.faf.engine.task.impl.FAFOlapDataSyncTaskBuilder.build",
                    entity, "number, id", qFilter.toArray(), null)) {
                Map<String, Long> numberIdMap = new HashMap<>(olapDimMember.size());
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    numberIdMap.put(next.getString("number"), next.getLong("id"));
                }
                dimEntityNumberTransIdMap.put(changeDimension, numberIdMap);
            }
        }
        return dimEntityNumberTransIdMap;
    }


    public OlapMultipleSplitSQLBuilder validateDimMembersAndGetSQlBuilder(OlapDataExtractingDTO olapDataExtDTO) {
        String cubeNumber = olapDataExtDTO.getCubeCatelog();
        Map<String, Set<String>> dimensionFilters = olapDataExtDTO.getDimFilters();
        OlapFromServiceEnum dataSourceTypeEnum = olapDataExtDTO.getDataSourceTypeEnum();
        List<String> measureDimensions = olapDataExtDTO.getSelectDimensionMap().get(FAFOlapSelectTypeEnum.TRANS_TYPE.getIntCode());
        // The list is copied into a set for lookups. The map must hold a CHANGE_ROWKEY_TYPE entry.
        Set<String> changeRowKeys = new HashSet<>(olapDataExtDTO.getSelectDimensionMap().get(FAFOlapSelectTypeEnum.CHANGE_ROWKEY_TYPE.getIntCode()));

        Map<String, Set<String>> validateDimFilterMap = KdOlapServerHelper.validateDimMemTasks(dimensionFilters, null, cubeNumber, dataSourceTypeEnum);

        Map<String, Set<String>> usedDimMemberMap = KdOlapServerHelper.acquireUsedDimMemTasks(changeRowKeys, validateDimFilterMap, cubeNumber, dataSourceTypeEnum);

        //构建需要拆分的维度名称列表，按维度成员数量降序依次进行拆分
        LinkedList<String> splitDimNames = new LinkedList<>();
        List<Map.Entry<String, Set<String>>> sortBufList = new ArrayList<>(usedDimMemberMap.entrySet());
        // Sorts by member count, largest first. For example, {A: 5 members, B: 12 members} orders
        // as B, A. Sizes are never negative, so the subtraction cannot overflow.
        Collections.sort(sortBufList, (src, target) -> (target.getValue().size() - src.getValue().size()));
        // Entity, then Account, go first whenever they are change row keys, ahead of the count
        // order.
        if (changeRowKeys.contains("Entity")) {
            splitDimNames.add("Entity");
        }
        if (changeRowKeys.contains("Account")) {
            splitDimNames.add("Account");
        }


        for (Map.Entry<String, Set<String>> entry : sortBufList) {
            // Skips Entity or Account if they were already placed first.
            if (!splitDimNames.contains(entry.getKey())) {
                splitDimNames.add(entry.getKey());
            }
        }
        //增加剩余维度单选维度是否在维度条件范围内，不在使用一次
        for (Map.Entry<String, Set<String>> en : dimensionFilters.entrySet()) {
            // Appends remaining filtered dimensions that are neither measures nor already listed,
            // so every filtered non-measure dimension appears once.
            if (!measureDimensions.contains(en.getKey()) && !splitDimNames.contains(en.getKey())) {
                splitDimNames.add(en.getKey());
            }
        }

        boolean ignoreMeasureNull = false;
        // Statistics are taken for the first split dimension only. getFirst throws
        // NoSuchElementException if no dimension was collected.
        FAFOlapDataStatisticsInfo olapDataStatisticsInfo = KdOlapServerHelper.queryDimMemComboStatistics(cubeNumber, splitDimNames.getFirst(), null, validateDimFilterMap, ignoreMeasureNull, dataSourceTypeEnum);

        OlapMultipleSplitSQLBuilder multipleSplitSQLBuilder = new OlapMultipleSplitSQLBuilder(cubeNumber,
                validateDimFilterMap, ignoreMeasureNull, olapDataStatisticsInfo, 100000,
                splitDimNames, dataSourceTypeEnum);
        //显示维度使用指标维度支撑
        multipleSplitSQLBuilder.batchAddSelectDimensions(olapDataExtDTO.getSelectDimensionMap());
        multipleSplitSQLBuilder.startSplitTask();
        // Set last, so getEntityNumberTransIdMap can read the used members from the returned
        // builder.
        multipleSplitSQLBuilder.setUsedDimMemberMap(usedDimMemberMap);
        return multipleSplitSQLBuilder;
    }

}
