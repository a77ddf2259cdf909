// Stand-in for the Kingdee Cosmic platform's TextField: a text field definition (default value, maximum length).
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.TextProp;

public class TextField extends Field<TextProp> {

    private String defValue;
    private int maxLength;

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
