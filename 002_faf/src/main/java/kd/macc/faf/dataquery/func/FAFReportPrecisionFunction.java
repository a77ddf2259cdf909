/*
 * Rounds measure columns to the decimal scale configured for each measure of an analysis model, so
 * report rows show a fixed precision. The constructor turns the model's measure entries into a map
 * from column index to scale, and map() applies that scale to each row in place with half-up
 * rounding. The row layout is unchanged.
 */
package kd.macc.faf.dataquery.func;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.helper.FAFMeasureHelper;

public class FAFReportPrecisionFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final Map<Integer, Integer> precisionMap;

    public FAFReportPrecisionFunction(RowMeta rowMeta, Long anaModelId) {
        this.setSourceRowMeta(rowMeta);
        // The analysis model is read from the cache, and its analysis system id together with the
        // measure numbers decides which scales apply.
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(anaModelId, "pa_analysismodel");
        List<String> measureNumberList = (List)analysisModel.getDynamicObjectCollection("measure_entry").stream().map( x -> x.getDynamicObject("measure").getString("number")).collect(Collectors.toList());
        Map<String, Integer> measureScaleMap = FAFMeasureHelper.getMeasureScaleMap(analysisModel.getLong("analysis_system_id"), measureNumberList);
        // measures missing from the row meta all map to index -1, keep the first one
        this.precisionMap = (Map)measureScaleMap.entrySet().stream().collect(Collectors.toMap(entry -> this.sourceRowMeta.getFieldIndex(entry.getKey(), false), Map.Entry :: getValue, (oldValue, newValue) -> oldValue));
    }

    @Override
    public Object[] map(Row row) {
        Object[] rowValues = ((AbstractRow) row).values();
        if(precisionMap != null) {
            for(Map.Entry<Integer, Integer> entry : precisionMap.entrySet()) {
                Integer index = entry.getKey();
                // Measures absent from the row meta were collected under index -1 and are skipped
                // here.
                if(index != -1) {
                    if(rowValues[index] instanceof BigDecimal) {
                        // Rounds half-up; for example, 12.345 at scale 2 becomes 12.35.
                        rowValues[index] = ((BigDecimal)rowValues[index]).setScale(entry.getValue(), RoundingMode.HALF_UP);
                    } else {
                        // Values that are not BigDecimal are parsed from their string form, and
                        // null becomes zero at the measure's scale, e.g. 0.00 for scale 2.
                        rowValues[index] = new BigDecimal(rowValues[index] == null ? "0" : rowValues[index].toString()).setScale(entry.getValue(), RoundingMode.HALF_UP);
                    }
                }
            }
        }
        return rowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }
}
