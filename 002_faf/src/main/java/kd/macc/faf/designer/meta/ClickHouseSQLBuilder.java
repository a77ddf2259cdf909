/*
 * Builds and runs ClickHouse table-definition and delete statements for a single table named "t_"
 * plus the model number, on a route the constructor checks is ClickHouse. Callers fill the lists
 * returned by the getters (columns, summing columns, order-by, primary key, partition) and then
 * call createOrAlterTable or createTable, which turn those lists into one CREATE TABLE statement.
 * A non-empty summing list switches the engine from MergeTree to SummingMergeTree and adds an
 * f_count column that defaults to 1. Each table created also gets an "_r3" companion table. An
 * existing table is either altered column by column or rebuilt, with its rows copied through a
 * "_bak" table.
 */
package kd.macc.faf.designer.meta;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.TextField;

/**
 * clickhouse sql脚本 构建器
 **/
public class ClickHouseSQLBuilder {
    /**
     * Placeholders take the table name, then the period field suffix, then the org field suffix,
     * and the parameters bind in that same order. For periodField "period" and orgField "org" the
     * clause reads "fperiod = ? and forg = ?".
     */
    public static final String ORM_SQL_DELETE = "/*ORM*/ DELETE FROM %s WHERE  f%s = ? and f%s = ?";
    /**
     * Same as ORM_SQL_DELETE, but it only removes rows whose fimportbatch is a single space, which
     * is also the default buidDBType gives text and combo columns.
     */
    public static final String ORM_SQL_DELETE_DETAIL = "/*ORM*/ DELETE FROM %s WHERE f%s = ? and f%s = ? AND fimportbatch = ' '";
    private static final String SQL_CREATE = "/*dialect*/ CREATE TABLE IF NOT EXISTS %s ";
    private static final String SQL_COLUMS = " (%s) ";
    /**
     * The inner parentheses group the summed column list into one tuple argument, so ["famount"]
     * becomes SummingMergeTree((famount,f_count)) once createTable appends f_count.
     */
    private static final String SQL_ENGINE_SummingMergeTree = " ENGINE = SummingMergeTree((%s)) ";

    private static final String SQL_ENGINE_MergeTree = " ENGINE = MergeTree() ";
    private static final String SQL_PRIMARY_KEY = " PRIMARY KEY (%s) ";
    private static final String SQL_ORDERBY = " ORDER BY (%s) ";
    private static final String SQL_PARTITION = " PARTITION BY (%s) ";
    /**
     * Companion table with fid and frefstatus, built after the main table. IF NOT EXISTS keeps a
     * second run from failing.
     */
    private static final String SQL_R3 = "/*dialect*/ CREATE TABLE IF NOT EXISTS %s_r3 ( fid Int64 DEFAULT 0, frefstatus String DEFAULT '0' ) ENGINE = MergeTree() ORDER BY (fid); ";

    private static final String SQL_ALTER_COLUMN = "/*dialect*/ ALTER TABLE %s ADD COLUMN %s; ";

    private static final String SQL_COUNT = "/*dialect*/ select sum(f_count) _count from %s; ";

    /**
     * %1$s is used both as the target and as the _bak source left by renameToBak, and %2$s is the
     * same column list on both sides, so the columns line up by name.
     */
    private static final String SQL_INSERT_COPY = "/*dialect*/ INSERT INTO %1$s (%2$s) SELECT %2$s FROM %1$s_bak order by fid asc;";

    private static final String SQL_DROP_PARTITION = "/*dialect*/ ALTER TABLE %s DROP PARTITION %s;";


    private final DBRoute dbRoute;
    private final List<Field<?>> colums = new ArrayList<>();
    /**
     * Column names to sum. createTable appends f_count to this list when it is non-empty.
     */
    private final List<String> SummingMergeColums = new ArrayList<>();
    private final List<String> orderBy = new ArrayList<>();
    private final List<String> primaryKey = new ArrayList<>();
    private final List<String> partitionBy = new ArrayList<>();
    private final String tableName;

    /**
     * For model number "m1" the table becomes "t_m1". A route whose database is not ClickHouse
     * throws KDBizException, so no builder is ever returned for it.
     */
    public ClickHouseSQLBuilder(DBRoute dbRoute, String modelNumber) {
        this.dbRoute = dbRoute;
        this.tableName = String.format("t_%s", modelNumber);
        DBType dbType = DB.getDBType(dbRoute);
        if (!Objects.equals(dbType.getValue(), DBType.ClickHouse.getValue())) {
            throw new KDBizException(String.format("this routeKey (%s) not ClickHouse.", dbRoute.getRouteKey()));
        }
    }

