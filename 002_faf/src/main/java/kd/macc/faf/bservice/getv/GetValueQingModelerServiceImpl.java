/*
 * Get-value service for the QING_MODELER source; it overrides nothing, so syncdata keeps the
 * interface default that throws.
 */
package kd.macc.faf.bservice.getv;

import kd.macc.faf.designer.getv.GetValueModelBusinessDynamic;

/**
 * 关联多维数据集取值
 */
public class GetValueQingModelerServiceImpl extends GetValueService {

    public GetValueQingModelerServiceImpl(GetValueModelBusinessDynamic dynamic) {
        super(dynamic);
    }

}
