// Stand-in for the Kingdee Cosmic platform's BOSExpressionContext: an expression context over one data entity (may be null).
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.FormulaEngine;

public class BOSExpressionContext implements ExpressionContext {

    private final DynamicObject dataEntity;

    public BOSExpressionContext(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String fieldName) {
        return dataEntity == null ? null : FormulaEngine.property(dataEntity, fieldName);
    }
}
