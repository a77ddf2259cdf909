package kd.macc.faf.bservice.func;

import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 日期字段转换成 long（毫秒数），供轻分析使用；其他字段原样保留。
 * onlyDateTime 为 true 时只转换日期时间字段，为 false 时日期与日期时间字段都转换。
 */
public class DateTimeToLongMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;
    private final boolean[] dateFields;

    public DateTimeToLongMapFunction(RowMeta rowMeta, boolean onlyDateTime) {
        setSourceRowMeta(rowMeta);
        Field[] fields = new Field[rowMeta.getFieldCount()];
        this.dateFields = new boolean[fields.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = rowMeta.getField(i).copy();
            DataType dataType = fields[i].getDataType();
            if (DataType.TimestampType.equals(dataType) || (!onlyDateTime && DataType.DateType.equals(dataType))) {
                dateFields[i] = true;
                fields[i].setDataType(DataType.LongType);
            }
        }
        this.resultRowMeta = new RowMeta(fields);
    }

    @Override
    public RowX map(RowX rowX) {
        RowX newRowX = rowX.copy();
        for (int i = 0; i < dateFields.length; i++) {
            if (dateFields[i]) {
                Object value = rowX.get(i);
                newRowX.set(i, value instanceof Date ? Long.valueOf(((Date) value).getTime()) : null);
            }
        }
        return newRowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
