/*
 * Truncates each listed date column of a row, in place, to midnight of the same day in the system
 * default time zone; null dates are left as they are.
 */
package kd.macc.faf.datasync.func;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/*
 * 将指定日期字段截断为当天零点（系统默认时区）
 */
public class FAFDateTypeConvertFunction extends MapFunction {
    private static final long serialVersionUID = 3856831106746000620L;
    private final RowMeta rowMeta;
    private final List<String> dateFieldColumns;

    public FAFDateTypeConvertFunction(RowMeta rowMeta, List<String> dateFieldColumns) {
        this.rowMeta = rowMeta;
        this.dateFieldColumns = dateFieldColumns;
    }


    @Override
    public RowX map(RowX rowX) {
        for (String dateFieldColumn : dateFieldColumns) {
            int fieldIndex = rowMeta.getFieldIndex(dateFieldColumn);
            Date date = rowX.getDate(fieldIndex);
            if (date == null) {
                continue;
            }
            // Converting through LocalDate drops the time of day: a value at 15:30 becomes 00:00
            // of the same local calendar day.
            LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            Date newDate = Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
            rowX.set(fieldIndex, newDate);
        }
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
