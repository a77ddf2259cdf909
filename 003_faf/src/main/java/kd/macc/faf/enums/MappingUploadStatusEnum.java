/*
 * Records the outcome of a mapping upload as success, partial success or failure, each stored as a
 * string code.
 */
package kd.macc.faf.enums;

import kd.bos.exception.KDBizException;

public enum MappingUploadStatusEnum {

    SUCCESS("1"),//成功
    PARTIAL_SUCCESS("2"),//部分成功
    FAIL("3");//失败

    private final String code;

    private MappingUploadStatusEnum(String code) {
        this.code = code;
    }


    public String getCode() {
        return code;
    }

    //获取枚举对象的方法，参数为一个编码。
    public static MappingUploadStatusEnum getEnumByCode(String code) {
        for (MappingUploadStatusEnum enums : MappingUploadStatusEnum.values()) {
            if(enums.getCode().equals(code)) {
                return enums;
            }
        }
        throw new KDBizException("not exit MappingUploadStatusEnum by " + code);
    }
}
