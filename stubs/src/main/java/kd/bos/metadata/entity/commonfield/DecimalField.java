// Stand-in for the Kingdee Cosmic platform's DecimalField: a decimal field definition (precision, scale, default value).
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

import kd.bos.entity.property.DecimalProp;

public class DecimalField extends Field<DecimalProp> {

    private int precision;
    private int scale;
    private BigDecimal defValue;

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public BigDecimal getDefValue() {
        return defValue;
    }

    public void setDefValue(BigDecimal defValue) {
        this.defValue = defValue;
    }
}
