package kd.macc.faf.enums;

/**
 * 字段数据类型（维度显示字段、取数字段的 datatype）
 */
public enum DataValueTypeEnum {

    BaseProp(1),
    NumberProp(2),
    DateProp(3),
    BooleanProp(4),
    TextProp(5),
    ;

    private final int code;

    DataValueTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
