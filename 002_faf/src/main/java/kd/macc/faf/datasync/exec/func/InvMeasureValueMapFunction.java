/*
 * Turns each inventory row, which covers a range from period to endperiod, into a row for one sync
 * period. Begin-balance, movement and end-balance measures are picked according to where the sync
 * period falls in that range. The constructor builds the output row meta and four maps from output
 * index to source index. map copies the other fields unconditionally, then applies each measure
 * map whose period test holds. A row with no non-zero mapped measure has field 0 set to 0L.
 */
package kd.macc.faf.datasync.exec.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 按同步期间将库存数据转换为期初、变动、结余度量
 */
public class InvMeasureValueMapFunction extends MapFunction {

    private static final long serialVersionUID = 5689510813399205656L;

    private static final String PERIOD_NUMBER = "period";

    private static final String ENDPERIOD_NUMBER = "endperiod";

    private final RowMeta rowMeta;
    private final RowMeta newRowMeta;

    /**
     * 同步期间
     */
    private final Long period;
    /**
     * periodInteger is compared with each row's period range, while period is the value written
     * into the output period field.
     */
    private final Integer periodInteger;

    /**
     * 目标期初，源结余映射
     */
    private final Map<Integer, Integer> beginBalanceMapping = new HashMap<>();

    /**
     * 源变动，目标变动映射
     */
    private final Map<Integer, Integer> movementMapping = new HashMap<>();
    /**
     * 源结余，目标结余映射
     */
    private final Map<Integer, Integer> endBalanceMapping = new HashMap<>();

    /**
     * 其他维度字段，保持源数据，不做转换
     */
    private final Map<Integer, Integer> otherFieldMapping = new HashMap<>();

    public InvMeasureValueMapFunction(RowMeta rowMeta, Set<String> sourceMeasures, Long period, Integer periodInteger) {
        this.rowMeta = rowMeta;
        this.period = period;
        this.periodInteger = periodInteger;

        Field[] fields = rowMeta.getFields();
        List<Field> list = new ArrayList<>();
        for (Field field : fields) {
            // endperiod is dropped and period is retyped to Long because each output row describes
            // only the single sync period.
            if (Objects.equals(field.getName(), ENDPERIOD_NUMBER)) {
                continue;
            }
            if (Objects.equals(field.getName(), PERIOD_NUMBER)) {
                list.add(new Field(PERIOD_NUMBER, DataType.LongType));
            } else {
                list.add(new Field(field.getName(), field.getDataType()));
            }
        }
        // qty, baseqty and qty2nd are appended as output columns only when selected; they receive
        // the beginning balance taken from the matching _bal source fields.
        if (sourceMeasures.contains("qty")) {
            list.add(new Field("qty", DataType.BigDecimalType));
        }
        if (sourceMeasures.contains("baseqty")) {
            list.add(new Field("baseqty", DataType.BigDecimalType));
        }
        if (sourceMeasures.contains("qty2nd")) {
            list.add(new Field("qty2nd", DataType.BigDecimalType));
        }
        newRowMeta = new RowMeta(list.toArray(new Field[0]));

        putMapping(this.beginBalanceMapping,sourceMeasures,"qty","qty_bal");
        putMapping(this.beginBalanceMapping,sourceMeasures,"baseqty","baseqty_bal");
        putMapping(this.beginBalanceMapping,sourceMeasures,"qty2nd","qty2nd_bal");

        putMapping(this.movementMapping,sourceMeasures,"qty_in","qty_in");
        putMapping(this.movementMapping,sourceMeasures,"baseqty_in","baseqty_in");
        putMapping(this.movementMapping,sourceMeasures,"qty2nd_in","qty2nd_in");
        putMapping(this.movementMapping,sourceMeasures,"qty_out","qty_out");
        putMapping(this.movementMapping,sourceMeasures,"baseqty_out","baseqty_out");
        putMapping(this.movementMapping,sourceMeasures,"qty2nd_out","qty2nd_out");

        putMapping(this.endBalanceMapping,sourceMeasures,"qty_bal","qty_bal");
        putMapping(this.endBalanceMapping,sourceMeasures,"baseqty_bal","baseqty_bal");
        putMapping(this.endBalanceMapping,sourceMeasures,"qty2nd_bal","qty2nd_bal");

        Field[] newRowMetaFields = newRowMeta.getFields();
        for (int i = 0; i < newRowMetaFields.length; i++) {
            Field f = newRowMetaFields[i];
            // Every output field other than period and the selected measures is copied as is;
            // measure fields are filled only by the period rules in map, so a measure that no rule
            // selects stays empty.
            if (!Objects.equals(f.getName(), PERIOD_NUMBER) && !sourceMeasures.contains(f.getName())) {
                this.otherFieldMapping.put(i, rowMeta.getFieldIndex(f.getName()));
            }
        }
    }

