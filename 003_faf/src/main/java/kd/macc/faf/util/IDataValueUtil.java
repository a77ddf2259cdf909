package kd.macc.faf.util;

import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.IBasedataField;
import kd.macc.faf.enums.DataValueTypeEnum;

public class IDataValueUtil {

    /**
     * 属性的数据类型：基础资料、数值、日期、布尔，其余按文本
     */
    public static DataValueTypeEnum getDataType(IDataEntityProperty prop) {
        if (prop instanceof IBasedataField) {
            return DataValueTypeEnum.BaseProp;
        }
        Class<?> type = prop.getPropertyType();
        if (type != null && Number.class.isAssignableFrom(type)) {
            return DataValueTypeEnum.NumberProp;
        }
        if (type != null && Date.class.isAssignableFrom(type)) {
            return DataValueTypeEnum.DateProp;
        }
        if (type == Boolean.class || type == boolean.class) {
            return DataValueTypeEnum.BooleanProp;
        }
        return DataValueTypeEnum.TextProp;
    }
}