    /**
     * 普通字段
     * @return
     */
    public List<Field<?>> getColums() {
        return colums;
    }

    /**
     * 汇总字段
     * @return
     */
    public List<String> getSummingMergeColums() {
        return SummingMergeColums;
    }

    public List<String> getOrderBy() {
        return orderBy;
    }

    public List<String> getPrimaryKey() {
        return primaryKey;
    }

    public List<String> getPartitionBy() {
        return partitionBy;
    }

    /**
     * 合并表
     *
     * @return - true 表已经存在，段已经更新
     */
    public boolean createOrAlterTable() {
        // Returns true only when existing rows were copied back from the _bak table. A missing
        // table is simply created. A plain MergeTree table gets each missing column added in
        // place. A summing table with any missing column is rebuilt.
        if (this.exsitTable()) {
            // Existing names are read once; each field's getFieldName is then matched against them
            // exactly, case included.
            Set<String> columnNames = new HashSet<>(DB.getColumnNames(dbRoute, this.tableName));
            if (SummingMergeColums.isEmpty()) {
                for (Field<?> field : this.colums) {
                    if (!columnNames.contains(field.getFieldName())) {
                        DB.execute(dbRoute, this.buildAlterFieldSQL(field));
                    }
                }
                // Returns false here even when columns were added.
                return false;
            }

            boolean isAlter = false;
            for (Field<?> field : this.colums) {
                if (!columnNames.contains(field.getFieldName())) {
                    isAlter = true;
                    break;
                }
            }
            // No field is missing, so the summing table is left as it is.
            if (!isAlter) {
                return false;
            }

            // The row count decides between a rebuild that keeps the data and a plain
            // drop-and-create, because an empty table has nothing to carry over.
            long count = this.count();


            if (count > 0) {
                this.renameToBak();
                this.createTable();

                // 复制数据
                String selectFields = String.join(",", columnNames);
                DB.execute(dbRoute, String.format(SQL_INSERT_COPY, this.tableName, selectFields));
                return true;
            } else {
                // 重建表
                this.dropTable();
                this.createTable();
                return false;
            }

        } else {
            this.createTable();
            return false;
        }
    }

    /**
     * 表是否存在
     *
     * @return
     */
    public boolean exsitTable() {
        return DB.exitsTable(dbRoute, this.tableName);
    }

    /**
     * Plain row count; returns 0 when the query yields no row.
     */
    private long count() {
        return DB.query(dbRoute, String.format("SELECT COUNT(*) FROM %s;", this.tableName),
                rs -> {
                    if (rs.next()) {
                        return rs.getLong(1);
                    }
                    return 0L;
                });
    }

    /**
     * Sums f_count instead of counting rows. Each row is inserted with f_count 1 by default and
     * SummingMergeTree adds these up, so the total reflects inserted rows rather than stored ones.
     * Returns 0 when no row comes back.
     */
    private long sumCountTable(String tableName) {
        return DB.query(dbRoute, String.format(SQL_COUNT, tableName), rs -> {
            if (rs.next()) {
                return rs.getLong(1);
            }
            return 0L;
        });
    }

    /**
     * 新表
     */
    public void createTable() {
        // Clauses are appended in this order: columns, ENGINE, PRIMARY KEY, ORDER BY, PARTITION
        // BY. Each of the last three appears only when its list is non-empty.
        StringBuilder builder = new StringBuilder();

        builder.append(String.format(SQL_CREATE, this.tableName));
        builder.append(String.format(SQL_COLUMS, this.buildCreateFieldSQL()));
        if (SummingMergeColums.isEmpty()) {
            builder.append(SQL_ENGINE_MergeTree);
        } else {
            // Runs after buildCreateFieldSQL, which has already added the matching f_count Int64
            // DEFAULT 1 column, so f_count is summed on merge.
            this.getSummingMergeColums().add("f_count");
            builder.append(String.format(SQL_ENGINE_SummingMergeTree, String.join(",", this.SummingMergeColums)));
        }

        if (!this.primaryKey.isEmpty()) {
            builder.append(String.format(SQL_PRIMARY_KEY, String.join(",", this.primaryKey)));
        }

        if (!this.orderBy.isEmpty()) {
            builder.append(String.format(SQL_ORDERBY, String.join(",", this.orderBy)));
        }

        if (!this.partitionBy.isEmpty()) {
            builder.append(String.format(SQL_PARTITION, String.join(",", this.partitionBy)));
        }

        DB.execute(dbRoute, builder.toString());

        // Runs on every createTable call, right after the main table.
        DB.execute(dbRoute, String.format(SQL_R3, tableName));
    }

