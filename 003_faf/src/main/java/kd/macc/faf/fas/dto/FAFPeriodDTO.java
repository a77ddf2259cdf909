package kd.macc.faf.fas.dto;

import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;

/**
 * 类名：FAFPeriodDTO
 * 功能描述：对比分析中的一个期间（按期间由近到远排好序后使用）
 * <p>
 * 同比：与上一年度同级次、同序号的期间对比；
 * 环比：与排序中紧随其后（即上一个）的同级次期间对比。
 */
public class FAFPeriodDTO {

    /**
     * 期间级次：分析期间 1年 2半年 3季 4月；期间管理(bd_period)为0
     */
    private final int level;

    private final Long id;

    private final int year;

    /**
     * 期间在级次内的编号，如 40003（月份3）、期间管理的期间号
     */
    private final int number;

    public FAFPeriodDTO(Integer level, Long id, Integer year, int number) {
        this.level = level == null ? 0 : level;
        this.id = id;
        this.year = year == null ? 0 : year;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public int getYear() {
        return year;
    }

    public int getNumber() {
        return number;
    }

    /**
     * 本期间要关联的对比期间的键
     *
     * @param metaEnum 对比元数据
     * @param index    本期间在排序列表中的位置
     */
    public String getLinkKey(FAFComparisonMetaEnum metaEnum, int index) {
        switch (metaEnum) {
            case YOY:
                return yearKey(year - 1);
            case QOQ:
                return indexKey(index + 1);
            default:
                return yearKey(year);
        }
    }

    /**
     * 本期间自身的键，与其他期间的 linkKey 相同时，本期间即为其对比期间
     *
     * @param metaEnum 对比元数据
     * @param index    本期间在排序列表中的位置
     */
    public String getCurrKey(FAFComparisonMetaEnum metaEnum, int index) {
        if (metaEnum == FAFComparisonMetaEnum.QOQ) {
            return indexKey(index);
        }
        return yearKey(year);
    }

    private String yearKey(int periodYear) {
        return level + "_" + periodYear + "_" + number;
    }

    private String indexKey(int index) {
        return level + "#" + index;
    }
}
