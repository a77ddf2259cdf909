/*
 * Service facade over FAF index objects and the index calculation service. The dimension query
 * loads an index by primary key, checks permission for the using org, and reports its dimensions
 * plus the required org and period dimensions. The commit methods delegate to the calculate
 * service and add code "success" to its result map. Results are read page by page from an Algo
 * cached data set by cache id. Overloads without useOrgId pass null.
 */
package kd.macc.faf.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.service.factory.FAFIndexServiceFactory;

public class FAFIndexCalculateServiceImpl implements FAFIndexCalculateService {
    private static final Log logger = LogFactory.getLog(FAFIndexCalculateServiceImpl.class);

    @Override
    public Map<String, Object> querySelectableGroupDimensions(Long pkValue, Long useOrgId) {
        HashMap<String, Object> map = new HashMap<>(3);
        FAFIndexDynamicObject object = FAFIndexDynamicObject.create(pkValue);
        // Permission is checked before any dimension data is read; the overload without an org
        // passes null here.
        object.checkPerm(useOrgId);
        FAFIndex root = object.getRoot(); 
        map.put("code", "success");
        map.put("alldimenisons", root.getDimensions());
        map.put("necessityOrg", root.getDimensionOrg());
        map.put("necessityPeriod", root.getDimensionPeriod());
        return map;
    }

    @Override
    public Map<String, Object> querySelectableGroupDimensions(Long pkValue) { 
        return querySelectableGroupDimensions(pkValue,null);
    }

    @Override
    public Map<String, Object> commitComparisonCalculate(Long pkValue, Long useOrgId,Map<Long, Object[]> params, Map<String, Object> comparison) {
        try {
            // A KDBizException is rethrown unchanged. Any other exception is logged and wrapped
            // with code "pa.fas.service" and its message.
            Map<String, Object> map = FAFIndexServiceFactory.getCalculateService().commit(pkValue,useOrgId, params, comparison);
            map.put("code", "success");
            return map;
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            logger.error("pa.fas.service", e);
            throw new KDBizException(new ErrorCode("pa.fas.service", e.getMessage()));
        }
    }

    
    @Override
    public Map<String, Object> commitComparisonCalculate(Long pkValue, Map<Long, Object[]> params, Map<String, Object> comparison) {
         
        return commitComparisonCalculate(pkValue,null, params,comparison);
    }

    @Override
    public Map<String, Object> commitMix(Long pkValue, Map<String, Object> mixParams) {
        try {
            // commitMix always passes null as the org. Unlike commitComparisonCalculate, it also
            // catches KDBizException and rewraps it under code "pa.fas.service.commintMix".
            Map<String, Object> map = FAFIndexServiceFactory.getCalculateService().commitMix(pkValue,null, mixParams);
            map.put("code", "success");
            return map;
        } catch (Exception e) {
            logger.error("pa.fas.service", e);
            throw new KDBizException(new ErrorCode("pa.fas.service.commintMix", e.getMessage()));
        }
    }

    @Override
    public List<Row> getCalculateResult(String cacheId, int begin, int length) {
        try {
            // Rows are read from the Algo cache by id rather than recomputed; begin and length are
            // passed straight to getList.
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
            return cacheDataSet.getList(begin, length);
        } catch (KDBizException e) {
            throw e;
        } catch (Exception ex) {
            throw new KDBizException(new ErrorCode("pa.fas.service", ex.getMessage()));
        }
    }

}
