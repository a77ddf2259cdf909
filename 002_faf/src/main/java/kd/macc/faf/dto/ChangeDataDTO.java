package kd.macc.faf.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * 字段值变更数据：变更的字段、分录行、旧值与新值。可序列化为 JSON（如二次确认的自定义参数），
 * 基础资料值转为其属性 Map（含 id），多选基础资料转为 Map 列表，以便取消时恢复旧值。
 */
public class ChangeDataDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String propName;
    private int rowIndex;
    private Object oldValue;
    private Object newValue;

    public ChangeDataDTO() {
    }

    public ChangeDataDTO(PropertyChangedArgs e) {
        this(e.getProperty().getName(), e.getChangeSet());
    }

    public ChangeDataDTO(String propName, ChangeData[] changeSet) {
        this.propName = propName;
        ChangeData changeData = changeSet[0];
        this.rowIndex = changeData.getRowIndex();
        this.oldValue = toPlain(changeData.getOldValue());
        this.newValue = toPlain(changeData.getNewValue());
    }

    private static Object toPlain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) value).getValues().forEach((k, v) -> map.put(k, toPlain(v)));
            return map;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                list.add(toPlain(row));
            }
            return list;
        }
        return value;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }
}
