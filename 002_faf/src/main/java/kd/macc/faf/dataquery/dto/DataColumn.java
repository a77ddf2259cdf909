package kd.macc.faf.dataquery.dto;

import java.io.Serializable;

/**
 * 汇总数据查询结果的列：字段编号与显示名称
 */
public class DataColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
