// Stand-in for the Kingdee Cosmic platform's BigIntField: a long-integer field definition.
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

import kd.bos.entity.property.BigIntProp;

public class BigIntField extends Field<BigIntProp> {

    private BigDecimal defValue;

    public BigDecimal getDefValue() {
        return defValue;
    }

    public void setDefValue(BigDecimal defValue) {
        this.defValue = defValue;
    }
}
