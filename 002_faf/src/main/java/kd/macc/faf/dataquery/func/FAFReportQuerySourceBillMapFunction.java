/*
 * Adds a leading "field_review_source" column to the review overview. It holds the localized "源单"
 * label only when the row names a source form that is not in the ignore list. As in the other
 * prepending functions, the values and the result meta both shift the source columns right by one.
 */
package kd.macc.faf.dataquery.func;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 审核一览，增加【源单】栏位
 * 
 *
 */
public class FAFReportQuerySourceBillMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final int offsetSourceFormId;

    /**
     * Form ids for which no label is shown; each one is compared against the whole sourceformid
     * value.
     */
    public static final String[] ignoreFormIds = new String[] {"gl_balance", "bcm", "epm"};

    public FAFReportQuerySourceBillMapFunction(RowMeta rowMeta) {
        setSourceRowMeta(rowMeta);
        // The offset comes from the source meta, and map() reads the row before any shifting, so
        // it stays valid there.
        offsetSourceFormId = rowMeta.getFieldIndex("sourceformid");
    }

    @Override
    public Object[] map(Row row) {
        Object[] rowValues = ((AbstractRow) row).values();
        Object[] newRowValues = new Object[rowValues.length + 1];

        String sourceFormId = row.getString(offsetSourceFormId);
        // For example, "gl_balance" or a blank id produces an empty cell, while any other
        // non-blank id produces the label.
        if (StringUtils.isNotBlank(sourceFormId) && !ArrayUtils.contains(ignoreFormIds, sourceFormId)) {
            newRowValues[0] = ResManager.loadKDString("源单", "FAFReportQuerySourceBillMapFunction_0",
                "macc-faf-business", new Object[0]);
        } else {
            // An empty string rather than null keeps the cell a string, matching the field's
            // StringType.
            newRowValues[0] = "";
        }
        System.arraycopy(rowValues, 0, newRowValues, 1, rowValues.length);
        return newRowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        RowMeta sourceRowMeta = super.getSourceRowMeta();
        Field[] fields = sourceRowMeta.getFields();
        Field[] newFields = new Field[fields.length + 1];
        newFields[0] = new Field("field_review_source", DataType.StringType, false);
        System.arraycopy(fields, 0, newFields, 1, fields.length);
        return new RowMeta(newFields);
    }
}
