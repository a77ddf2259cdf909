package kd.macc.faf.model.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 基础资料模型：主键（Long）、编码、名称，可选地带上数据包的其它简单属性值
 */
public class BasePropModel extends IDataBaseModel<Long, String, String> {

    private static final long serialVersionUID = -1835001537693604337L;

    /**
     * 数据包的属性值（装载时 fetchBaseValue 为 true 才有）；引用的基础资料只保留其主键
     */
    protected Map<String, Object> propValues = new LinkedHashMap<>(0);

    @Override
    public void loadFromDynamicObject(DynamicObject sourceDynamicObject) {
        this.loadFromDynamicObject(sourceDynamicObject, false);
    }

    /**
     * 装载基础属性
     *
     * @param sourceDynamicObject 数据包
     * @param fetchBaseValue 是否同时记下数据包的其它属性值
     */
    public void loadFromDynamicObject(DynamicObject sourceDynamicObject, boolean fetchBaseValue) {
        super.loadFromDynamicObject(sourceDynamicObject);
        Object pk = sourceDynamicObject.getPkValue();
        this.id = pk == null || "".equals(pk.toString()) ? null : Long.valueOf(pk.toString());
        this.propValues = new LinkedHashMap<>(fetchBaseValue ? 16 : 0);
        if (fetchBaseValue) {
            for (IDataEntityProperty prop : sourceDynamicObject.getDataEntityType().getProperties()) {
                Object value = sourceDynamicObject.get(prop);
                if (value instanceof DynamicObjectCollection) {
                    continue;
                }
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                this.propValues.put(prop.getName(), value);
            }
        }
    }

    public Object getPropValue(String propName) {
        return propValues.get(propName);
    }

    public Map<String, Object> getPropValues() {
        return propValues;
    }
}
