package kd.macc.faf.enums;

import kd.macc.faf.dto.OlapDataExtractingDTO;

/**
 * OLAP 取数的查询维度类型（OlapDataExtractingDTO.getSelectDimensionMap 的键）：
 * 1-列转行的维度（度量成员转为行），2-变更行键的维度
 */
public enum FAFOlapSelectTypeEnum {

    TRANS_TYPE(OlapDataExtractingDTO.SELECT_TYPE_TRANS),
    CHANGE_ROWKEY_TYPE(OlapDataExtractingDTO.SELECT_TYPE_CHANGE_ROWKEY);

    private final int code;

    FAFOlapSelectTypeEnum(int code) {
        this.code = code;
    }

    public int getIntCode() {
        return code;
    }
}
