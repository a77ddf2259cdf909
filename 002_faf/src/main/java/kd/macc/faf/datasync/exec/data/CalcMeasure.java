/*
 * Describes one measure that needs opening/closing rollover: its field number, a linked field
 * number and comma-separated dimension attribute numbers. calc sets match by comparing those
 * attributes between current-period and previous-period value maps. setRowMetaIndex resolves both
 * fields to positions in a row meta.
 */
package kd.macc.faf.datasync.exec.data;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.utils.StringUtils;

public class CalcMeasure implements Serializable {

    private static final long serialVersionUID = -6438241830391147373L;

    /**
     * Starts false and changes only in calc.
     */
    private Boolean match = Boolean.FALSE;
    private String number;
    private Integer index;

    private String linkNumber;

    private Integer linkIndex;

    // 维度属性编码集合 逗号分割
    private String dimensionattrnb;

    public CalcMeasure() { }

    /**
     * The copy takes the numbers and attribute list but not index or linkIndex, so setRowMetaIndex
     * must run again on the copy; match is reset to false.
     */
    public CalcMeasure(CalcMeasure calcMeasure) {
        this.number = calcMeasure.getNumber();
        this.linkNumber = calcMeasure.getLinkNumber();
        this.dimensionattrnb = calcMeasure.getDimensionattrnb();
        this.match = false;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getLinkNumber() {
        return linkNumber;
    }

    public void setLinkNumber(String linkNumber) {
        this.linkNumber = linkNumber;
    }

    public Integer getLinkIndex() {
        return linkIndex;
    }

    public String getDimensionattrnb() {
        return dimensionattrnb;
    }

    public void setDimensionattrnb(String dimensionattrnb) {
        this.dimensionattrnb = dimensionattrnb;
    }

    public String[] getDimensionattrnbArray() {
        // Fails on a null attribute list, so callers check for a non-blank value first, as calc
        // does.
        return dimensionattrnb.split(",");
    }

    public Boolean getMatch() {
        return match;
    }

    /**
     * 判断是否能进行期初期末滚动
     */
    public void calc(Map<String, Object> currPeriodObj, Map<String, Object> prevPeriodObj) {
        // A blank attribute list means match is TRUE. Blank entries such as the middle of "a,,b"
        // are skipped. With "a,b", current a=1,b=2 and previous a=1,b=3, match is FALSE. A key
        // absent from both maps compares null to null and counts as equal.
        if (StringUtils.isNotBlank(dimensionattrnb)) {
            String[] arr = getDimensionattrnbArray();
            for (String d : arr) {
                if (StringUtils.isNotBlank(d) && !Objects.equals(currPeriodObj.get(d), prevPeriodObj.get(d))) {
                    match = Boolean.FALSE;
                    return;
                }
            }
        }
        match = Boolean.TRUE;
    }

    public void setRowMetaIndex(RowMeta rowMeta) {
        // Must run against the row meta in use before index or linkIndex is read, since both stay
        // null until then.
        this.index = rowMeta.getFieldIndex(getNumber(), true);
        this.linkIndex = rowMeta.getFieldIndex(getLinkNumber(), true);
    }

}
