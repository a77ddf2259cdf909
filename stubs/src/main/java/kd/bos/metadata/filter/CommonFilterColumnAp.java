// Stand-in for the Kingdee Cosmic platform's CommonFilterColumnAp: a column of the common-filter panel (type, multi-select, required, default).
package kd.bos.metadata.filter;

public class CommonFilterColumnAp extends FilterColumnAp {

    private String type;
    private boolean multi;
    private boolean mustInput;
    private String defValue;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

}
