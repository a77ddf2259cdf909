/*
 * Rebuilds the index table of a join-table get-value model. It takes the sync lock, clears the
 * stored rows, runs the configured join query and replaces null dimension values with defaults. It
 * then adds an id column and writes every row through an output built from the model's insert SQL.
 */
package kd.macc.faf.bservice.getv;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.macc.faf.algox.XDbCustomizedGenerateIDOutput;
import kd.macc.faf.algox.XSQLBuilder;
import kd.macc.faf.bservice.func.DimensionNullToDefaultValueMapFunc;
import kd.macc.faf.bservice.getv.join.JoinTableServiceImpl;
import kd.macc.faf.bservice.lock.IndexModelLockType;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.designer.getv.GetValueModelBusinessDynamic;
import kd.macc.faf.designer.meta.MetaUtil;
import kd.macc.faf.fas.index.func.algo.FAFAdapterAlgoMapFunction;

/**
 * 关联表取值
 */
public class GetValueJoinTableServiceImpl extends GetValueService {

    public GetValueJoinTableServiceImpl(GetValueModelBusinessDynamic dynamic) {
        super(dynamic);
    }

    @Override
    public void syncdata(Set<Long> periodIds) {
        GetValueModelBusinessDynamic getvModel = getDynamic();
        try {
            getvModel.tryLock(IndexModelLockType.LOCK_SYNCDATA);

            // 删除表中的存量数据
            MetaUtil.clearTableData(getvModel.getDataBaseType(), getvModel.getTableNumber());

            // 更新数据到指标动态表
            JoinTableServiceImpl joinTableService = new JoinTableServiceImpl(getvModel.getDynamic().getString("getdataconfig_tag"));

            // The join service was built from the model's getdataconfig_tag configuration, and its
            // query result feeds every later step.
            DataSet dataSet = joinTableService.testQuery();

            List<Dimension> dimensions = getvModel.getDimensions();
            // The default-value function gets the row meta taken before mapping, so it sees the
            // query's own columns.
            dataSet = dataSet.map(new FAFAdapterAlgoMapFunction(
                    new DimensionNullToDefaultValueMapFunc(dataSet.getRowMeta(), dimensions)
            ));
            // The id column gets the constant "0" so the insert SQL, which is built from this row
            // meta, includes an id column.
            dataSet = dataSet.addField("0", "id");

            // 批量写入指标表数据
            XSQLBuilder xsqlBuilder = getvModel.buildInsertSQL(dataSet.getRowMeta());
            XDbCustomizedGenerateIDOutput output = new XDbCustomizedGenerateIDOutput(xsqlBuilder);
            // The output must be opened before any write and closed after the last one. Each row
            // is passed as its raw values in row-meta order.
            output.open();
            for (Row row : dataSet) {
                output.write(((AbstractRow) row).values());
            }
            output.close();
        } finally {
            // Unlocking in finally releases the lock even when clearing, querying or writing
            // throws.
            getvModel.unLock();
        }
    }
}
