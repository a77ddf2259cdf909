/*
 * Computes the data of one EIndex and returns it either as a DataSet or, through a JobSession, as
 * a distributed DataSetX. For the given comparison scenario it first looks up a link map by the
 * scenario's code; when one exists, the parameter value stored under the index's period id is
 * replaced by that map's keys. Only a GetValueModelBusinessDynamic model is supported: it is
 * queried through QingModelerServiceImpl with the scenario-prefixed Qing index mapping and the
 * current offset, and any other model type raises KDBizException. Both setters must run before
 * calcByAlgo for their values to apply.
 */
package kd.macc.faf.bservice.index.service;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.exception.KDBizException;
import kd.macc.faf.bservice.getv.qing.QingModelerServiceImpl;
import kd.macc.faf.bservice.index.EIndex;
import kd.macc.faf.bservice.index.IndexCalcParam;
import kd.macc.faf.bservice.index.IndexSourceModel;
import kd.macc.faf.designer.getv.GetValueModelBusinessDynamic;
import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;

/**
 * 指标计算执行对象
 *
 */
public class EIndexCalcService {

    private final EIndex eIndex;
    /**
     * Passed unchanged to queryDataSet; stays 0 unless setOffsetValue is called.
     */
    private int offsetValue = 0;
    /**
     * Keyed by comparison scenario code; the keys of each inner map become the period values. It
     * starts empty, so no substitution happens until setComparisonLinkMap is called.
     */
    private Map<String, Map<Long, Long>> comparisonLinkMap;

    public EIndexCalcService(EIndex eIndex) {
        this.eIndex = eIndex;
        this.comparisonLinkMap = Collections.emptyMap();
    }

    /**
     *
     * @param indexCalcParam 计算参数
     * @param cmeta 期间情境
     */
    public DataSet calcByAlgo(IndexCalcParam indexCalcParam, FAFComparisonMetaEnum cmeta) {
        //期间情境
        Map<Long, Long> linkMap = comparisonLinkMap.get(cmeta.getCode());
        // A null result means this scenario has no link map, and the parameters are used as given.
        if (linkMap != null) {
            Long periodPk = (Long) eIndex.getPeriod().getID();
            Map<Long, Object[]> params = indexCalcParam.getParams();
            Set<Map.Entry<Long, Object[]>> entries = params.entrySet();
            for (Map.Entry<Long, Object[]> entry : entries) {
                Long pk = entry.getKey();
                if (Objects.equals(periodPk, pk)) {
                    // Example: with link keys 201 and 202, the period entry becomes [201, 202].
                    // Only the value of an existing key is replaced, so the entry set being
                    // iterated keeps its size.
                    params.put(periodPk, linkMap.keySet().toArray());
                }
            }
        }
        IndexSourceModel model = eIndex.getModel();
        if (model instanceof GetValueModelBusinessDynamic) {
            QingModelerServiceImpl modelerService = new QingModelerServiceImpl((GetValueModelBusinessDynamic) model);
            //cmeta期间情境应用
            Map<String, String> qingIndex = this.eIndex.getQingIndex(cmeta.getPrefix());
            return modelerService.queryDataSet(indexCalcParam, qingIndex, offsetValue);
        }
        throw new KDBizException("not support this type.");
    }

    /**
     *
     * @param indexCalcParam 计算参数
     * @param cmeta 期间情境
     */
    public DataSetX calcByAlgoX(JobSession session, IndexCalcParam indexCalcParam, FAFComparisonMetaEnum cmeta) {
        // Any parameter change made by calcByAlgo also applies here, because the same call
        // produces the wrapped data.
        DataSet dataSet = this.calcByAlgo(indexCalcParam, cmeta);
        return session.fromInput(new DataSetInput(dataSet));
    }

    public void setOffsetValue(int offsetValue) {
        this.offsetValue = offsetValue;
    }

    public void setComparisonLinkMap(Map<String, Map<Long, Long>> linkMap) {
        this.comparisonLinkMap = linkMap;
    }

}
