package kd.macc.faf.bservice.index;

import java.io.Serializable;

/**
 * 指标模型中指标的一个值类型：指标主键、值类型（本期、同比、环比……）及其在计算结果中的列名
 */
public class IndexValueLink implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long indexPk;
    private String valueType;
    private String columnKey;

    public Long getIndexPk() {
        return indexPk;
    }

    public void setIndexPk(Long indexPk) {
        this.indexPk = indexPk;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getColumnKey() {
        return columnKey;
    }

    public void setColumnKey(String columnKey) {
        this.columnKey = columnKey;
    }
}