    private String buildAlterFieldSQL(Field<?> field) {
        return String.format(SQL_ALTER_COLUMN, this.tableName, this.buidDBType(field));
    }

    private String buildCreateFieldSQL() {
        // Every table starts with fid Int64, and fields follow in list order. A BigInt field "fa"
        // with no default plus a text field "fb" give "fid Int64,fa Int64 ,fb String DEFAULT ' '".
        StringBuilder sb = new StringBuilder("fid Int64");
        for (Field<?> field : this.colums) {
            sb.append(",").append(this.buidDBType(field));
        }

        // Checked while the summing list still holds only the caller's names, so f_count appears
        // whenever summing columns were supplied.
        if (!this.getSummingMergeColums().isEmpty()) {
            sb.append(",").append("f_count Int64 DEFAULT 1");
        }
        return sb.toString();
    }

    /**
     * 创建字段 SQL 片段
     *
     * @param field - 字段
     * @return - sql 片段
     */
    private String buidDBType(Field<?> field) {
        StringBuilder sb = new StringBuilder();
        // The default is written as a long, and longValue truncates, so a default of 5.7 becomes
        // DEFAULT 5.
        if (field instanceof BigIntField) {
            sb.append(field.getFieldName()).append(" Int64 ");
            BigDecimal defValue = ((BigIntField) field).getDefValue();
            if (defValue != null) {
                sb.append(String.format("DEFAULT %s", defValue.longValue()));
            }
        } else if (field instanceof BasedataField) {
            int fieldDBType = field.getFieldDBType();
            // A base data field with DB type code 12 or -9 becomes a String column defaulting to a
            // single space; any other code gives Int64 defaulting to 0.
            if (12 == fieldDBType || -9 == fieldDBType) {
                sb.append(field.getFieldName()).append(" String DEFAULT ' '");
            } else {
                sb.append(field.getFieldName()).append(" Int64 DEFAULT 0");
            }
        } else if (field instanceof DecimalField) {
            // Precision and scale come from the field, so 23 and 10 give "Decimal(23, 10) DEFAULT
            // 0".
            sb.append(String.format("%s Decimal(%s, %s) DEFAULT 0",
                    field.getFieldName(), ((DecimalField) field).getPrecision(), ((DecimalField) field).getScale()));
        } else if (field instanceof LargeTextField) {
            // Yields two column definitions in one fragment: the main String column, then the
            // column named by getTagFieldName, which has no default.
            sb.append(field.getFieldName()).append(" String DEFAULT ' '");
            sb.append(",").append(((LargeTextField) field).getTagFieldName()).append(" String");
        } else if (field instanceof TextField || field instanceof ComboField) {
            sb.append(field.getFieldName()).append(" String DEFAULT ' '");
        } else if (field instanceof DateTimeField) {
            // Required fields get a non-null millisecond DateTime64(3). Optional ones are
            // Nullable, so a missing value stays null.
            if (field.isMustInput()) {
                sb.append(field.getFieldName()).append(" DateTime64(3)");
            } else {
                sb.append(field.getFieldName()).append(" Nullable(DateTime64(3))");
            }
        } else {
            // A single unsupported field stops the whole CREATE or ALTER, since nothing has been
            // executed at this point.
            throw new KDBizException(String.format("not support field type: %s.", field.getKey()));
        }
        return sb.toString();
    }

    /**
     * Any earlier _bak table is dropped first so the rename does not collide with it. After this
     * the main name is free until createTable runs.
     */
    public void renameToBak() {
        DB.execute(dbRoute, String.format("/*dialect*/ DROP TABLE IF EXISTS %s_bak ;", this.tableName));
        DB.execute(dbRoute, String.format("/*dialect*/ RENAME TABLE %s TO %s_bak ;", this.tableName, this.tableName));
    }

    public void dropTable() {
        DB.execute(dbRoute, String.format("/*dialect*/ DROP TABLE IF EXISTS %s ;", this.tableName));
    }

    /**
     * 删除数据
     *
     * @param orgField    - 组织字段名
     * @param org         - 组织ID
     * @param periodField - 期间字段名
     * @param period      - 期间ID
     */
    public void deleteData(String orgField, Long org, String periodField, Long period) {
        // The order of the format suffixes must match the parameter array: period first, org
        // second.
        DB.execute(dbRoute,
                String.format(ORM_SQL_DELETE, this.tableName, periodField, orgField),
                new Object[]{period, org});
    }

    public void deleteDataDetail(String orgField, Long org, String periodField, Long period) {
        DB.execute(dbRoute,
                String.format(ORM_SQL_DELETE_DETAIL, this.tableName, periodField, orgField),
                new Object[]{period, org});
    }


}
