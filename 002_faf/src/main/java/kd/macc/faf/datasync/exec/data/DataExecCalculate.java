/*
 * Serializable calculation setup: account and period field numbers, the current period id, the
 * ordinary measures, the measures needing rollover and the set of pltype0 accounts. generateIndex
 * turns field numbers into positions in a row meta. The index getters return null until it has
 * run.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;

public class DataExecCalculate implements Serializable {

    private static final long serialVersionUID = 3971754403577901847L;

    //需要计算期初期末的成员集合
    private final List<CalcMeasure> calcMeasureList = new ArrayList<>();

    private List<String> ordinaryMeasure;
    private List<Integer> ordinaryMeasureIndex;

    /**
     * Defaults to FALSE and changes only through setCalc.
     */
    private Boolean calc = Boolean.FALSE;

    /**
     * 科目的字段编码
     */
    private String accountNumber;

    /**
     * 科目的字段索引
     */
    private Integer accountIndex;

    /**
     * 期间字段
     */
    private String periodNumber;

    /**
     * 期间的字段索引
     */
    private Integer periodIndex;

    /**
     * 本期ID
     */
    private Long periodId;

    /**
     * 损益类科目集合
     */
    private Set<Long> pltype0Set;

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public Integer getAccountIndex() {
        return accountIndex;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public Integer getPeriodIndex() {
        return periodIndex;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public List<String> getOrdinaryMeasure() {
        return ordinaryMeasure;
    }

    public void setOrdinaryMeasure(List<String> ordinaryMeasure) {
        this.ordinaryMeasure = ordinaryMeasure;
    }

    public List<Integer> getOrdinaryMeasureIndex() {
        return ordinaryMeasureIndex;
    }

    public List<CalcMeasure> getCalcMeasureList() {
        return calcMeasureList;
    }

    public Set<Long> getPltype0Set() {
        // A null set is replaced by an empty one, so isPltype0 returns false instead of failing.
        if (pltype0Set == null) {
            return Collections.emptySet();
        }
        return pltype0Set;
    }

    public void setPltype0Set(Set<Long> pltype0Set) {
        this.pltype0Set = pltype0Set;
    }

    public boolean isPltype0(Long accountid) {
        return getPltype0Set().contains(accountid);
    }

    /**
     * Requires ordinaryMeasure to be set, since the loop below reads its size. Each call rebuilds
     * every index against the given row meta.
     */
    public void generateIndex(RowMeta rowMeta) {
        accountIndex = rowMeta.getFieldIndex(getAccountNumber(), true);
        periodIndex = rowMeta.getFieldIndex(getPeriodNumber(), true);

        List<CalcMeasure> measureList = getCalcMeasureList();
        for (CalcMeasure measure : measureList) {
            measure.setRowMetaIndex(rowMeta);
        }

        // Positions keep the order of ordinaryMeasure. For example, ["amt","qty"] found at 5 and 7
        // give [5, 7]; a second call replaces the list.
        ordinaryMeasureIndex = new ArrayList<>(ordinaryMeasure.size());
        for (String om : ordinaryMeasure) {
            ordinaryMeasureIndex.add(rowMeta.getFieldIndex(om, true));
        }
    }

    public Boolean getCalc() {
        return calc;
    }

    public void setCalc(Boolean calc) {
        this.calc = calc;
    }
}
