/*
 * Applies per-field sync conditions to each row in place. For every condition field, a context is
 * built from the filter rows' values and the condition's Excel-style formula is evaluated through
 * FormulaEngine. When the formula returns false, or a plain BigDecimal input is null, the target
 * field is replaced by an empty value chosen by its type. The output keeps the source row meta.
 */
package kd.macc.faf.datasync.exec.func;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.LogFactory;
import kd.macc.faf.datasync.exec.data.DataSyncCondition;
import kd.macc.faf.datasync.exec.data.DataSyncTransfer;

public class SyncConditionMapFunction extends MapFunction {

    private static final long serialVersionUID = -9111964151902900400L;

    private final DataSyncCondition dataSyncCondition;

    public SyncConditionMapFunction(RowMeta rowMeta, DataSyncCondition dataSyncCondition) {
        setSourceRowMeta(rowMeta);
        this.dataSyncCondition = dataSyncCondition;
    }

    public DataSyncCondition getDataSyncCondition() {
        // Prepares the condition against the source row meta on every call, so it is ready before
        // its fields and formulas are read.
        dataSyncCondition.prepare(getSourceRowMeta());
        return dataSyncCondition;
    }

    @Override
    public RowX map(RowX row) {
        DataSyncCondition syncCondition = getDataSyncCondition();
        Set<String> conditionFields = getDataSyncCondition().getConditionFields();
        for (String fieldKey : conditionFields) {
            FilterCondition filterCondition = syncCondition.getFilterCondition(fieldKey);
            if (filterCondition == null) {
                continue;
            }
            int targetFieldIndex = getSourceRowMeta().getFieldIndex(fieldKey);
            DataType targetDataType = getSourceRowMeta().getDataType(targetFieldIndex);
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            Map<String, Object> ctx = new HashMap<>();
            boolean alwaysFalse = false;
            for (SimpleFilterRow simpleFilterRow : filterRow) {
                String fieldName = simpleFilterRow.getFieldName();
                Object val;
                // Dotted names are not looked up in the row; their value comes from the matching
                // DataSyncTransfer, computed from the whole row.
                if (fieldName.contains(".")) {
                    DataSyncTransfer dataSyncTransfer = syncCondition.getDataSyncTransfer(fieldName);
                    val = dataSyncTransfer.transferToValue(row);
                    ctx.put(fieldName, val);
                } else {
                    int fieldIndex = getSourceRowMeta().getFieldIndex(fieldName);
                    DataType dataType = getSourceRowMeta().getDataType(fieldIndex);
                    val = row.get(fieldIndex);
                    // A null BigDecimal input stops the loop and skips the formula, so the target
                    // field is emptied without evaluating it.
                    if (DataType.BigDecimalType.equals(dataType) && val == null) {
                        // 禁用条件
                        alwaysFalse = true;
                        break;
                    }
                    ctx.put(fieldName, val);
                }
            }
            if (alwaysFalse) {
                row.set(targetFieldIndex, nullValue(targetDataType));
            } else {
                String formulaStr = syncCondition.getFormulaStr(fieldKey);
                try {
                    // A blank formula, a true result or any non-Boolean result leaves the target
                    // field as it is.
                    if (StringUtils.isNotBlank(formulaStr)) {
                        Object object = FormulaEngine.execExcelFormula(formulaStr, ctx);
                        if (object instanceof Boolean) {
                            if (!(boolean) object) {
                                // 置为空
                                row.set(targetFieldIndex, nullValue(targetDataType));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any evaluation failure is logged and rethrown with the formula and its
                    // context in the message.
                    LogFactory.getLog(SyncConditionMapFunction.class).error(e);
                    throw new KDBizException(e, new ErrorCode("algox_func_erro", String.format("formula:%1$s,ctx:%2$s",
                            formulaStr, ctx)));
                }
            }
        }
        return row;
    }

    /**
     * Empty values by type are 0L for long fields, a one-space string for string fields, and null
     * for every other type, BigDecimal included.
     */
    private Object nullValue(DataType dataType) {
        if (DataType.LongType.equals(dataType)) {
            return 0L;
        } else if (DataType.StringType.equals(dataType)) {
            return " ";
        } else {
            return null;
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return getSourceRowMeta();
    }
}
