// Stand-in for the Kingdee Cosmic platform's SqlBuilder: SQL text appended in parts.
package kd.bos.db;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    /** Parts are joined with a blank between them. */
    public SqlBuilder append(String sqlPart) {
        if (sql.length() > 0) {
            sql.append(' ');
        }
        sql.append(sqlPart);
        return this;
    }

    public String toSql() {
        return sql.toString();
    }

    @Override
    public String toString() {
        return toSql();
    }
}
