/*
 * Row-level helpers for algox data: safeGet reads a BigDecimal cell with zero in place of a
 * missing row or null value, and dateTypeConvert rewrites date dimension columns of a DataSetX
 * through FAFDateTypeConvertFunction.
 */
package kd.macc.faf.datasync.exec.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.macc.faf.datasync.func.FAFDateTypeConvertFunction;
import kd.macc.faf.designer.meta.ColumnProp;
import kd.macc.faf.designer.model.DimensionProp;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.enums.FAFDimensionDateTypeEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;

public class RowXUtils {
    /**
     * Never returns null, so callers can add or negate the result directly; a cell holding 7.5
     * comes back as 7.5, a null cell or null row as zero.
     */
    public static BigDecimal safeGet(RowX rowX, Integer index) {
        if (rowX == null) {
            return BigDecimal.ZERO;
        } else {
            BigDecimal val = rowX.getBigDecimal(index);
            if (val == null) {
                return BigDecimal.ZERO;
            } else {
                return val;
            }
        }
    }


    /**
     * Collects the keys of each dimension column whose dimension type and date type are both DATE,
     * then maps the data set through the convert function built from its current row meta. A null
     * model, or a model with no such column, returns the input data set unchanged, so no map step
     * is added.
     */
    public static DataSetX dateTypeConvert(DataSetX dsXResult, ModelBusinessDynamic modelBusinessDynamic) {
        if (modelBusinessDynamic != null) {
            List<String> dateFieldColumns = new ArrayList(10);
            List<ColumnProp> allColumn = modelBusinessDynamic.getAllColumn();

            for (ColumnProp columnProp : allColumn) {
                if (columnProp instanceof DimensionProp) {
                    DimensionProp dimensionProp = (DimensionProp) columnProp;
                    FAFDimensionTypeEnum dimensiontype = dimensionProp.getDimensiontype();
                    if (FAFDimensionTypeEnum.DATE == dimensiontype) {
                        FAFDimensionDateTypeEnum dateType = dimensionProp.getDateType();
                        if (FAFDimensionDateTypeEnum.DATE == dateType) {
                            dateFieldColumns.add(columnProp.getKey());
                        }
                    }
                }
            }

            if (!dateFieldColumns.isEmpty()) {
                dsXResult = dsXResult.map(new FAFDateTypeConvertFunction(dsXResult.getRowMeta(), dateFieldColumns));
            }
        }

        return dsXResult;
    }
}
