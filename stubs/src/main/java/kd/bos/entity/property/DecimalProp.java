// Stand-in for the Kingdee Cosmic platform's DecimalProp: a decimal number field with its scale.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

    private int scale = 10;

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
    }

    public DecimalProp(String name) {
        super(name, BigDecimal.class);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
