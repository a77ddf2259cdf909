/*
 * Reads each dimension of an analysis model from a data record and turns the values into either
 * query filters or a comma-joined key. Dimensions are visited in the LinkedHashMap order of the
 * model, so filter positions and key segments follow that order. parseDimValue reads database-type
 * dimensions from their "_id" field and fills in placeholders: a blank String becomes " ", and a
 * missing Long id of a database-type dimension becomes 0L.
 */
package kd.macc.faf.dataquery;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.model.anamodel.AnalysisModelDimension;
import kd.macc.faf.model.anamodel.Dimension;

/**
 * 维度值解析器
 */
public class DimensionValueParser {

    private static final Log logger = LogFactory.getLog(DimensionValueParser.class);

    private static final String DELIMITER = ",";

    private AnalysisModelDimension analysisModelDimension;

    public DimensionValueParser(AnalysisModelDimension analysisModelDimension) {
        this.analysisModelDimension = analysisModelDimension;
    }

    /**
     * Returns null, not an empty array, for a null record, and callers test for that.
     */
    public QFilter[] buildDimQFilter(DynamicObject modelData) {
        if (modelData == null) {
            return null;
        }
        LinkedHashMap<String, Dimension> dimensionMap = analysisModelDimension.getDimensionMap();
        List<QFilter> qFilterList = new ArrayList<>(dimensionMap.size());
        for (Dimension dimension : dimensionMap.values()) {
            String dimNum = dimension.getNumber();
            Object dimValue = parseDimValue(modelData, dimension);
            // An id of 0 is matched as "null or 0", so database rows that store either form are
            // both found.
            if (dimension.getDimensionType().isDataBaseType() && dimValue instanceof Long && (Long) dimValue == 0) {
            	qFilterList.add(QFilter.isNull(dimNum).or(new QFilter(dimNum, "=", 0L)));
            }else {
            	// Other dimensions are matched exactly, including the " " placeholder that stands
            	// for a blank string.
            	qFilterList.add(new QFilter(dimNum, "=", dimValue));
            }
        }
        return qFilterList.toArray(new QFilter[0]);
    }

    public String buildDimValueKey(DynamicObject modelData) {
        if (modelData == null) {
            // Unlike buildDimQFilter, a null record is rejected with an exception here.
            throw new KDBizException("modelData must not be null");
        }
        LinkedHashMap<String, Dimension> dimensionMap = analysisModelDimension.getDimensionMap();
        List<String> fieldValues = new ArrayList<>(dimensionMap.size());
        for (Dimension dimension : dimensionMap.values()) {
            Object dimValue = parseDimValue(modelData, dimension);
            // Only values that parseDimValue leaves unfilled can still be null here, and they
            // become "".
            if (dimValue == null) {
                dimValue = "";
            }
            fieldValues.add(dimValue.toString());
        }
        // For example, the values 101, " " and 0 give "101, ,0".
        return String.join(DELIMITER, fieldValues);
    }

    private Object parseDimValue(DynamicObject modelData, Dimension dimension) {
        String dimNum = dimension.getNumber();
        Object dimValue = null;
        if (dimension.getDimensionType().isDataBaseType()) {
            // Database-type dimensions are read from the record's "<number>_id" property.
            dimValue = modelData.get(dimNum + "_id");
        } else {
            dimValue = modelData.get(dimNum);
        }
        if (DataType.StringType == dimension.getDataType()) {
            // Null and "" become a single space, the same empty marker that ModelTableHelper tests
            // against.
            if (dimValue == null || "".equals(dimValue)) {
                dimValue = " ";
            }
        } else if (dimension.getDimensionType().isDataBaseType() && DataType.LongType == dimension.getDataType()) {
            if (dimValue == null) {
                dimValue = 0L;
            }
        }
        return dimValue;
    }
}
