/*
 * Base for group reduce functions that build output rows laid out by newRowMeta. setRowXValue
 * converts a value to the target column's type before writing it, and getId hands out global long
 * ids fetched in batches; subclasses must assign newRowMeta before the first write.
 */
package kd.macc.faf.datasync.func;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class FAFAbstractReduceFunction extends GroupReduceFunction {
    private static final Log logger = LogFactory.getLog(FAFAbstractReduceFunction.class);
    private static final long serialVersionUID = -2917431378321723185L;
    protected SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    protected RowMeta newRowMeta;
    protected long[] longs;

    /**
     * Does nothing when key is null or not in newRowMeta. String columns turn null into a single
     * space; Long, Integer and Timestamp columns ignore null, and text that fails to parse is
     * logged and leaves the cell as it was. Timestamps accept a Date or text in yyyy-MM-dd form.
     */
    public void setRowXValue(RowX result, String key, Object value) {
        if (key == null || this.newRowMeta.getFieldIndex(key) == -1) {
            return;
        }
        int index = this.newRowMeta.getFieldIndex(key);
        Field field = this.newRowMeta.getField(key);
        DataType dataType = field.getDataType();
        if (DataType.StringType.equals(dataType)) {
            if (value == null) {
                value = " ";
            }
            result.set(index, value.toString());
        } else if (DataType.LongType.equals(dataType)) {
            try {
                if (value != null) {
                    if (value instanceof Long) {
                        result.set(index, value);
                    }
                    result.set(index, Long.valueOf(value.toString()));
                }
            } catch (NumberFormatException e) {
                logger.info("[MACC-FAF] NumberFormatException " + e.getMessage() + value);
            }
        } else if (DataType.BigDecimalType.equals(dataType)) {
            if (value == null) {
                return;
            }
            // BigDecimal columns accumulate instead of replacing: the value is added to the
            // current cell, read as zero when null, so a cell at 2 given "3.5" ends at 5.5.
            BigDecimal bigDecimal = result.getBigDecimal(index) == null ? new BigDecimal(0) : result.getBigDecimal(index);
            if (value instanceof BigDecimal) {
                BigDecimal add = bigDecimal.add((BigDecimal) value);
                result.set(index, add);
            } else {
                try {
                    BigDecimal bigDecimalValue = new BigDecimal(value.toString());
                    BigDecimal add = bigDecimal.add(bigDecimalValue);
                    result.set(index, add);
                } catch (Exception e) {
                    logger.info("[MACC-FAF] parseException " + e.getMessage() + value);
                }
            }
        } else if (DataType.IntegerType.equals(dataType)) {
            try {
                if (value != null) {
                    if (value instanceof Integer) {
                        result.set(index, value);
                    }
                    result.set(index, Integer.valueOf(value.toString()));
                }
            } catch (NumberFormatException e) {
                logger.info("[MACC-FAF] NumberFormatException " + e.getMessage() + value);
            }
        } else if (DataType.TimestampType.equals(dataType)) {
            if (value == null) {
                return;
            }
            if (value instanceof Date) {
                result.set(index, value);
            } else {
                try {
                    Date date = this.format.parse(value.toString());
                    result.set(index, date);
                } catch (ParseException e) {
                    logger.info("[MACC-FAF] parseException " + e.getMessage() + value);
                }
            }
        } else {
            // 未知类型，直接赋值
            result.set(index, value);
        }
    }

    protected int pos = 0;
    private static final int COUNT = 200;

    /**
     * Fetches COUNT ids through DB.genGlobalLongIds only on the first call or once pos reaches
     * COUNT; the 201st call fetches a second batch and returns its first id. longs and pos belong
     * to the instance, so each function object keeps its own batch.
     */
    protected Object getId() {
        if (longs == null || pos >= COUNT) {
            longs = DB.genGlobalLongIds(COUNT);
            pos = 0;
        }
        return longs[pos++];
    }
}
