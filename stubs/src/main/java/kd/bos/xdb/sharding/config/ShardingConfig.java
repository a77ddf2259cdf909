// Stand-in for the Kingdee Cosmic platform's ShardingConfig: how one table is split, and whether splitting is on.
package kd.bos.xdb.sharding.config;

public class ShardingConfig {

    private final String tableName;
    private final boolean enabled;

    public ShardingConfig(String tableName, boolean enabled) {
        this.tableName = tableName;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
