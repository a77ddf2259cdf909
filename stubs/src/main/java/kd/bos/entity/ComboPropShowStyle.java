// Stand-in for the Kingdee Cosmic platform's ComboPropShowStyle: how a combo value is shown (its title, its value...).
package kd.bos.entity;

public enum ComboPropShowStyle {

    /** The item's title. */
    Title(0);

    private final int value;

    ComboPropShowStyle(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
