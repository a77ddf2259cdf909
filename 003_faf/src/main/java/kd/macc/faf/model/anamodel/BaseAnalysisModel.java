/*
 * Holds the pa_analysismodel record shared by the dimension and measure views. The record is
 * either taken as given or loaded by id through the business-data cache, and a missing record
 * fails with KDBizException.
 */
package kd.macc.faf.model.anamodel;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseAnalysisModel implements Serializable {

    private static final long serialVersionUID = 639040964224896988L;
    /**
     * Non-null after either constructor; subclasses read their entry collections from it.
     */
    protected DynamicObject analysisModelDy;

    public BaseAnalysisModel(DynamicObject analysisModel) {
        if(analysisModel == null){
            throw new KDBizException("analysis model must not be null");
        }
        this.analysisModelDy = analysisModel;
    }

    public BaseAnalysisModel(Long modelId) {
        this.analysisModelDy = queryAssertExist(modelId);
    }

    public static DynamicObject queryAssertExist(Long modelId) {
        // Zero is rejected the same as null; the null check runs first, so the comparison with 0
        // never unboxes a null.
        if(modelId == null || modelId == 0){
            throw new KDBizException("analysis model id must not be null");
        }
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        if(analysisModel == null){
            throw new KDBizException("analysis model id not exist");
        }
        return analysisModel;
    }

}
