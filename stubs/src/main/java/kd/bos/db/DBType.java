// Stand-in for the Kingdee Cosmic platform's DBType: the kind of database behind a route.
package kd.bos.db;

public enum DBType {
    H2("h2"),
    ClickHouse("clickhouse");

    private final String value;

    DBType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
