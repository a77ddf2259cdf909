/*
 * Runs the calculation of one index. The constructor wraps the record as an FAFIndexDynamicObject
 * and takes the calculate service from the factory. execute turns a parameter set into an FAFIndex
 * and hands it to that service, and commit finishes the service's pending work.
 */
package kd.macc.faf.bservice.index;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.service.FAFAlgoBaseService;
import kd.macc.faf.fas.service.FAFAlgoxBaseService;
import kd.macc.faf.fas.service.ICalculateService;
import kd.macc.faf.fas.service.factory.FAFIndexServiceFactory;

public class IndexCalculator extends BusinessDynamic {

    private static final long serialVersionUID = -3957272289399086633L;
    
    private final FAFIndexDynamicObject indexObject;
    private final ICalculateService service;
    public IndexCalculator(DynamicObject dynamic) {
        super(dynamic);
        this.indexObject = FAFIndexDynamicObject.create(this.getDynamic());
        this.service = FAFIndexServiceFactory.getCalculateService();
    }
    
    public Object execute(final IndexCalcParam param) {
        // The comparison type comes from the same parameter object. Only the two known service
        // types are dispatched; any other implementation makes execute return null.
        final FAFIndex fasIndex = this.indexObject.calculateMix(param,param.getComparisonType());
        if (this.service instanceof FAFAlgoBaseService) {
            return ((FAFAlgoBaseService)this.service).calculate(fasIndex);
        }else if (this.service instanceof FAFAlgoxBaseService) {
            return ((FAFAlgoxBaseService)this.service).calculate(fasIndex);
        }
        return null;
    }
    
    
    /**
     * Passes the fixed value 36000 to the service's commit.
     */
    public void commit() {
        this.service.commit(36000);
    }
}
