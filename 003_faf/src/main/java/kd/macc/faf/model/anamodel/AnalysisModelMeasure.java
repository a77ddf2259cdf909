/*
 * Builds the measure view of an analysis model from its measure_entry rows, keyed by measure
 * number in entry order, and offers filtered lists and maps derived from that map. Measures are
 * split into ordinary and calculated ones. Each calculated measure points to an ordinary measure
 * through getOrdMeasure and may carry a period aggregation attribute. The list and map methods
 * rebuild their results from measureMap on every call, so each returns a new collection.
 */
package kd.macc.faf.model.anamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;

public class AnalysisModelMeasure extends BaseAnalysisModel{

    private static final long serialVersionUID = -5966081635233265802L;

    /**
     * Filled once during construction; when a measure number repeats, only the last measure is
     * kept.
     */
    private LinkedHashMap<String, Measure> measureMap;

    public AnalysisModelMeasure(Long modelId) {
        super(modelId);
        this.init();
    }

    public AnalysisModelMeasure(DynamicObject analysisModel) {
        super(analysisModel);
        // init reads analysisModelDy, so it must follow the super call.
        this.init();
    }

    private void init() {
        this.initModelMeasure();
    }

    private void initModelMeasure() {
        measureMap = new LinkedHashMap<>(16);
        DynamicObjectCollection measureEntry = analysisModelDy.getDynamicObjectCollection("measure_entry");
        for (DynamicObject entry : measureEntry) {
            Measure measure = new Measure(entry.getDynamicObject("measure"));
            measureMap.put(measure.getNumber(), measure);
        }
    }

    public LinkedHashMap<String, Measure> getMeasureMap() {
        return measureMap;
    }

    public List<String> getMeasureNumberList() {
        return new ArrayList<>(measureMap.keySet());
    }

    /**
     * Results follow entry order because measureMap is a LinkedHashMap.
     */
    public List<String> getOrdMeasureNumberList() {
        return measureMap.values()
                .stream()
                .filter(Measure::isOrdMeasure)
                .map(Measure::getNumber)
                .collect(Collectors.toList());
    }

    public List<String> getCalcMeasureNumberList() {
        return measureMap.values()
                .stream()
                .filter(Measure::isCalcMeasure)
                .map(Measure::getNumber)
                .collect(Collectors.toList());
    }

    public List<Measure> getOrdMeasureList() {
        return measureMap.values()
                .stream()
                .filter(Measure::isOrdMeasure)
                .collect(Collectors.toList());
    }

    public List<Measure> getCalcMeasureList() {
        return measureMap.values()
                .stream()
                .filter(Measure::isCalcMeasure)
                .collect(Collectors.toList());
    }

    /**
     * 返回基础度量与计算度量映射<br>
     *     整合基础度量与计算度量
     * @return key:基础度量编码  val:所属的计算度量
     */
    public Map<String, Set<String>> getOrdCalcMeasureMap(){
        // Example: calculated measures C1 and C2 on ordinary A, plus ordinary B with no calculated
        // measures, give {A:[C1,C2], B:[]}.
        Map<String, Set<String>> ordCalcMap = new HashMap<>(16);
        List<Measure> calcMeasureList = this.getCalcMeasureList();
        for (Measure calcMeasure : calcMeasureList) {
            // The key comes from the calculated measure's own ordinary measure and is not checked
            // against measureMap.
            Set<String> calcMeasureSet = ordCalcMap.computeIfAbsent(calcMeasure.getOrdMeasure().getNumber(), k->new HashSet<>(8));
            calcMeasureSet.add(calcMeasure.getNumber());
        }
        // 把没有计算度量的基础度量也补进去
        List<Measure> ordMeasureList = this.getOrdMeasureList();
        for (Measure ordMeasure : ordMeasureList) {
            // computeIfAbsent leaves existing sets untouched, so ordinary measures already keyed
            // by the first loop keep their calculated members.
            ordCalcMap.computeIfAbsent(ordMeasure.getNumber(), k->new HashSet<>(8));
        }
        return ordCalcMap;
    }

    /**
     * 计算度量与所属基础度量的映射
     * @return key:计算度量编码 val:所属的基础度量
     */
    public Map<String, String> getCalcOrdMeasureMap(){
        Map<String, String> calcOrdMap = new HashMap<>(16);
        List<Measure> calcMeasureList = this.getCalcMeasureList();
        for (Measure calcMeasure : calcMeasureList) {
            // Only calculated measures become keys; a repeated calculated number overwrites the
            // earlier entry.
            calcOrdMap.put(calcMeasure.getNumber(), calcMeasure.getOrdMeasure().getNumber());
        }
        return calcOrdMap;
    }

    /**
     * 返回计算度量所属的期间聚合
     * @return key:计算度量编码 val:所属的周期聚合类型
     */
    public Map<String, String> getCalcMeasureAttrMap() {
        Map<String, String> calcAttrMap = new HashMap<>(16);
        List<Measure> calcMeasureList = this.getCalcMeasureList();
        for (Measure calcMeasure : calcMeasureList) {
            String periodAggAttr =  calcMeasure.getPeriodAggAttr();
            // Calculated measures with a null or empty aggregation attribute are left out, so a
            // lookup for them returns null.
            if(StringUtils.isNotEmpty(periodAggAttr)) {
                calcAttrMap.put(calcMeasure.getNumber(), periodAggAttr);
            }
        }
        return calcAttrMap;
    }
}
