/*
 * Runs a get-value model's metric query against the light modeler and returns an Algo dataset of
 * dimension columns followed by metric columns. queryDataSet sets each requested dimension's in,
 * not-in and match conditions on its sync, registers the sync with a QingModelerAPI and runs the
 * query. It then maps the rows through QingDimensionMapFunc and a datetime-to-date step. When a
 * period offset applies, an offset step runs as well. The dimension syncs are built once per
 * instance from the model's dimension entry and keyed by dimension id, so their caches and
 * settings carry over between calls.
 */
package kd.macc.faf.bservice.getv.qing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.faf.bservice.index.IndexCalcParam;
import kd.macc.faf.bservice.index.helper.IndexPeriodDimensionServiceHelper;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.designer.getv.GetValueModelBusinessDynamic;
import kd.macc.faf.fas.index.func.FAFDateTimeToDateMapFunction;
import kd.macc.faf.fas.index.func.FAFOffsetMapFunction;
import kd.macc.faf.fas.index.func.algo.FAFAdapterAlgoMapFunction;
import kd.macc.faf.fas.index.model.FAFDateProcess;

public class QingModelerServiceImpl {

    private final GetValueModelBusinessDynamic getvmodel;
    private Map<Long, QingGetVDimensionSync> map2QingDim;


    public QingModelerServiceImpl(GetValueModelBusinessDynamic getvmodel) {

        this.getvmodel = getvmodel;
    }

    public DataSet queryDataSet(IndexCalcParam indexCalcParam, Map<String, String> qingIndexAliasMap, int offsetValue){

        Map<Long, QingGetVDimensionSync> map2QingDim = getMap2QingDim();

        QingModelerAPI qingModelerAPI = QingModelerAPI.create();

        Map<Long, Object[]> params = indexCalcParam.getParams();
        Map<Long, Object[]> notIn = indexCalcParam.getNotIn();
        List<Map<String, Object>> matchs = indexCalcParam.getMatchs();
        Set<Map.Entry<Long, Object[]>> entries = params.entrySet();
        Map<Long,Long> periodLinkMap = null;
        // Only dimensions present in params are added to the query, and each of their ids is
        // looked up in map2QingDim.
        for (Map.Entry<Long, Object[]> entry : entries) {

            QingGetVDimensionSync qingGetVDimensionSync = map2QingDim.get(entry.getKey());
            // For a non-zero offset on a period dimension, the filter values are replaced by the
            // keys of the linked period map, and match variables are not applied in this branch.
            if (offsetValue != 0 && qingGetVDimensionSync.isPeriod()){
                Object[] value = entry.getValue();
                Dimension dimension = qingGetVDimensionSync.getDimension().getDimension();
                periodLinkMap = IndexPeriodDimensionServiceHelper.loadPeriodLinkMap(dimension, value, offsetValue);
                qingGetVDimensionSync.setInValues(periodLinkMap.keySet().toArray(new Object[0]));
            }else {
                qingGetVDimensionSync.setInValues(entry.getValue());
                for (Map<String, Object> match : matchs) {
                    Long dimensionPkvalue = (Long)match.get("dimensionid");
                    // A match whose dimensionid equals this key becomes the sync's variable; when
                    // several matches qualify, the last one is kept.
                    if (Objects.equals(entry.getKey(), dimensionPkvalue)){
                        qingGetVDimensionSync.setMatchVariable(match);
                    }
                }
            }
            Object[] objs = notIn.get(entry.getKey());
            if (objs != null && objs.length > 0){
                qingGetVDimensionSync.setNotInValues(objs);
            }

            qingModelerAPI.addDimension(qingGetVDimensionSync);
        }

        String qingModelNumber = getvmodel.getQingModelNumber();
        // Metric ids sent to the modeler are the keys of qingIndexAliasMap; its values name the
        // metric columns in the result.
        QingModelerDataSet metricDataSet = qingModelerAPI.getMetricDataSet(qingModelNumber, new ArrayList<>(qingIndexAliasMap.keySet()));


        // Passes the same sync instances that were added to the API, so their source and target
        // indexes are set here.
        DataSet dataSet = metricDataSet.map(new FAFAdapterAlgoMapFunction(new QingDimensionMapFunc(metricDataSet.getRowMeta(),qingModelerAPI.getGetVDimensions(),qingIndexAliasMap)));
        dataSet = dataSet.map(new FAFAdapterAlgoMapFunction(new FAFDateTimeToDateMapFunction(dataSet.getRowMeta(), new FAFDateProcess())));
        // periodLinkMap holds the map from the last period dimension processed in the loop above.
        if (offsetValue != 0 && periodLinkMap != null){
            // Rewrites the model's period field column in each row using periodLinkMap.
            dataSet = dataSet.map(new FAFAdapterAlgoMapFunction(new FAFOffsetMapFunction(dataSet.getRowMeta(), getvmodel.getPeriodField().getNumber(),periodLinkMap)));
        }
        return dataSet;
    }

    public Map<Long, QingGetVDimensionSync> getMap2QingDim() {
        if (map2QingDim == null){
            // LinkedHashMap keeps the entry order; if an id repeats, the later entry replaces the
            // earlier one.
            map2QingDim = new LinkedHashMap<>();
            DynamicObjectCollection dimensionEntry = getvmodel.getDimensionEntry();
            for (DynamicObject entry : dimensionEntry) {
                Long key = entry.getLong("dimension.id");
                map2QingDim.put(key,new QingGetVDimensionSync(entry));
            }
        }
        return map2QingDim;
    }
}
