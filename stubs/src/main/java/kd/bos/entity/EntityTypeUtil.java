// Stand-in for the Kingdee Cosmic platform's EntityTypeUtil: the filter columns an entity offers a filter control
// (a column per head field, a reference field by its number and name), each with its compare types.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.property.BasedataProp;

public class EntityTypeUtil {

    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        return createFilterColumns(entityType, false);
    }

    /** One column per head field of the entity ("field", or "field.number" and "field.name" for a reference). */
    public List<Map<String, Object>> createFilterColumns(MainEntityType entityType, boolean withEntries) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            String name = property.getName();
            if (property instanceof BasedataProp) {
                columns.add(column(name + ".number"));
                columns.add(column(name + ".name"));
            } else if (!"id".equals(name) && !(property instanceof kd.bos.entity.property.EntryProp)) {
                columns.add(column(name));
            }
        }
        return columns;
    }

    private static Map<String, Object> column(String fieldName) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        List<CompareTypeDto> compareTypes = new ArrayList<>();
        for (CompareTypeEnum type : CompareTypeEnum.values()) {
            compareTypes.add(new CompareTypeDto(type.getId(), type.getName()));
        }
        column.put("compareTypes", compareTypes);
        return column;
    }
}