    /**
     * Keys are output indexes and values are source indexes, and a pair is added only when nR is
     * among the selected measures; either index can be negative when a name is absent from its
     * meta, and copyRow skips such pairs.
     */
    private void putMapping(Map<Integer, Integer> mapping, Set<String> set, String nR, String r) {
        if (set.contains(nR)) {
            mapping.put(newRowMeta.getFieldIndex(nR,false), rowMeta.getFieldIndex(r,false));
        }
    }

    @Override
    public RowX map(RowX rowX) {
        RowX newRow = new RowX(newRowMeta.getFieldCount());
        newRow.set(newRowMeta.getFieldIndex(PERIOD_NUMBER), period);
        copyRow(newRow,rowX,otherFieldMapping);

        // Take a row with period 3 and endperiod 6. Sync period 5 takes both the begin and the end
        // balance. Sync period 6 takes only the begin balance, since 6 < 6 fails. Sync period 3
        // takes the movement and the end balance, since 3 < 3 fails the begin test. Sync periods 2
        // or 7 match no rule and leave every measure empty.
        Integer p = rowX.getInteger(rowMeta.getFieldIndex(PERIOD_NUMBER));
        Integer endp = rowX.getInteger(rowMeta.getFieldIndex(ENDPERIOD_NUMBER));
        // 期初选取条件： 当次数据的期间 < 同步期间 &&  同步期间 <= 当次数据结束期间
        if (p < periodInteger && periodInteger <= endp) {
            copyRow(newRow,rowX,beginBalanceMapping);
        }
        // 变动选取条件： 当次数据的期间 = 同步期间
        if (p.equals(periodInteger)) {
            copyRow(newRow,rowX,movementMapping);
        }
        // 结余选取条件： 当次数据的期间 <= 同步期间 && 同步期间 < 当次数据的结束期间
        if (p <= periodInteger && periodInteger < endp) {
            copyRow(newRow,rowX,endBalanceMapping);
        }
        if (allEmpty(newRow)) {
            // 所有度量为空，id 置为0
            // id field
            newRow.set(0, 0L);
        }

        return newRow;
    }

    /**
     * Null and zero both count as empty, and only the output measures held in the three maps are
     * checked.
     */
    private boolean allEmpty(RowX newRow) {
        for (Integer i : beginBalanceMapping.keySet()) {
            BigDecimal bigDecimal = newRow.getBigDecimal(i);
            if (bigDecimal != null && bigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        for (Integer i : movementMapping.keySet()) {
            BigDecimal bigDecimal = newRow.getBigDecimal(i);
            if (bigDecimal != null && bigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        for (Integer i : endBalanceMapping.keySet()) {
            BigDecimal bigDecimal = newRow.getBigDecimal(i);
            if (bigDecimal != null && bigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        return true;
    }

    private void copyRow(RowX newRow, RowX rowX, Map<Integer, Integer> mapping) {
        Set<Map.Entry<Integer, Integer>> entries = mapping.entrySet();
        for (Map.Entry<Integer, Integer> entry : entries) {
            // Skips pairs whose field is missing from either meta, leaving that output field
            // unset.
            if (entry.getKey() >= 0 && entry.getValue() >= 0) {
                newRow.set(entry.getKey(), rowX.get(entry.getValue()));
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }
}
