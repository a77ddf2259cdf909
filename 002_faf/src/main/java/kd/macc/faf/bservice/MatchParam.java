/*
 * Carries the serializable settings for one matching run. These are the match type, level and head
 * flag, the bill and entry entity to match on, the sets of data types to exclude or add, the
 * period dimension with its start and end periods, and the scope and selection options. Most
 * members are plain accessors. getPeriodMatchscope falls back to "0" when unset. The period
 * setters turn any key object into a Long through FAFUtils.toLongPkvalue. loadPeriodDimension
 * builds a Dimension from the stored dimension key.
 */
package kd.macc.faf.bservice;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.common.FAFUtils;

public class MatchParam implements Serializable {

    public static final String MatchParam = "MatchParam";
    private static final long serialVersionUID = -429831011892266955L;
    /*0逐笔匹配，1聚合匹配*/
    private int matchtype = -1;
    /*已经匹配完成的记录*/
    private Object matched;
    /*不参与匹配的,日记账单据类型*/
    private Set<Integer> notMatchType = new HashSet<>();
    /**
     * 扩展数据类型
     */
    private Set<Integer> extMatchDataType = new HashSet<>();
    /**
     * The head flag is kept as a string, and the constructor sets it to "true".
     */
    private String matchHead;
    /**
     * This is a boxed Integer, so the setter can make it null, even though the constructor sets
     * it.
     */
    private Integer matchLevel;
    private String billnumber;
    private String matchEntryBill;
    private String matchEntryEntity;
    /**
     * This is the key that loadPeriodDimension uses to create the period dimension.
     */
    private Long dimensionPk;
    /**
     * 选项(1:全局匹配, 0:当前选中期间)
     */
    private String selectMode;
    /**
     * 匹配范围:0期间内匹配;1跨期间匹配;
     */
    private String periodMatchscope;
    /**
     * 期间起始值
     */
    private Long startPeriod;
    /**
     * 期间结束值
     */
    private Long endPeriod;

    /**
     * matchtype keeps its field default of -1, neither of the two documented values, until
     * setMatchtype is called.
     */
    public MatchParam() {

        matchHead = "true";
        matchLevel = 2;
    }

    public Long getDimensionPk() {
        return dimensionPk;
    }

    public void setDimensionPk(Long dimensionPk) {
        this.dimensionPk = dimensionPk;
    }

    public String getPeriodMatchscope() {
        // An unset scope is reported as "0", which the field comment gives as matching within one
        // period.
        return periodMatchscope == null ? "0" : this.periodMatchscope;
    }

    public void setPeriodMatchscope(String periodMatchscope) {
        this.periodMatchscope = periodMatchscope;
    }

    public Dimension loadPeriodDimension() {
        // A new Dimension is built on each call from the current dimension key, so setDimensionPk
        // should come first.
        return Dimension.create(this.getDimensionPk());
    }

    public Long getStartPeriod() {
        return startPeriod;
    }

    /**
     * Takes the period key in any object form and stores what toLongPkvalue returns for it.
     */
    public void setStartPeriod(Object startPeriod) {
        this.startPeriod = FAFUtils.toLongPkvalue(startPeriod);
    }

    public Long getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(Object endPeriod) {
        this.endPeriod = FAFUtils.toLongPkvalue(endPeriod);
    }

    public int getMatchtype() {
        return matchtype;
    }

    public void setMatchtype(int matchtype) {
        this.matchtype = matchtype;
    }

    public Set<Integer> getNotMatchType() {
        // Returns the stored set itself, so a caller's changes to it change this object.
        return notMatchType;
    }

    public void setNotMatchType(Set<Integer> notMatchType) {
        this.notMatchType = notMatchType;
    }

    public Set<Integer> getExtMatchDataType() {
        return extMatchDataType;
    }

    public void setExtMatchDataType(Set<Integer> extMatchDataType) {
        this.extMatchDataType = extMatchDataType;
    }

    public Object getMatched() {
        return matched;
    }

    /**
     * The matched records are held as a plain Object, so callers must know what type they stored.
     */
    public void setMatched(Object matched) {
        this.matched = matched;
    }

    public Integer getMatchLevel() {
        return this.matchLevel;
    }

    public void setMatchLevel(Integer matchLevel) {
        this.matchLevel = matchLevel;
    }

    public String getBillnumber() {
        return billnumber;
    }

    public void setBillnumber(String billnumber) {
        this.billnumber = billnumber;
    }

    public String getMatchEntryBill() {
        return matchEntryBill;
    }

    public void setMatchEntryBill(String matchEntryBill) {
        this.matchEntryBill = matchEntryBill;
    }

    public String getMatchEntryEntity() {
        return matchEntryEntity;
    }

    public void setMatchEntryEntity(String matchEntryEntity) {
        this.matchEntryEntity = matchEntryEntity;
    }

    public String getMatchHead() {
        return matchHead;
    }

    public void setMatchHead(String matchHead) {
        this.matchHead = matchHead;
    }

    public String getSelectMode() {
        return selectMode;
    }

    public void setSelectMode(String selectMode) {
        this.selectMode = selectMode;
    }
}
