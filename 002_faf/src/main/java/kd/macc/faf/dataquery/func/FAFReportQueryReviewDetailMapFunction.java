/*
 * Adds a leading column that holds the localized "明细" label on every row. The values from map()
 * and the fields from getResultRowMeta() are both shifted right by one, so the new column at index
 * 0 lines up with the field "field_review_detail".
 */
package kd.macc.faf.dataquery.func;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.resource.ResManager;

/**
 * 审核源明细处理,增加【明细】栏位
 * 
 *
 */
public class FAFReportQueryReviewDetailMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    public FAFReportQueryReviewDetailMapFunction(RowMeta rowMeta) {
        setSourceRowMeta(rowMeta);
    }

    @Override
    public Object[] map(Row row) {
        Object[] rowValues = ((AbstractRow) row).values();
        // One extra slot in front; source value i moves to i + 1.
        Object[] newRowValues = new Object[rowValues.length + 1];
        newRowValues[0] = ResManager.loadKDString("明细", "FAFReportQueryReviewDetailMapFunction_0",
            "macc-faf-business", new Object[0]);
        System.arraycopy(rowValues, 0, newRowValues, 1, rowValues.length);
        return newRowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        RowMeta sourceRowMeta = super.getSourceRowMeta();
        Field[] fields = sourceRowMeta.getFields();
        // Mirrors the value layout built in map(): the new field goes first and the source fields
        // follow in their original order.
        Field[] newFields = new Field[fields.length + 1];
        newFields[0] = new Field("field_review_detail", DataType.StringType, false);
        System.arraycopy(fields, 0, newFields, 1, fields.length);
        return new RowMeta(newFields);
    }
}
