// Stand-in for the Kingdee Cosmic platform's MuliLangTextProp: a text field with a text per language.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp() {
    }

    public MuliLangTextProp(String name) {
        super(name);
    }
}
