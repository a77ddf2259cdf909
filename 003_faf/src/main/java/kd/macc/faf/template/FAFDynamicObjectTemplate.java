package kd.macc.faf.template;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按模板构造实体数据包
 */
public class FAFDynamicObjectTemplate extends FAFTemplate {

    private DynamicObject[] dynamicObjects;

    private FAFDynamicObjectTemplate(String entityName) {
        super(entityName);
    }

    public static FAFTemplate.Builder create(String entityName) {
        return new FAFTemplate.Builder(new FAFDynamicObjectTemplate(entityName));
    }

    @Override
    protected FAFDynamicObjectTemplate build() {
        dynamicObjects = new DynamicObject[valuesList.size()];
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject(entityName);
            for (Map.Entry<String, Object> prop : commonProps.entrySet()) {
                dataEntity.set(prop.getKey(), toValue(prop.getValue()));
            }
            setValues(dataEntity, fields, valuesList.get(i));
            dynamicObjects[i] = dataEntity;
        }
        return this;
    }

    private static void setValues(DynamicObject dataEntity, Object[] fields, Object[] values) {
        for (int f = 0; f < fields.length && f < values.length; f++) {
            if (fields[f] instanceof Object[]) {
                Object[] entryFields = (Object[]) fields[f];
                DynamicObjectCollection entry =
                        dataEntity.getDynamicObjectCollection((String) entryFields[entryFields.length - 1]);
                for (Object row : (Object[]) values[f]) {
                    Object[] rowValues = (Object[]) row;
                    DynamicObject entryRow = entry.addNew();
                    for (int c = 0; c < entryFields.length - 1 && c < rowValues.length; c++) {
                        entryRow.set((String) entryFields[c], toValue(rowValues[c]));
                    }
                }
            } else {
                dataEntity.set((String) fields[f], toValue(values[f]));
            }
        }
    }

    private static Object toValue(Object value) {
        return value instanceof Character ? String.valueOf(value) : value;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }
}
