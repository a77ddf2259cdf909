package kd.macc.faf.dto;

import java.io.Serializable;

/**
 * 数据调整单动态分录（adjustjson_tag 中保存的一个分录）：分录各行的值，每行最后一列为所调整的汇总数据id（summaryid）
 */
public class FAFDynamicEntryDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object[][] data;

    public Object[][] getData() {
        return data;
    }

    public void setData(Object[][] data) {
        this.data = data;
    }
}
