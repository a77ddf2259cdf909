/*
 * Holds the join configuration as a small string table: rowMeta names the columns and each array
 * in datas is one row. It turns that table into JoinTableOnLeftToRight steps, which are cached in
 * list after the first build. It also gives the set of join column names and reports whether any
 * of them is non-string in a given RowMeta. JoinTableServiceImpl uses that check to decide whether
 * to convert join columns to strings before joining.
 */
package kd.macc.faf.bservice.getv.join;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 初始化Left和Right
 */
public class JoinTableRelation {
    private String firstleftbill;
    private String firstleftfield;
    private Map<String, String> billMap = new LinkedHashMap<>();
    private String[] rowMeta;
    private List<String[]> datas = new ArrayList<>();
    private List<JoinTableOnLeftToRight> list;

    public String getFirstleftbill() {
        return firstleftbill;
    }

    public void setFirstleftbill(String firstleftbill) {
        this.firstleftbill = firstleftbill;
    }

    public String getFirstleftfield() {
        return firstleftfield;
    }

    public void setFirstleftfield(String firstleftfield) {
        this.firstleftfield = firstleftfield;
    }

    /**
     * Returns null when firstleftfield is empty. For a dotted name it returns the part before the
     * first dot, so "entry.amount" gives "entry". A name without a dot gives an empty string.
     */
    public String findFirstLeftFieldByEntry() {
        if (StringUtils.isEmpty(this.firstleftfield)) {
            return null;
        }
        if (firstleftfield.contains(".")) {
            return firstleftfield.substring(0, firstleftfield.indexOf("."));
        }
        return "";
    }

    public String[] getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(String[] rowMeta) {
        this.rowMeta = rowMeta;
    }

    public List<String[]> getDatas() {
        return datas;
    }

    public void setDatas(List<String[]> datas) {
        this.datas = datas;
    }

    public Map<String, String> getBillMap() {
        return billMap;
    }

    public void setBillMap(Map<String, String> billMap) {
        this.billMap = billMap;
    }

    /**
     * Clears rowMeta and datas but not the cached list, so steps already built are still returned
     * by buildJoinTableOnLeftToRight.
     */
    public void reset() {
        this.rowMeta = null;
        this.datas = new ArrayList<>();
    }

    /**
     * Built once; later changes to datas or rowMeta are not seen. Cells are matched to properties
     * by column name, so column order does not matter. Unknown columns are ignored, and a missing
     * column leaves that property null.
     */
    public List<JoinTableOnLeftToRight> buildJoinTableOnLeftToRight() {
        if (list == null) {
            list = new ArrayList<>(datas.size());
            for (String[] row : datas) {
                JoinTableOnLeftToRight leftToRight = new JoinTableOnLeftToRight();
                for (int i = 0; i < rowMeta.length; i++) {
                    if ("leftbill".equals(rowMeta[i])) {
                        leftToRight.setLeftbill(row[i]);
                    } else if ("leftfieldv".equals(rowMeta[i])) {
                        leftToRight.setLeftfieldv(row[i]);
                    } else if ("rightbill".equals(rowMeta[i])) {
                        leftToRight.setRightbill(row[i]);
                    } else if ("rightfieldv".equals(rowMeta[i])) {
                        leftToRight.setRightfieldv(row[i]);
                    }
                }
                list.add(leftToRight);
            }
        }
        return list;
    }

    /**
     * Returns true at the first field whose name is a join column and whose type is not
     * StringType. Fields outside the join set are never checked for type.
     */
    public boolean joinFieldTypeNotString(RowMeta rowMeta) {
        Set<String> joinFieldSet = this.buildJoinFieldSet();
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            if (joinFieldSet.contains(field.getName())) {
                if (field.getDataType() != DataType.StringType) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each step contributes both its left and right names. The Set drops repeats, for example when
     * one step's right key equals another step's left key.
     */
    public Set<String> buildJoinFieldSet() {
        List<JoinTableOnLeftToRight> leftToRights = buildJoinTableOnLeftToRight();
        return leftToRights.stream().flatMap(leftToRight -> {
            return Stream.of(leftToRight.buildLeftOn(), leftToRight.buildRightOn());
        }).collect(Collectors.toSet());
    }

}
