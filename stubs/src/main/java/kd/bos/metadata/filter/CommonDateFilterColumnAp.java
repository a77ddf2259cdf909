// Stand-in for the Kingdee Cosmic platform's CommonDateFilterColumnAp: a date column of the common-filter panel.
package kd.bos.metadata.filter;

public class CommonDateFilterColumnAp extends CommonFilterColumnAp {

    private boolean custom;

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

}
