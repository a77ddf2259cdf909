/*
 * Base class for get-value services: it keeps the model passed at construction in a final field
 * and exposes it to subclasses, such as the join-table sync.
 */
package kd.macc.faf.bservice.getv;

import kd.macc.faf.designer.getv.GetValueModelBusinessDynamic;

/**
 * 取值服务基类，持有取值模型
 */
public abstract class GetValueService implements IGetValueService {

    private final GetValueModelBusinessDynamic dynamic;

    public GetValueService(GetValueModelBusinessDynamic dynamic) {
        this.dynamic = dynamic;
    }

    public GetValueModelBusinessDynamic getDynamic() {
        return dynamic;
    }
}
