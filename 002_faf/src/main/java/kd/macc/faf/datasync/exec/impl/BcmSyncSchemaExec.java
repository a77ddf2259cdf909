/*
 * Runs the consolidation sync as a distributed pipeline. It reads the inputs, then pivots rows
 * that each carry one measure member into rows with one value per measure. Next it resolves
 * base-data dimension numbers to ids, applies the schema's data transfers and writes the result to
 * detail before returning it. The schema's import dimensions, measure map and dimension lookup map
 * drive these steps.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasync.exec.data.DataSyncParams;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;
import kd.macc.faf.datasync.exec.func.BcmNumberToIdMapFunction;
import kd.macc.faf.datasync.exec.func.BcmRowToColGroupReduceFunction;
import kd.macc.faf.datasync.exec.func.SyncMapFunction;

public class BcmSyncSchemaExec extends SyncSchemaExec<BcmSyncSchema> {

    private static final Log logger = LogFactory.getLog(BcmSyncSchemaExec.class);

    public BcmSyncSchemaExec(BcmSyncSchema schema, DataSyncParams params) {
        super(schema, params);
    }

    @Override
    protected DataSetX exec(JobSession session, Input[] inputs) {
        DataSetX dataSetX = session.fromInput(inputs);
        //获取导入维度
        String[] importDimension = schema.getImportDimionsions();
        logger.info("[faf] bcm sync exec : import dimension {}", Arrays.toString(importDimension));
        //获取导入数值
        Map<Map<String, String>, String> importMeasureMap = schema.getImportMeasureMap();
        logger.info("[faf] bcm sync exec : import measure map {}", importMeasureMap);
        //reduce 列多行

        //groupby所有非数值型且不是数值维度的字段
        Set<Map<String, String>> maps = importMeasureMap.keySet();
        // Gathers every dimension used in any measure's member map. These columns tell measures
        // apart, so they are kept out of the grouping key.
        Set<String> set = new HashSet<>(maps.size());
        for (Map<String, String> map : maps) {
            set.addAll(map.keySet());
        }
        List<String> groupBy = new ArrayList<>();
        RowMeta rowMeta = dataSetX.getRowMeta();
        Field[] fields = rowMeta.getFields();
        // Groups by every non-decimal column that is not a measure dimension. For example, with
        // fields Entity, Year, Account and _faf_FMoney, and measures keyed on Account, the key is
        // Entity and Year. Rows that differ only in Account then reduce to one row.
        for (Field field : fields) {
            if(!field.getDataType().equals(DataType.BigDecimalType) && !set.contains(field.getName())){
                groupBy.add(field.getName());
            }
        }
        DataSetX dsxSource = dataSetX
                .groupBy(groupBy.toArray(new String[0]))
                .reduceGroup(new BcmRowToColGroupReduceFunction(dataSetX.getRowMeta(), importDimension, importMeasureMap));
        //基础数据维度处理ID
        Map<String, BcmSyncDimension> importDimionsionMap = schema.getImportDimionsionMap();
        // Uses the reduced data set's row meta, because the reduce step may produce a layout that
        // differs from the input.
        DataSetX dsx2 = dsxSource.map(new BcmNumberToIdMapFunction(dsxSource.getRowMeta(), importDimionsionMap));
        //自定义数据转换与映射
        List<DataSyncTransfer> dataTransfers = getSchema().getDataTransfers();
        // The transfers see the layout after the number-to-id step.
        DataSetX dsxOut = dsx2.map(new SyncMapFunction(dsx2.getRowMeta(), dataTransfers));
        outToDetail(dsxOut);
        return FAFUtils.cast(dsxOut);
    }
}
