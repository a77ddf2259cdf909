/*
 * Resolves the system-variable codes "01" and "02" to captions and to sets of ids loaded through
 * FAFCommonServiceHelper. The static getValues(Object) takes one code, an array or a List of
 * codes. It maps each element through getEnum and unions the loaded sets. Elements pass through
 * String.valueOf, so non-string codes are matched by their text.
 */
package kd.macc.faf.fas.enums;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.faf.common.FAFCommonServiceHelper;
import kd.macc.faf.enums.FAFCodeEnum;

/**
 * 系统变量。
 */
public enum FAFSystemVariableEnum implements FAFCodeEnum {

    MATCH_SYSTEM_01("01"),
    MATCH_SYSTEM_02("02");

    private final String code;

    FAFSystemVariableEnum(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }

    public static FAFSystemVariableEnum getEnum(String code) {
        for (FAFSystemVariableEnum value : FAFSystemVariableEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("不存在的系统变量", "FAFSystemVariableEnum_0",
                "macc-faf-common"));
    }

    public String getCaption(){
        // Any constant other than MATCH_SYSTEM_01 gets the second caption, which with the current
        // constants means MATCH_SYSTEM_02.
        if(this == FAFSystemVariableEnum.MATCH_SYSTEM_01){
            return ResManager.loadKDString("用户所属部门及下级", "FAFSystemVariableEnum_1",
                    "macc-faf-common");
        }
        return ResManager.loadKDString("用户业务单元范围", "FAFSystemVariableEnum_2",
                "macc-faf-common");
    }

    @Deprecated
    public Set<Long> getValues(){
        // As in getCaption, every constant besides MATCH_SYSTEM_01 takes the second branch.
        if(this == FAFSystemVariableEnum.MATCH_SYSTEM_01){
            return FAFCommonServiceHelper.loadSelfOrgAndSubordinate();
        }
        return FAFCommonServiceHelper.loadUserHasPermOrgs();
    }

    /**
     * 解析系统变量编码：单个编码、编码数组或编码集合，合并各变量对应的值。
     * @param variable 编码、编码数组或编码集合
     * @return 合并后的值集合；类型不支持或无值时为 null
     */
    public static Set<?> getValues(Object variable){
        // A single code resolves directly, and an unknown code throws from getEnum instead of
        // returning null.
        if (variable instanceof String) {
            return  getEnum((String)variable).getValues();
        }
        Object[] tempCodes;
        // Arrays and Lists are both turned into Object[] so they share one loop. Any other type
        // returns null.
        if (variable.getClass().isArray()) {
            tempCodes = (Object[]) variable;
        } else if (variable instanceof List){
            tempCodes = ((List<?>) variable).toArray();
        }else {
            return null;
        }
        // objs stays null until some code yields a non-null set, so an empty array or List returns
        // null rather than an empty set. Example: ["01", "02"] returns the union of both loaded
        // sets, with duplicates removed by the HashSet.
        Set<Object> objs = null;
        for (Object code : tempCodes) {
            // String.valueOf turns a null element into "null", which matches no code and throws.
            Set<?> values = getValues(String.valueOf(code));
            if (values != null) {
                if (objs == null) {
                    objs = new HashSet<>(10);
                }
                objs.addAll(values);
            }
        }
        return objs;
    }
}
