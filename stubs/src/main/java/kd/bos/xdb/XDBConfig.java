// Stand-in for the Kingdee Cosmic platform's XDBConfig: the sharding (split table) configuration of the database.
package kd.bos.xdb;

import kd.bos.xdb.sharding.config.ShardingConfigProvider;

public class XDBConfig {

    private static final ShardingConfigProvider PROVIDER = new ShardingConfigProvider();

    private XDBConfig() {
    }

    public static ShardingConfigProvider getShardingConfigProvider() {
        return PROVIDER;
    }
}
