package kd.macc.faf.fas.index.func;

import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.fas.index.model.FAFDateProcess;

/**
 * 时间维度处理：日期时间字段去掉时分秒，成为日期字段，使同一天的数据归到一组
 */
public class FAFDateTimeToDateMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;
    private final boolean[] dateFields;

    public FAFDateTimeToDateMapFunction(RowMeta rowMeta, FAFDateProcess dateProcess) {
        Field[] fields = new Field[rowMeta.getFieldCount()];
        this.dateFields = new boolean[fields.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = rowMeta.getField(i).copy();
            DataType dataType = fields[i].getDataType();
            if (DataType.TimestampType.equals(dataType) || DataType.DateType.equals(dataType)) {
                dateFields[i] = true;
                fields[i].setDataType(DataType.DateType);
            }
        }
        this.resultRowMeta = new RowMeta(fields);
    }

    @Override
    public RowX map(RowX rowX) {
        RowX newRowX = rowX.copy();
        for (int i = 0; i < dateFields.length; i++) {
            if (dateFields[i] && rowX.get(i) instanceof Date) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime((Date) rowX.get(i));
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                newRowX.set(i, calendar.getTime());
            }
        }
        return newRowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
