// Stand-in for the Kingdee Cosmic platform's LargeTextProp: a long text field; its full text is kept in the
// companion field "<name>_tag".
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {

    public LargeTextProp() {
    }

    public LargeTextProp(String name) {
        super(name);
    }
}
