/*
 * Evaluates each dimension condition as an Excel-style formula over the row's values and, when the
 * result is false, clears that condition's source model field in a copy of the row. Conditions
 * that are empty, return true or return a non-boolean leave the row unchanged.
 */
package kd.macc.faf.datasync.func;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.formula.FormulaEngine;
import kd.bos.util.StringUtils;
import kd.macc.faf.datasync.DimConditionDTO;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;

public class FAFConditionDataFunction extends MapFunction {
    private static final long serialVersionUID = -80770703763743661L;
    List<DimConditionDTO> dimConditionDTOS;
    private final RowMeta rowMeta;

    public FAFConditionDataFunction(RowMeta rowMeta, List<DimConditionDTO> dimConditionDTOS) {
        this.rowMeta = rowMeta;
        this.dimConditionDTOS = dimConditionDTOS;
    }

    @Override
    public RowX map(RowX rowX) {
        // Clearings go into the copy while inputs are read from rowX, so clearing a field for one
        // condition never changes the inputs of another condition.
        RowX result = rowX.copy();
        for (DimConditionDTO dimConditionDTO : dimConditionDTOS) {
            String condition = dimConditionDTO.getCondition();
            if (StringUtils.isEmpty(condition)) {
                continue;
            }
            Map<String, String> fieldMap = dimConditionDTO.getFieldMap();
            Map<String, Object> ctx = new HashMap<>(fieldMap.size());
            for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
                Field useField;
                // Formula variables whose mapped column is absent from the row meta are left out
                // of the context.
                if ((useField = rowMeta.getField(entry.getValue(), false)) != null) {
                    Object value = rowX.get(rowMeta.getFieldIndex(entry.getValue()));
                    // A null decimal becomes zero and an empty string becomes null, so a missing
                    // amount is compared as 0 in the formula.
                    if (DataType.BigDecimalType.equals(useField.getDataType()) && value == null) {
                        ctx.put(entry.getKey(), BigDecimal.ZERO);
                    } else if (DataType.StringType.equals(useField.getDataType()) && value != null && StringUtils.isEmpty(value.toString())) {
                        ctx.put(entry.getKey(), null);
                    } else {
                        ctx.put(entry.getKey(), value);
                    }
                }
            }
            Object conditionResult = FormulaEngine.execExcelFormula(condition, ctx);
            if (conditionResult instanceof Boolean && Boolean.FALSE.equals(conditionResult)) {
                FAFDataSyncUtil.setRowXValue(result, dimConditionDTO.getSourceModelField(), null, rowMeta);
            }
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
