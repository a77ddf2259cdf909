/*
 * Background task that polls until the sum of f_count in t_<entitynumber> equals the sum in
 * t_<entitynumber>_bak, then releases the model's save lock. It checks first and then sleeps two
 * seconds between checks, at most 1000 times (about 2000 seconds). If no match appears by then, or
 * an exception is thrown, it returns without unlocking, and only the exception case is logged.
 */
package kd.macc.faf.system.opplugin;

import java.sql.ResultSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.LogFactory;
import kd.macc.faf.bservice.lock.ModelLockType;
import kd.macc.faf.datasync.exec.data.DataSyncModel;

/**
 * 模型保存时，轮询比对数据表与备份表的汇总数，一致后解除保存锁
 *
 */
public class ModelSaveRecyleCheckTask implements Runnable {

    private static final int MAX_V = 1000;
    private final DataSyncModel model;
    private final DBRoute dbRoute;

    public ModelSaveRecyleCheckTask(DataSyncModel model) {
        this.model = model;
        // The route comes from the model designer's database type, so both tables are queried on
        // that database.
        this.dbRoute = DBRoute.of(model.getModeldesigner().getDataBaseType().getDBRoute());
    }

    @Override
    public void run() {
        try {
            for (int i = 0; i < MAX_V; i++) {
                if (isComplete()) {
                    model.unLock(ModelLockType.LOCK_SAVE_MODEL);
                    return;
                }
                Thread.sleep(2000L);
            }
        } catch (Exception ex) {
            LogFactory.getLog(ModelSaveRecyleCheckTask.class).error("[faf]model,save recyle check task", ex);
        }
    }

    private boolean isComplete() {
        String entitynumber = this.model.getEntitynumber();
        return compareSum(entitynumber);
    }

    public boolean compareSum(String tableName) {
        Long sum1 = queryLong(this.dbRoute, String.format("select sum(f_count) from t_%s", tableName));
        Long sum2 = queryLong(this.dbRoute, String.format("select sum(f_count) from t_%s_bak", tableName));
        return sum1.equals(sum2);
    }

    private Long queryLong(DBRoute dbRoute, String sql) {
        return DB.query(dbRoute, sql, (ResultSet rs) -> {
            while (rs.next()) {
                // Only the first row is read. A SQL NULL sum, as from an empty table, reads as 0
                // through getLong, and a result with no row also gives 0.
                return rs.getLong(1);
            }
            return 0L;
        });
    }
}
