/*
 * Enumerates the kinds of value source a dimension can have, each keyed by a one-character code
 * stored in the entity field dimensiontype. getEnum turns a stored code into a constant. eqScene
 * compares a code or a dimension record, and isDataBaseType tests membership in the DATABASE,
 * ASSISTANTDATA and PERIOD group.
 */
package kd.macc.faf.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum FAFDimensionTypeEnum implements FAFCodeEnum{

    DATABASE ("1"),//从基础资料取值
    ASSISTANTDATA("2"),//从辅助资料取值
    OTHER("3"),//其他
    PERIOD("4"),//期间
    DATE("5"),//日期
    DENUMS("6"),//枚举值
    UNDEFINED("0")//未定义
    ;



    //实体字段名
    public static final String fieldname="dimensiontype";

    private FAFDimensionTypeEnum(String code) {
        this.code = code;
    }

    //编码
    private final String code;
    public String getCode() {
        return code;
    }

    public String getFieldName() {
        return "dimensiontype";
    }

    /**
     * Linear search over values(). A null or unknown code matches nothing and throws a
     * KDBizException with a localized message instead of returning null.
     */
    public static FAFDimensionTypeEnum getEnum(String code) {
        for (FAFDimensionTypeEnum value : FAFDimensionTypeEnum.values()) {
            if(value.getCode().equals(code)) {
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("未定义维度类型。", "FAFDimensionTypeEnum_0", "macc-faf-common", new Object[0]));

    }

    //不一样的场景是否相等
    public boolean eqScene(Object code){

           //当前枚举和比较值的枚举是否相等
        if(DATABASE.eq(this) || PERIOD.eq(this)){

            // DATABASE and PERIOD count as one scene. When this is either, the code matches if eq
            // accepts it for either constant, so PERIOD.eqScene can succeed on a DATABASE code.
            return DATABASE.eq(code) || PERIOD.eq(code);
        } else {

            // Every other type falls back to the interface's eq against this constant alone.
            return FAFCodeEnum.super.eq(code);
        }

    }

    //不一样的场景是否相等
    public boolean eqScene(DynamicObject dimension){

       // A null record throws NullPointerException before any comparison.
       String dimensionType = dimension.getString(FAFDimensionTypeEnum.fieldname);
        return eqScene(dimensionType);
    }

    public boolean isDataBaseType(){
        // Identity checks. Unlike eqScene, this group also includes ASSISTANTDATA.
        return (FAFDimensionTypeEnum.DATABASE == this || FAFDimensionTypeEnum.ASSISTANTDATA == this || FAFDimensionTypeEnum.PERIOD == this);
    }
}
