/*
 * Checks whether rows of a summary table that match a filter have been collapsed so that each
 * group of the given dimension fields appears once. If not, issues an "optimize table ... final"
 * statement and polls until they are. call checks first, optimizes only if needed, then re-checks
 * up to five times, 1.5 seconds apart. The database route is resolved once in the constructor from
 * the entity's metadata.
 */
package kd.macc.faf.dataquery.query;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.qfilter.QFilterHelper;
import kd.macc.faf.qfilter.SqlBuilder;

/**
 * 优化CK分析模型汇总表。
 */
public class OptimizeCKSummaryTableTask implements Callable<OptimizeCKSummaryTableTask.Result> {
    private static final Log logger = LogFactory.getLog(OptimizeCKSummaryTableTask.class);
    private final String summaryTableNum;
    private final DBRoute dbRoute;
    private final QFilter queryQFilter;
    private final List<String> groupDimFields;

    /**
     * The entity number must exist in metadata to resolve the route, and the physical table is
     * taken to be "t_" + that number.
     */
    public OptimizeCKSummaryTableTask(String summaryTableNum, QFilter queryQFilter, List<String> groupDimFields) {
        this.summaryTableNum = summaryTableNum;
        MainEntityType summaryTableEntityType = EntityMetadataCache.getDataEntityType(summaryTableNum);
        this.dbRoute = DBRoute.of(summaryTableEntityType.getDBRouteKey());
        this.queryQFilter = queryQFilter;
        this.groupDimFields = groupDimFields;
    }

    @Override
    public Result call() {
        try {
            // Skips the optimize statement when no duplicate groups remain.
            boolean dataMerged = checkCKSummaryDataMerged();
            if (dataMerged) {
                // 数据已合并
                return new Result(true);
            }
            // 优化CK分析模型汇总表
            optimizeTable();
            // 休眠检测
            for (int i = 0; i < 5; i++) {
                Thread.sleep(1500L);
                dataMerged = checkCKSummaryDataMerged();
                if (dataMerged) {
                    return new Result(true);
                }
            }
        } catch (Exception e) {
            // Any exception, including an interrupted sleep, is logged and reported as
            // Result(false) instead of being rethrown.
            logger.error("optimize table error", e);
        }
        return new Result(false);
    }

    private boolean checkCKSummaryDataMerged() {
        String filterSql = QFilterHelper.toSql(queryQFilter);
        // Field names get an "f" prefix to form column names, e.g. [org, period] becomes
        // "forg,fperiod".
        String groupSql = groupDimFields.stream().map(field -> "f" + field).collect(Collectors.joining(","));
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select 1 from t_" + summaryTableNum)
                .append("where").append(filterSql)
                .append("group by " + groupSql)
                .append("having count(1) > 1");
        try (DataSet dataSet = DB.queryDataSet("checkCKSummaryMerged", dbRoute, sqlBuilder.toSql())) {
            // The query returns rows only for groups holding more than one row, so an empty result
            // means the data is merged.
            if (!dataSet.hasNext()) {
                return true;
            }
        }
        // 数据还没合并
        return false;
    }

    private void optimizeTable() {
        // The dialect marker sends the statement to the database as written.
        DB.execute(dbRoute, "/*dialect*/ optimize table t_" + summaryTableNum + " final");
    }

    /**
     * Holds only whether the data was found merged within the polling window.
     */
    public static final class Result {
        private boolean success;

        public Result(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
