// Stand-in for the Kingdee Cosmic platform's ShardingConfigProvider: the sharding setting of each table.
package kd.bos.xdb.sharding.config;

public class ShardingConfigProvider {

    /** The sharding setting of a table; null when the table is not split (the stand-in database splits none). */
    public ShardingConfig getConfig(String tableName) {
        return null;
    }
}
