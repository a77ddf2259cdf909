// Stand-in for the Kingdee Cosmic platform's MainEntity: the root entity of design-time entity metadata (its table,
// database route, operations, business switches and custom properties).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.operation.Operation;

public class MainEntity extends EntityItem<MainEntityType> {

    private String tableName;
    private String dbRoute;
    private final List<Operation> operations = new ArrayList<>();
    private final BusinessControl businessControl = new BusinessControl();
    private final List<EntityItem<?>> items = new ArrayList<>();
    private final Map<String, Object> customProperties = new LinkedHashMap<>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /** The database route key of the entity's table. */
    public String getDbRoute() {
        return dbRoute;
    }

    public void setdbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public List<Operation> getOperations() {
        return operations;
    }

    public BusinessControl getBusinessControl() {
        return businessControl;
    }

    /** Child items of the root entity. */
    public List<EntityItem<?>> getItems() {
        return items;
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }
}
